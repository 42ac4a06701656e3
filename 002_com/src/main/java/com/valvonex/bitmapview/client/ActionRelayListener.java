/*
 * Forwards every action event it receives, unchanged, to the owning panel's toggleAll method, so
 * the panel decides what to toggle.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ActionRelayListener implements ActionListener {
  private BitmapViewPanel owner;

  ActionRelayListener(BitmapViewPanel tuningFrame) {
    owner = tuningFrame;
  }

  @Override
  public final void actionPerformed(ActionEvent event) {
    owner.toggleAll(event);
  }
}
