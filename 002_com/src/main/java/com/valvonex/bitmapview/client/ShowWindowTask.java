/*
 * Pauses repainting of the viewer frame first, then makes the channel editor window visible, so
 * the frame is already paused when the window appears.
 */
package com.valvonex.bitmapview.client;

final class ShowWindowTask implements Runnable {
  private BitmapViewPanel owner;
  private ChannelEditor window;

  ShowWindowTask(BitmapViewPanel panel, ChannelEditor paletteWindow) {
    owner = panel;
    window = paletteWindow;
  }

  @Override
  public final void run() {
    owner.viewer.getFrame().setRepaintPaused(true);
    window.setVisible(true);
  }
}
