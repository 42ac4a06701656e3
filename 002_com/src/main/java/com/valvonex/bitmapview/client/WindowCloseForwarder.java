/*
 * A window listener that passes a window-closing event to AboutDialog.closeDialog. Closing by the
 * window frame thus follows the same path as the dialog's close action.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Forwards the window closing event to the dialog.
 */
final class WindowCloseForwarder
  extends WindowAdapter
{
  WindowCloseForwarder(AboutDialog dialog)
  {
    this.dialog = dialog;
  }

  @Override
  public final void windowClosing(WindowEvent e)
  {
    dialog.closeDialog(e);
  }

  private AboutDialog dialog = null;
}
