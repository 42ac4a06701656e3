/*
 * Passes each click of the forward button to its NavigationPanel's goForward, which moves forward
 * one page, or two in tool mode 9.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardButtonListener implements ActionListener {
   private NavigationPanel panel;

   ForwardButtonListener(NavigationPanel panel) {
      this.panel = panel;
   }

   @Override
   public final void actionPerformed(ActionEvent e) {
      this.panel.goForward();
   }
}
