/*
 * Handles OK by copying the list's selection into the dialog's selectedValues, then hiding and
 * disposing it. Cancelled stays false, so the caller sees a confirmed choice.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The event listener class for selecting the OK button.
 */
final class OkListener implements ActionListener {

  private CloseChannelsDialog dialog;

  OkListener (CloseChannelsDialog dialog) {
    super ();
    this.dialog = dialog;
  }

  @Override
  public final void actionPerformed (ActionEvent event) {
    dialog.selectedValues = dialog.channelList.getSelectedValues ();
    dialog.setVisible (false);
    dialog.dispose ();
  }

}
