package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CloseActionListener implements ActionListener {
  final AnnotationDialog owner;
  CloseActionListener(AnnotationDialog theOwner) { owner = theOwner; }
  public final void actionPerformed(ActionEvent e) { owner.closeAction(e); }
}
