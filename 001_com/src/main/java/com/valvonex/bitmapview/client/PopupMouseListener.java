/*
 * Asks the owning dialog to show its popup menu on release when the meta key was down at press or
 * at release, or when the release is the platform popup trigger.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class PopupMouseListener extends MouseAdapter {
  private boolean metaDown = false;
  final AnnotationDialog owner;
  PopupMouseListener(AnnotationDialog theOwner) { owner = theOwner; }
  public final void mousePressed(MouseEvent e) { metaDown = e.isMetaDown(); }
  public final void mouseReleased(MouseEvent e) { metaDown = metaDown || e.isMetaDown(); owner.activatePopupMenu(metaDown || e.isPopupTrigger()); }
}
