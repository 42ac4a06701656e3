package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EditorButtonListener implements ActionListener {

  EditorButtonListener(ReviewSourcePanel adaptee) {

    owner = adaptee;
  }

  @Override
  public final void actionPerformed(ActionEvent e) {

    // 6 is the editor annotation source
    owner.applySource(6);
  }

  private ReviewSourcePanel owner;
}
