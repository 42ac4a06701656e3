/*
 * Keeps the info panel's labels and size limits in step with view changes.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;

final class InfoPanelViewStateListener extends ViewAdjuster {
  private InfoPanel panel;

  InfoPanelViewStateListener(InfoPanel infoPanel) {
    panel = infoPanel;
  }

  @Override
  public final void apply(boolean paused) {
    // A paused change does nothing; otherwise the panel refreshes resolution, view and size
    // labels, caps its size, then validates.
    if ( ! paused) {
      panel.updateResolution();
      panel.refreshView();
      panel.updateSizeLabels();
      panel.limitMaximumSize();
      panel.validate();
    }
  }

  @Override
  public final void apply(boolean trimmed, int mode,
    Color foreground, Color background) {
    // Work is done only when the trimmed flag differs from the trim box's current visibility.
    if (trimmed != panel.trimSizeBox.isVisible()) {
      panel.updateSizeLabels();
      panel.limitMaximumSize();
    }
  }

  @Override
  public final void setSize(int colorLinkMode) {
    // Size labels refresh here only while the trim size box is visible.
    if (panel.trimSizeBox.isVisible()) {
      panel.updateSizeLabels();
    }
  }
}
