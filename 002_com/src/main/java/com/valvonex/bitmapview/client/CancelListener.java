/*
 * Closes the channel dialog on cancel, setting the dialog's cancelled flag before hiding and
 * disposing it, so the caller can tell how it ended.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The event listener class for selecting the CANCEL button.
 */
final class CancelListener implements ActionListener {

  private CloseChannelsDialog dialog;

  CancelListener (CloseChannelsDialog dialog) {
    super ();
    this.dialog = dialog;
  }

  @Override
  public final void actionPerformed (ActionEvent event) {
    dialog.cancelled = true;
    dialog.setVisible (false);
    dialog.dispose ();
  }

}
