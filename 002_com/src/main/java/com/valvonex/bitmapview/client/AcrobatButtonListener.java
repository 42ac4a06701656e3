package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AcrobatButtonListener implements ActionListener {

  AcrobatButtonListener(ReviewSourcePanel adaptee) {

    owner = adaptee;
  }

  @Override
  public final void actionPerformed(ActionEvent e) {

    // 7 is the Acrobat annotation source
    owner.applySource(7);
  }

  private ReviewSourcePanel owner;
}
