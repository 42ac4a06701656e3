/*
 * Forwards every action event it receives to the owning frame's doDefaultCloseAction and ignores
 * the event's contents.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CloseActionListener implements ActionListener {
  final AnnotationFrame2 owner;
  CloseActionListener(AnnotationFrame2 theOwner) { owner = theOwner; }
  public final void actionPerformed(ActionEvent e) { owner.doDefaultCloseAction(); }
}
