/*
 * Annotation filter that matches when its text exactly equals an annotation's display name,
 * case-sensitively; a null text matches every annotation. Since isValid and isEmpty both return
 * true, neither the review-state check nor the reply check ever rejects.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.TextNode;

public final class TextFilter extends XmlRecord {
   private String text;

   public TextFilter(String text) {
      this.text = text;
   }

   @Override
   public final boolean matches(Annotation annotation) {
      if(this.text == null) {
         return true;
      } else if(annotation.hasReviewState() && !this.isValid()) {
         return false;
      } else if(annotation.isReply() && !this.isEmpty()) {
         return false;
      } else {
         return this.text.equals(annotation.getDisplayName());
      }
   }

   @Override
   public final String toString() {
      return this.text;
   }

   @Override
   public final String getValue() {
      // Wraps the text in double quotes: abc becomes "abc", and null becomes "null".
      return "\"" + this.text + "\"";
   }

   @Override
   public final boolean isValid() {
      return true;
   }

   @Override
   public final boolean isEmpty() {
      return true;
   }

   @Override
   public final AnnFilterType getType() {
      return AnnFilterType.TEXT;
   }

   @Override
   public final String getDetail() {
      // Escapes the raw, unquoted text.
      return TextNode.escape(this.text);
   }
}
