/*
 * Handles mouse input on an annotation dialog's text pane. A ctrl-click opens the link at the
 * clicked text position, and any other click activates the dialog. A popup gesture on release goes
 * to the page view's popup menu.
 */
package com.valvonex.bitmapview.client;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

final class ViewerMouseListener extends MouseAdapter {

  private boolean metaDown = false;
  final AnnotationDialog owner;
  ViewerMouseListener(AnnotationDialog theOwner) { owner = theOwner; }
  public final void mouseClicked(MouseEvent e) {
    // ctrl-click opens the link under the cursor
    if ((e.getModifiers()&InputEvent.CTRL_MASK) != 0) {
      Point pt = e.getPoint();
      // viewToModel gives -1 when the point maps to no text position, and then nothing is opened.
      int p = owner.textPane.viewToModel(pt);
      if (p >= 0) {
        Document doc = owner.textPane.getDocument();
        try {
          String total = doc.getText(0, doc.getLength());
          String link;
          if ((link = Annotation.linkAt(total, p)) != null) owner.openLink(link);
        } catch (BadLocationException ex) {
          ex.printStackTrace();
        }
      }
    } else owner.activate();
  }
  public final void mousePressed(MouseEvent e) {
    metaDown = e.isMetaDown();
  }
  public final void mouseReleased(MouseEvent e) {
    // The meta state from the press is kept, so meta held at either press or release counts as a
    // popup gesture.
    metaDown = metaDown || e.isMetaDown();
    boolean popupTrigger = e.isPopupTrigger() || metaDown;
    if (popupTrigger) owner.annotation.getPageView().popupMenu.handleMouse(e, -1);
  }

}
