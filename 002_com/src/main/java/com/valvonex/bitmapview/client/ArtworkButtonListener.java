package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ArtworkButtonListener implements ActionListener {

  ArtworkButtonListener(ReviewSourcePanel adaptee) {

    owner = adaptee;
  }

  @Override
  public final void actionPerformed(ActionEvent e) {

    // 4 is the artwork annotation source
    owner.applySource(4);
  }

  private ReviewSourcePanel owner;
}
