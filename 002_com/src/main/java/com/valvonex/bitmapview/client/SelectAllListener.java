package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The event listener class for selecting the SELECT ALL button.
 */
final class SelectAllListener implements ActionListener {

  private CloseChannelsDialog dialog;

  SelectAllListener (CloseChannelsDialog dialog) {
    super ();
    this.dialog = dialog;
  }

  @Override
  public final void actionPerformed (ActionEvent event) {
    // Selects rows 0 through size - 1; the selection listener then refreshes the button colors.
    dialog.channelList.setSelectionInterval (0, dialog.channelList.getModel ().getSize () - 1);
  }

}
