/*
 * Splits the channel whose index is the clicked menu item's action command. The session is marked
 * busy for the length of the split.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

final class SplitChannelsListener implements ActionListener {
  private AnnotationSource session;
  private BitmapViewPanel owner;

  SplitChannelsListener(BitmapViewPanel shadeEditor,
    AnnotationSource session1) {
    owner = shadeEditor;
    session = session1;
  }

  @Override
  public final void actionPerformed(ActionEvent action) {
    JMenuItem source;
    String command;
    int index;

    source = (JMenuItem) action.getSource();
    command = source.getActionCommand();
    // A non-integer command throws here, before busy is set, and shows no error dialog.
    index = new Integer(command).intValue();

    try {
      session.setBusy(true);
      owner.splitChannel(index);
    } catch (Throwable input) {
      UiUtils.showError(owner, 
        Messages.getMessage("SplitChannelsError"), input);
    } finally {
      // Busy is cleared in finally, so a failed split still shows its error dialog and never
      // leaves the session busy.
      session.setBusy(false);
    }
  }
}
