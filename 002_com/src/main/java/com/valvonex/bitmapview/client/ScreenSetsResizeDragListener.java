/*
 * Resizes the screen-set table live while the handle is dragged.
 */
package com.valvonex.bitmapview.client;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class ScreenSetsResizeDragListener extends MouseMotionAdapter {
  private ScreenSetsPanel panel;

   ScreenSetsResizeDragListener(ScreenSetsPanel panel) {
      this.panel = panel;
   }

   @Override
   public final void mouseDragged(MouseEvent e) {
      Dimension size = this.panel.scrollPane.getSize();
      // The new height is the current height plus the vertical distance from the press point,
      // never below 21; origin y 5, pointer y 25 and height 93 give 113, left unsnapped until
      // release.
      int h = Math.max(21, e.getPoint().y - this.panel.dragOrigin.y + size.height);
      this.panel.setPanelHeight(h, false);
   }
}
