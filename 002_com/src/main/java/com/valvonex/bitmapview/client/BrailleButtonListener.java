package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class BrailleButtonListener implements ActionListener {

  BrailleButtonListener(ReviewSourcePanel adaptee) {

    owner = adaptee;
  }

  @Override
  public final void actionPerformed(ActionEvent e) {

    // 2 is the braille annotation source
    owner.applySource(2);
  }

  private ReviewSourcePanel owner;
}
