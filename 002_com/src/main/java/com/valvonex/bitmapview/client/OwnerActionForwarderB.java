/*
 * Action listener that passes every action event to the owning panel's toggleCurrentVisible,
 * ignoring the event's contents.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OwnerActionForwarderB implements ActionListener {
  private DocumentListPanel owner;

  OwnerActionForwarderB(final DocumentListPanel owner) {
    this.owner = owner;
  }

  @Override
  public final void actionPerformed(final ActionEvent e) {
    owner.toggleCurrentVisible();
  }
}
