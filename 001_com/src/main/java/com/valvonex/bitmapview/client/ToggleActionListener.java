/*
 * Passes every action event unchanged to the owning annotation dialog's toggleAction method.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ToggleActionListener implements ActionListener {
  final AnnotationDialog owner;
  ToggleActionListener(AnnotationDialog theOwner) { owner = theOwner; }
  public final void actionPerformed(ActionEvent e) { owner.toggleAction(e); }
}
