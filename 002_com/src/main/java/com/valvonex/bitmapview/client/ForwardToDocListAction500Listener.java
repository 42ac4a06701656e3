package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardToDocListAction500Listener implements ActionListener {
  private DocumentListPanel owner;

  ForwardToDocListAction500Listener(final DocumentListPanel owner) {
    this.owner = owner;
  }

  @Override
  public final void actionPerformed(final ActionEvent e) {
    owner.saveAndClose();
  }

}
