/*
 * When run, paints the canvas overlay for cropPoint, read at run time, using the canvas's current
 * Graphics.
 */
package com.valvonex.bitmapview.client;

final class RepaintTertiary implements Runnable {
  private BitmapCanvas view;

  RepaintTertiary(final BitmapCanvas view) {
    this.view = view;
  }

  @Override
  public final void run() {
    view.paintOverlay(view.getGraphics(), true, view.cropPoint);
  }
}
