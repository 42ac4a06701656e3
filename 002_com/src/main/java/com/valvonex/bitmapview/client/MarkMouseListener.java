/*
 * Routes mouse input on the mark toggle to NavigationPanel: a press stores the button's state as
 * the page mark, and a popup trigger goes to the reader's mark handling.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;

final class MarkMouseListener extends MouseHandler2 {
   private NavigationPanel reader;

   MarkMouseListener(NavigationPanel reader) {
      this.reader = reader;
   }

   @Override
   public final void onPressed(MouseEvent e) {
      this.reader.setMarked();
   }

   @Override
   public final void onPopup(MouseEvent e) {
      this.reader.handleMarkMouse(e);
   }
}
