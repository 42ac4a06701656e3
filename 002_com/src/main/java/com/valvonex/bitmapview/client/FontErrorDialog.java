/*
 * Runnable that, when run, shows the localized "FontError" message in an error dialog on the
 * canvas, with no exception attached.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

final class FontErrorDialog implements Runnable {
  private BitmapCanvas view;

  FontErrorDialog(final BitmapCanvas view) {
    this.view = view;
  }

  @Override
  public final void run() {
    UiUtils.showError(view, Messages.getMessage("FontError"), null);
  }
}
