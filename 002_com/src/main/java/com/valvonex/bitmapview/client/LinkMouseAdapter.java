/*
 * Handles mouse input on an annotation frame's text pane. A control-click opens the URL under the
 * pointer, a plain click activates the frame, and a right-button or platform popup gesture shows
 * the page document's popup menu.
 */
package com.valvonex.bitmapview.client;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

final class LinkMouseAdapter extends MouseAdapter {
   private boolean metaPressed = false;
   private AnnotationFrame2 owner;

   LinkMouseAdapter(AnnotationFrame2 frame) {
      this.owner = frame;
   }

   @Override
   public final void mouseClicked(MouseEvent event) {
      // Modifier bit 2 is the control-key mask. The full text is searched around the clicked
      // offset, and the URL opens only when the main window has an applet.
      if ((event.getModifiers() & 2) != 0) {
         Point point = event.getPoint();
         int position;
         // viewToModel gives -1 for a point outside the text, in which case nothing happens.
         if ((position = this.owner.textPane.viewToModel(point)) >= 0) {
            Document document = this.owner.textPane.getDocument();

            try {
               String text = document.getText(0, document.getLength());
               String url;
               if ((url = Annotation.extractUrlAt(text, position)) != null) {
                  MainWindow2 mainWindow = this.owner.annotation.getPage().document.getMainWindow();
                  if (mainWindow.applet != null) {
                     mainWindow.applet.openUrl(url);
                     return;
                  }
               }
            } catch (BadLocationException ex) {
               ex.printStackTrace();
            }

            return;
         }
      } else {
         this.owner.onFrameActivated();
      }

   }

   @Override
   public final void mousePressed(MouseEvent event) {
      // Remembers whether the press carried the meta modifier, which AWT also sets for the right
      // button, so the release can still see it.
      this.metaPressed = event.isMetaDown();
   }

   @Override
   public final void mouseReleased(MouseEvent event) {
      this.metaPressed |= event.isMetaDown();
      // Popup triggers come on press or release depending on the platform, so either the release
      // trigger or the remembered press opens the menu, passing -1 as the second argument.
      if (event.isPopupTrigger() || this.metaPressed) {
         this.owner.annotation.getPage().document.showPopupMenu(event, -1);
      }

   }
}
