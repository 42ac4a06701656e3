/*
 * Sends every resize of the component it listens to into the owner's refitOnResize, which refits
 * the columns.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class ResizeListener extends ComponentAdapter {

  ResizeListener(BitmapPanel owner) {

    this.owner = owner;
  }

  @Override
  public final void componentResized(ComponentEvent e) {

    owner.refitOnResize();
  }

  private BitmapPanel owner;
}
