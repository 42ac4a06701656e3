/*
 * Rebuilds the panel's rows from its current selection mask, then saves the order. saveOrder is
 * skipped if the rebuild throws, and any failure shows a move-error dialog.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

final class MoveTask implements Runnable {
  private BitmapViewPanel owner;

  MoveTask(BitmapViewPanel panel) {
    owner = panel;
  }

  @Override
  public final void run() {
    try {
      owner.rebuildRows(owner.selectionMask(false));
      owner.saveOrder();
    } catch (Throwable input) {
      UiUtils.showError(owner, Messages.getMessage("ChanMoveError"), input);
    }
  }
}
