/*
 * When run, paints the canvas overlay for activeSelection, read at run time, using the canvas's
 * current Graphics.
 */
package com.valvonex.bitmapview.client;

final class RepaintQuaternary implements Runnable {
  private BitmapCanvas view;

  RepaintQuaternary(final BitmapCanvas view) {
    this.view = view;
  }

  @Override
  public final void run() {
    view.paintOverlay(view.getGraphics(), true, view.activeSelection);
  }
}
