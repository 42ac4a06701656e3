/*
 * Any action asks the owning panel to moveChannelDown; the event's source and details are not
 * read.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ViewCommandListener implements ActionListener {
  private BitmapViewPanel owner;

  ViewCommandListener(BitmapViewPanel frame) {
    owner = frame;
  }

  @Override
  public final void actionPerformed(ActionEvent action) {
    owner.moveChannelDown();
  }
}
