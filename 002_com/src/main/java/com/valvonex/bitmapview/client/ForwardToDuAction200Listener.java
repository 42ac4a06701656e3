package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Forwards actions to the owning component **/
final class ForwardToDuAction200Listener implements ActionListener {

  private DocumentVersionPanel panel;

  ForwardToDuAction200Listener(DocumentVersionPanel panel) {
    this.panel = panel;
  }

  @Override
  public final void actionPerformed(ActionEvent e) {
    panel.close();
  }
}
