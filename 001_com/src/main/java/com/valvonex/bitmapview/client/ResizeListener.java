/*
 * On every resize of the component it watches, logs a message when debug logging is enabled and
 * calls resize with a null point on the owner's outer object.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DebugLog;

import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class ResizeListener extends ComponentAdapter {
   final ModalLayerListener owner;

   ResizeListener(ModalLayerListener owner) {
      super();
      this.owner = owner;
   }

   @Override
   public final void componentResized(ComponentEvent e) {
      if(DebugLog.debugEnabled) {
         DebugLog.log("ModalInternalFrame: Component resized");
      }

      this.owner.outer.resize((Point)null);
   }
}
