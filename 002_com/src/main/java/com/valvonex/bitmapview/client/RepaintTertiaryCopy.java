/*
 * When run, paints the canvas overlay for cropPoint, read at run time, using the canvas's current
 * Graphics.
 */
package com.valvonex.bitmapview.client;

final class RepaintTertiaryCopy implements Runnable {
  private BitmapCanvas view;

  RepaintTertiaryCopy(final BitmapCanvas view) {
    this.view = view;
  }

  @Override
  public final void run() {
    view.paintOverlay(view.getGraphics(), true, view.cropPoint);
  }
}
