/*
 * Links the user toggle button to its ReviewSourcePanel: each action event makes the panel apply
 * source code 0 through applySource.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class UserButtonListener implements ActionListener {

  UserButtonListener(ReviewSourcePanel adaptee) {

    owner = adaptee;
  }

  @Override
  public final void actionPerformed(ActionEvent e) {

    // 0 is the user annotation source
    owner.applySource(0);
  }

  private ReviewSourcePanel owner;
}
