/*
 * Any mouse press on the watched component makes the owning panel update its labels, passing true.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MousePressAdapter extends MouseAdapter {
  private BitmapViewPanel owner;

  MousePressAdapter(BitmapViewPanel tuningFrame) {
    owner = tuningFrame;
  }

  @Override
  public final void mousePressed(MouseEvent action) {
    owner.updateLabels(true);
  }
}
