/*
 * Passes every action event unchanged to the owning annotation dialog's actionPerformed method.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ViewActionListener implements ActionListener {
  final AnnotationDialog owner;
  ViewActionListener(AnnotationDialog theOwner) { owner = theOwner; }
  public final void actionPerformed(ActionEvent e) { owner.actionPerformed(e); }
}
