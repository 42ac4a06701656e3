/*
 * Forwards internal frame events to the owning annotation dialog. Closing and activation pass
 * straight through, while deactivation always switches zoom lines off first and skips deactivate
 * while AnnotationDialog.suppressDeactivate is set.
 */
package com.valvonex.bitmapview.client;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

final class InternalFrameHandler extends InternalFrameAdapter {
  final AnnotationDialog owner;
  InternalFrameHandler(AnnotationDialog theOwner) { owner = theOwner; }
  public final void internalFrameClosing(InternalFrameEvent e) { owner.internalFrameClosing(e); }
  public final void internalFrameActivated(InternalFrameEvent e) {
    owner.activate();
  }
  public final void internalFrameDeactivated(InternalFrameEvent e) {
    owner.displayZoomLinesOff(false);
    if (AnnotationDialog.suppressDeactivate) return;
    owner.deactivate();
  }
}
