/*
 * When run, paints the canvas overlay for closeTask, read at run time, using the canvas's current
 * Graphics.
 */
package com.valvonex.bitmapview.client;

final class RepaintSecondary implements Runnable {
  private BitmapCanvas view;

  RepaintSecondary(final BitmapCanvas view) {
    this.view = view;
  }

  @Override
  public final void run() {
    view.paintOverlay(view.getGraphics(), true, view.closeTask);
  }
}
