package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class TextButtonListener implements ActionListener {

  TextButtonListener(ReviewSourcePanel adaptee) {

    owner = adaptee;
  }

  @Override
  public final void actionPerformed(ActionEvent e) {

    // 5 is the text compare annotation source
    owner.applySource(5);
  }

  private ReviewSourcePanel owner;
}
