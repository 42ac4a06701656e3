package com.valvonex.bitmapview.client;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class NoopFocusListener extends FocusAdapter {
  final AnnotationDialog owner;
  NoopFocusListener(AnnotationDialog theOwner) { owner = theOwner; }
  /**
   * Focus loss does nothing here, and the owner is never called.
   */
  public final void focusLost(FocusEvent e) { }
}
