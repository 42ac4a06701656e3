/*
 * Combines source and destination rasters whose pixels are stored as bytes by keeping, per color
 * channel, the darker of the destination and the alpha-weighted source, and copies the destination
 * alpha unchanged; all three rasters are addressed at the output raster's coordinates.
 */
package com.valvonex.bitmapview.client;

import java.awt.CompositeContext;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

final class ByteBlendContext implements CompositeContext {
   private MinBlendComposite owner;

   ByteBlendContext(final MinBlendComposite owner) {
   }

   public final void dispose() {

   }

   public final void compose(final Raster raster, final Raster raster2,
         final WritableRaster writableRaster) {
      final int[] array = { 0, 0, 0, 0 };
      final int[] array2 = { 0, 0, 0, 0 };
      final byte[] array3 = { 0, 0, 0, 0 };
      for (int i = writableRaster.getMinY(); i < writableRaster.getMinY()
            + writableRaster.getHeight(); ++i) {
         for (int j = writableRaster.getMinX(); j < writableRaster.getMinX()
               + writableRaster.getWidth(); ++j) {
            raster.getPixel(j, i, array);
            raster2.getPixel(j, i, array2);
            for (int k = 0; k < 3; ++k) {
               // The source component is pulled toward 255 by its alpha: 100 at alpha 255 stays
               // 100, while at alpha 0 it becomes 255, so a transparent source leaves the
               // destination unchanged.
               array3[k] = (byte) Math.min(255 - (255 - array[k]) * array[3] / 255,
                     array2[k]);
            }
            array3[3] = (byte) array2[3];
            writableRaster.setDataElements(j, i, array3);
         }
      }
   }
}
