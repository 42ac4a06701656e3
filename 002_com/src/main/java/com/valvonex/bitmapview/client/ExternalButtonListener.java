package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ExternalButtonListener implements ActionListener {

  ExternalButtonListener(ReviewSourcePanel adaptee) {

    owner = adaptee;
  }

  @Override
  public final void actionPerformed(ActionEvent e) {

    // 8 is the external annotation source
    owner.applySource(8);
  }

  private ReviewSourcePanel owner;
}
