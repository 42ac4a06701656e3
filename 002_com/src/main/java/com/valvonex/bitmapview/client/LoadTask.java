/*
 * Applies the result of a channel edit to the owning panel. It stores the palette-update flag in
 * setting 18 and passes the new channels and signals with the viewer's color match depth. It may
 * then show the server dialog, and finally clears editorActive.
 */
package com.valvonex.bitmapview.client;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Vector;

import com.valvonex.core.MessageException;

final class LoadTask implements ChannelEditListener {
  private BitmapViewPanel owner;
  private boolean keepState;

  LoadTask(BitmapViewPanel editor, boolean preserve) {
    owner = editor;
    keepState = preserve;
  }

  @Override
  public final void onChannelsChanged(Vector channels,
    Vector signals) throws MessageException, IOException,
    InterruptedException, URISyntaxException {
    AnnotationSource session;

    owner.viewer.settings.setBoolSetting(
      18, ChannelEditor.paletteUpdate);
    session = owner.viewer;
    owner.applyChannels(channels, signals, session.getColorMatchDepth(), session.getColorMatchDepth());

    // The dialog runs only when state is kept and palette update is on. A result of 1 sets only
    // the success flag, 2 sets only the failure flag, and any other result clears both.
    if (keepState && ChannelEditor.paletteUpdate) {
      int result;

      result = owner.viewer.server.showDialog(
        signals, owner.viewer.getFrame().mainFrame, owner.viewer.getFrame(),
        BitmapViewPanel.colorTagSucceeded, BitmapViewPanel.colorTagFailed, false);
      BitmapViewPanel.colorTagSucceeded = (result == 1);
      BitmapViewPanel.colorTagFailed = (result == 2);
    }

    owner.editorActive = false;
  }
}
