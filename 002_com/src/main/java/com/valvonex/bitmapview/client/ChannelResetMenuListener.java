/*
 * Reads a channel index from the clicked menu item's action command and asks the owning panel to
 * reset that channel. An error dialog is shown if the reset throws.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

final class ChannelResetMenuListener implements ActionListener {
  private BitmapViewPanel owner;

  ChannelResetMenuListener(BitmapViewPanel targetHighlighter) {
    owner = targetHighlighter;
  }

  @Override
  public final void actionPerformed(ActionEvent action) {
    JMenuItem source;
    String command;
    int index;
    source = (JMenuItem) action.getSource();
    command = source.getActionCommand();
    // A command that is not an integer throws here, outside the try block, so no error dialog
    // appears for it.
    index = new Integer(command).intValue();

    try {
      owner.resetChannel(index);
    } catch (Throwable input) {
      UiUtils.showError(owner, Messages.getMessage("ChanResetError"), input);
    }
  }
}
