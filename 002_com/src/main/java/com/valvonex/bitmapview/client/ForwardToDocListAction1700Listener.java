package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardToDocListAction1700Listener implements ActionListener {
  private DocumentListPanel owner;

  ForwardToDocListAction1700Listener(final DocumentListPanel owner) {
    this.owner = owner;
  }

  @Override
  public final void actionPerformed(final ActionEvent e) {
    owner.toggleBothVisible();
  }

}
