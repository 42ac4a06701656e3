/*
 * Passes each action event, with its details, to the annotation frame's onLockToggled handler.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EditorActionListener implements ActionListener {
  private AnnotationFrame2 panel;

  EditorActionListener(AnnotationFrame2 editorFrame) {
    panel = editorFrame;
  }

  @Override
  public final void actionPerformed(ActionEvent action) {
    panel.onLockToggled(action);
  }
}
