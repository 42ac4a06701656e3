package com.valvonex.bitmapview.client;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class DocListSelection1800Listener implements ListSelectionListener {
  private DocumentListPanel owner;

  DocListSelection1800Listener(final DocumentListPanel owner) {
    this.owner = owner;
  }

  @Override
  public final void valueChanged(final ListSelectionEvent e) {
    owner.onDiffSelectionChanged();
  }

}
