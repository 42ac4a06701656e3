/*
 * After a units change, recomputes resolution, size labels and the selection view, then blanks the
 * x and y readouts.
 */
package com.valvonex.bitmapview.client;

final class ResetCallback implements UnitsChangeListener {
  private InfoPanel panel;

  ResetCallback(InfoPanel infoPanel) {
    panel = infoPanel;
  }

  @Override
  public final void onChange() {
    panel.updateResolution();
    panel.updateSizeLabels();
    panel.refreshSelectionView();
    panel.xValue.setText("");
    panel.yValue.setText("");
  }
}
