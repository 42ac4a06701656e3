/*
 * Relays any action event to the owning panel's checkAll method; the event itself is not read.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CommandListener implements ActionListener {
  private BitmapViewPanel owner;

  CommandListener(BitmapViewPanel postProcessor) {
    owner = postProcessor;
  }

  @Override
  public final void actionPerformed(ActionEvent action) {
    owner.checkAll();
  }
}
