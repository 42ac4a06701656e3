/*
 * When the internal frame closes, saves the palette-update flag into setting 18 and the last path
 * into setting 57. It then resumes repainting of the viewer frame and clears the panel's
 * editorActive flag.
 */
package com.valvonex.bitmapview.client;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

final class FrameCloseAdapter extends InternalFrameAdapter {
  private BitmapViewPanel owner;

  FrameCloseAdapter(BitmapViewPanel bitmapViewPanel) {
    owner = bitmapViewPanel;
  }

  @Override
  public final void internalFrameClosed(InternalFrameEvent action) {
    owner.viewer.settings.setBoolSetting(
      18, ChannelEditor.paletteUpdate);
    owner.viewer.settings.setStringSetting(57,
      ViewController.getLastPath());
    owner.viewer.getFrame().setRepaintPaused(false);
    owner.editorActive = false;
  }
}
