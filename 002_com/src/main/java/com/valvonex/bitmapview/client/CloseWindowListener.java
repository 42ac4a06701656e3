package com.valvonex.bitmapview.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * The event listener class for closing a window from the close button.
 */
final class CloseWindowListener extends WindowAdapter {

  private CloseChannelsDialog dialog;

  CloseWindowListener (CloseChannelsDialog dialog) {
    super ();
    this.dialog = dialog;
  }

  @Override
  public final void windowClosing (WindowEvent event) {
    // Closing the window is treated as CANCEL, so the caller sees cancelled set to true.
    dialog.cancelled = true;
    dialog.setVisible (false);
    dialog.dispose ();
  }

}
