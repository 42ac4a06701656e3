/*
 * Applies the same darkest-of blend as ByteBlendContext to destinations that store one int per
 * pixel, keeping the destination alpha.
 */
package com.valvonex.bitmapview.client;

import java.awt.CompositeContext;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

final class IntBlendContext implements CompositeContext {
   private MinBlendComposite owner;

   IntBlendContext(final MinBlendComposite owner) {
   }

   public final void dispose() {

   }

   public final void compose(final Raster raster, final Raster raster2,
         final WritableRaster writableRaster) {

      final int[] array = { 0, 0, 0, 0 };
      final int[] array2 = { 0, 0, 0, 0 };
      for (int i = writableRaster.getMinY(); i < writableRaster.getMinY()
            + writableRaster.getHeight(); ++i) {
         for (int j = writableRaster.getMinX(); j < writableRaster.getMinX()
               + writableRaster.getWidth(); ++j) {
            raster.getPixel(j, i, array);
            raster2.getPixel(j, i, array2);
            // pack the destination alpha and the three blended components into one int
            int rgba = array2[3];
            for (int k = 0; k < 3; ++k) {
               // Each step shifts in the next component, so alpha 255 with results 10, 20, 30
               // gives 0xFF0A141E.
               rgba = (rgba << 8) + Math.min(255 - (255 - array[k]) * array[3] / 255,
                     array2[k]);
            }
            // Element 0 carries the packed pixel, as a packed int raster takes one element per
            // pixel.
            array2[0] = rgba;
            writableRaster.setDataElements(j, i, array2);
         }
      }
   }
}
