package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SpellButtonListener implements ActionListener {

  SpellButtonListener(ReviewSourcePanel adaptee) {

    owner = adaptee;
  }

  @Override
  public final void actionPerformed(ActionEvent e) {

    // 3 is the spelling annotation source
    owner.applySource(3);
  }

  private ReviewSourcePanel owner;
}
