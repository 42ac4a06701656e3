/*
 * Stores a newly reported selection on the info panel and redraws it; a view change only refreshes
 * the panel's view.
 */
package com.valvonex.bitmapview.client;

final class StateChangeAdapter extends ViewListener {
  private InfoPanel panel;

  StateChangeAdapter(InfoPanel infoPanel) {
    panel = infoPanel;
  }

  @Override
  public final void onSourceChanged(Stroke2 selection) {
    panel.selection = selection;
    panel.refreshSelectionView();
  }

  @Override
  public final void onViewChanged(PageState change) {
    panel.refreshView();
  }
}
