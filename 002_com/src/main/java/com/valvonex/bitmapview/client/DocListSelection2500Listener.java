package com.valvonex.bitmapview.client;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class DocListSelection2500Listener implements ListSelectionListener {
  private DocumentListPanel owner;

  DocListSelection2500Listener(final DocumentListPanel owner) {
    this.owner = owner;
  }

  @Override
  public final void valueChanged(final ListSelectionEvent e) {
    owner.onCadSelectionChanged();
  }

}
