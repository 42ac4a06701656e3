/*
 * A mouse press resets the panel's channels to their defaults; a release passes the event on so
 * the panel can show its reset menu.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;

final class MouseHandler extends MouseHandler2 {
  private BitmapViewPanel owner;

  MouseHandler(BitmapViewPanel view) {
    owner = view;
  }

  @Override
  public final void pressed(MouseEvent action) {
    owner.resetChannelsDefault();
  }

  @Override
  public final void released(MouseEvent action) {
    owner.showResetMenu(action);
  }
}
