/*
 * On each press of the visibility checkbox, passes whether Ctrl is held to the table model's
 * setSingleSelect.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class CheckboxPressAdapter extends MouseAdapter {
   private ScreenSetsPanel panel;

   CheckboxPressAdapter(ScreenSetsPanel panel) {
      this.panel = panel;
   }

   @Override
   public final void mousePressed(MouseEvent e) {
      this.panel.tableModel.setSingleSelect(e.isControlDown());
   }
}
