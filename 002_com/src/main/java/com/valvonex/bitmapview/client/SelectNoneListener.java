package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The event listener class for selecting the SELECT NONE button.
 */
final class SelectNoneListener implements ActionListener {

  private CloseChannelsDialog dialog;

  SelectNoneListener (CloseChannelsDialog dialog) {
    super ();
    this.dialog = dialog;
  }

  @Override
  public final void actionPerformed (ActionEvent event) {
    // Clearing fires the selection listener, which then refreshes the button colors.
    dialog.channelList.clearSelection ();
  }

}
