package com.valvonex.bitmapview.client;

import com.valvonex.core.DoubleRect;
import com.valvonex.core.MessageException;

import java.io.IOException;
import java.net.URISyntaxException;

final class PointerEventHandler extends ViewListener {

  private BitmapCanvas view;

  PointerEventHandler(final BitmapCanvas view) {
    this.view = view;
  }

  /**
   * Event fired when a selection is performed.
   *
   * @param event object information about event
   */
  @Override
  public final void onViewChanged(final PageState event) {
    // The lock on the view keeps the selection, the pending flag and the repaint check together.
    synchronized (view) {
      // Only mode 3 records the selection; other modes only flush a repaint that is already
      // pending.
      if (view.mode == 3) {
        view.selection = event;
        view.repaintPending = true;
      }
      view.repaintIfPending();
    }
  }

  /**
   * Event fired when the visible region is moved.
   *
   * @param event object information about event
   */
  @Override
  public final void onRegionChanged(final DoubleRect event) throws MessageException, IOException, InterruptedException, URISyntaxException {
    // Modes 0 and 3 do not follow region moves.
    if (view.mode == 3 || view.mode == 0) {
      return;
    }
    if (view.viewState.getView() == null || view.viewState.currentView == null) {
      return;
    }
    final OutlineStyle current = view.viewState;
    // The change is made on a copy, and the live state is swapped only through setViewState.
    final OutlineStyle updated = current.copy(null);
    // The region's minimum corner becomes the new view position.
    updated.currentView.posX = event.min.getX();
    updated.currentView.posY = event.min.getY();
    updated.zoomToVisible(false);
    view.setViewState(updated, true, true, true);
  }
}
