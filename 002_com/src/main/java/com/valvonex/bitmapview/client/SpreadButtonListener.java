/*
 * Passes each click of the spread toggle to NavigationPanel.setSpreadMode, which sets the reader's
 * rotation from the toggle's state.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SpreadButtonListener implements ActionListener {
   private NavigationPanel panel;

   SpreadButtonListener(NavigationPanel panel) {
      this.panel = panel;
   }

   @Override
   public final void actionPerformed(ActionEvent e) {
      this.panel.setSpreadMode();
   }
}
