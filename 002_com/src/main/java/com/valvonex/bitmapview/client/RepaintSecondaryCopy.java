/*
 * When run, paints the canvas overlay for closeTask, read at run time, using the canvas's current
 * Graphics.
 */
package com.valvonex.bitmapview.client;

final class RepaintSecondaryCopy implements Runnable {
  private BitmapCanvas view;

  RepaintSecondaryCopy(final BitmapCanvas view) {
    this.view = view;
  }

  @Override
  public final void run() {
    view.paintOverlay(view.getGraphics(), true, view.closeTask);
  }
}
