/*
 * Image filter that replaces one exact RGB colour with another while keeping each pixel's alpha.
 */
package com.valvonex.bitmapview.client;

import java.awt.image.RGBImageFilter;

final class ColorReplaceFilter extends RGBImageFilter {
   int fromColor;
   int toColor;
   Annotation annotation;

   public ColorReplaceFilter(Annotation owner, int fromColor, int toColor) {
      // Masking with 0xFFFFFF drops alpha, so the match ignores transparency.
      this.fromColor = fromColor & 16777215;
      this.toColor = toColor & 16777215;
      this.canFilterIndexColorModel = true;
   }

   @Override
   public final int filterRGB(int x, int y, int rgb) {
      // With from 0xFF0000 and to 0x0000FF, pixel 0x80FF0000 becomes 0x800000FF.
      return (rgb & 16777215) == this.fromColor?rgb & -16777216 | this.toColor:rgb;
   }
}
