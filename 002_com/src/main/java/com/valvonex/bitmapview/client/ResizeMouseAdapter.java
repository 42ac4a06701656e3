/*
 * Handles the resize handle of ScreenSetsPanel. A press stores the start point that the drag
 * listener measures from. A double click fits the height to all rows. A release snaps the current
 * scroll pane height to whole 18-pixel rows and saves it.
 */
package com.valvonex.bitmapview.client;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ResizeMouseAdapter extends MouseAdapter {
   private ScreenSetsPanel panel;

   ResizeMouseAdapter(ScreenSetsPanel panel) {
      this.panel = panel;
   }

   @Override
   public final void mousePressed(MouseEvent e) {
      this.panel.dragOrigin = e.getPoint();
      if(e.getClickCount() > 1) {
         this.panel.setPanelHeight(0, true);
      }

   }

   @Override
   public final void mouseReleased(MouseEvent e) {
      Dimension size = this.panel.scrollPane.getSize();
      this.panel.setPanelHeight(size.height, true);
   }
}
