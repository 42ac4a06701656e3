/*
 * List selection listener that calls the owning panel's selectCurrentDocument on each selection
 * change, including events sent while the selection is still adjusting.
 */
package com.valvonex.bitmapview.client;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class OwnerSelectionForwarder implements ListSelectionListener {
  private DocumentListPanel owner;

  OwnerSelectionForwarder(final DocumentListPanel owner) {
    this.owner = owner;
  }

  @Override
  public final void valueChanged(final ListSelectionEvent e) {
    owner.selectCurrentDocument();
  }

}
