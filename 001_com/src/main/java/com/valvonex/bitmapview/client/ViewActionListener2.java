/*
 * Passes every action event unchanged to the owning annotation dialog's actionPerformed2 method, a
 * separate handler from actionPerformed.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ViewActionListener2 implements ActionListener {
  final AnnotationDialog owner;
  ViewActionListener2(AnnotationDialog theOwner) { owner = theOwner; }
  public final void actionPerformed(ActionEvent e) { owner.actionPerformed2(e); }
}
