/*
 * Any action asks the owning panel to moveChannelUp; the event's source and details are not read.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ViewActionListener implements ActionListener {
  private BitmapViewPanel owner;

  ViewActionListener(BitmapViewPanel view) {
    owner = view;
  }

  @Override
  public final void actionPerformed(ActionEvent action) {
    owner.moveChannelUp();
  }
}
