/*
 * A Composite whose contexts keep the darker of destination and alpha-weighted source per channel.
 * createContext chooses by the destination color model's transfer type, creating one byte and one
 * int context lazily and caching them in static fields shared by every instance; any other
 * transfer type falls back to a fresh source-over alpha context.
 */
package com.valvonex.bitmapview.client;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;

public final class MinBlendComposite implements Composite {

   private static Composite instance = null;

   private static CompositeContext packedContext = null;

   private static CompositeContext byteContext = null;

   /**
    * returns a shared context matching the destination transfer type
    */
   public final CompositeContext createContext(final ColorModel colorModel,
         final ColorModel colorModel2, final RenderingHints hints) {
      final int transferType;
      // 0 is DataBuffer.TYPE_BYTE and 3 below is DataBuffer.TYPE_INT.
      if ((transferType = colorModel2.getTransferType()) == 0) {
         if (MinBlendComposite.byteContext == null) {
            MinBlendComposite.byteContext = new ByteBlendContext(this);
         }
         return MinBlendComposite.byteContext;
      }
      if (transferType == 3) {
         if (MinBlendComposite.packedContext == null) {
            MinBlendComposite.packedContext = new IntBlendContext(this);
         }
         return MinBlendComposite.packedContext;
      }
      return AlphaComposite.SrcOver.createContext(colorModel, colorModel2, hints);
   }

   /**
    * Creates one shared instance on the first call.
    */
   private static Composite getInstance() {
      if (MinBlendComposite.instance == null) {
         MinBlendComposite.instance = new MinBlendComposite();
      }
      return MinBlendComposite.instance;
   }
}
