/*
 * Annotation filter keyed on a status string. The "AnnStatusAny" key is stored internally as null
 * and written back out as that key. matches rejects any annotation that reports a review state,
 * because isValid always returns false. The reply check never rejects, because isEmpty always
 * returns true. Every other annotation is decided by hasStatus with the stored status. toString
 * shows the status itself, or a localized "any" label loaded once when the class initializes.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;
import com.valvonex.libndy.TextNode;

public class StatusFilter extends XmlRecord {
   static final String ANY_KEY = "AnnStatusAny";
   static final String ANY_LABEL;
   protected String status;

   public StatusFilter(String status) {
      // A null argument also ends up as null.
      this.status = "AnnStatusAny".equals(status)?null:status;
   }

   @Override
   public boolean matches(Annotation annotation) {
      if(annotation.hasReviewState() && !this.isValid()) {
         return false;
      } else if(annotation.isReply() && !this.isEmpty()) {
         return false;
      } else {
         return annotation.hasStatus(this.status);
      }
   }

   @Override
   public String getValue() {
      return this.getStatus();
   }

   @Override
   public String toString() {
      return this.getDisplayName();
   }

   public final String getRawStatus() {
      return this.status;
   }

   @Override
   public final boolean isValid() {
      return false;
   }

   @Override
   public final boolean isEmpty() {
      return true;
   }

   @Override
   public AnnFilterType getType() {
      return AnnFilterType.STATUS;
   }

   @Override
   public String getDetail() {
      return TextNode.escape(this.getStatus());
   }

   public final String getStatus() {
      // Maps null back to the key, so getValue and getDetail both output "AnnStatusAny" for the
      // any case.
      return this.status != null?this.status:"AnnStatusAny";
   }

   private String getDisplayName() {
      return this.status != null?this.status:ANY_LABEL;
   }

   static {
      ANY_LABEL = Messages.getString("AnnStatusAny");
   }
}
