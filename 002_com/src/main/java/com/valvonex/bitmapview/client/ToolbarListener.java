/*
 * Relays any action to the owning panel's checkAllDefault method; the event's content is not read.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ToolbarListener implements ActionListener {
  private BitmapViewPanel owner;

  ToolbarListener(BitmapViewPanel view) {
    owner = view;
  }

  @Override
  public final void actionPerformed(ActionEvent action) {
    owner.checkAllDefault();
  }
}
