/*
 * Sends the pointer location to the info panel on every move and every drag, so the readout
 * updates whether or not a button is held.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

final class PointTracker implements MouseMotionListener {
  private InfoPanel panel;

  PointTracker(InfoPanel infoPanel) {
    panel = infoPanel;
  }

  @Override
  public final void mouseDragged(MouseEvent action) {
    panel.showPointer(action.getPoint());
  }

  @Override
  public final void mouseMoved(MouseEvent action) {
    panel.showPointer(action.getPoint());
  }
}
