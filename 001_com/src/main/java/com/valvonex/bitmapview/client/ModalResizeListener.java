/*
 * Whenever the watched component is resized, sizes the modal frame's glass panel to the owner's
 * target and then calls keepInDesktop on the frame.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DebugLog;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class ModalResizeListener extends ComponentAdapter {

  final ModalPaletteListener owner;

  ModalResizeListener(ModalPaletteListener theOwner) { owner = theOwner; }

  public final void componentResized(ComponentEvent e) {
    if (DebugLog.debugEnabled) DebugLog.log("ModalInternalFrame: Component resized");
    Dimension dim = owner.target.getSize();
    ((ModalInternalFrame)owner.frame).glassPanel.setSize(dim);
    ((ModalInternalFrame)owner.frame).keepInDesktop((Point) null);
  }

}
