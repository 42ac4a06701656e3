package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class BarcodeButtonListener implements ActionListener {

  BarcodeButtonListener(ReviewSourcePanel adaptee) {

    owner = adaptee;
  }

  @Override
  public final void actionPerformed(ActionEvent e) {

    // 1 is the barcode annotation source
    owner.applySource(1);
  }

  private ReviewSourcePanel owner;
}
