/*
 * When run, paints the canvas overlay for marqueeTool, read at run time, using the canvas's
 * current Graphics.
 */
package com.valvonex.bitmapview.client;

final class RepaintPrimaryCopy implements Runnable {
  private BitmapCanvas view;

  RepaintPrimaryCopy(final BitmapCanvas view) {
    this.view = view;
  }

  @Override
  public final void run() {
    view.paintOverlay(view.getGraphics(), true, view.marqueeTool);
  }
}
