/*
 * Runnable that, when run, sets a stored cursor on a stored canvas, so the change can be queued.
 */
package com.valvonex.bitmapview.client;

import java.awt.Cursor;

final class CursorSetter implements Runnable {
  private BitmapCanvas view;
  private Cursor cursor;

  CursorSetter(final BitmapCanvas view, final Cursor cursor) {
    this.view = view;
    this.cursor = cursor;
  }

  @Override
  public final void run() {
    view.setCursor(cursor);
  }
}
