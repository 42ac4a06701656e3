package com.valvonex.bitmapview.client;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class DiffListSelectionListener implements ListSelectionListener {
  private DocumentListPanel owner;

  DiffListSelectionListener(final DocumentListPanel owner) {
    this.owner = owner;
  }

  @Override
  public final void valueChanged(final ListSelectionEvent e) {
    owner.onDiffSelectionChanged();
  }

}
