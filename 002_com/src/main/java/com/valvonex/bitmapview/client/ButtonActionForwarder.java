/*
 * Every action event received here is passed on as a call to the owning annotation list panel's
 * onEditFilter, without looking at the event.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Forwards actions to the owning component **/
final class ButtonActionForwarder implements ActionListener {
	
  private AnnotationListPanel owner;

  ButtonActionForwarder(AnnotationListPanel owner) {
    this.owner = owner;
    
  }

  @Override
  public final void actionPerformed(ActionEvent e) {
    owner.onEditFilter();
  }
}
