/*
 * Copies the selected text of the text pane that fired the event. When AnnotationFrame2 reports
 * its clipboard route enabled, the text goes through the owner's copySelection into ClipboardUtil.
 * If that throws, or the route is off, the event goes to Swing's standard copy action instead.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTextPane;
import javax.swing.TransferHandler;

import com.valvonex.core.Log;
import com.valvonex.core.MessageException;

public final class CopyAction extends AbstractAction {
  protected CopyAction(AnnotationFrame2 owner) {
    this.owner = owner;
  }
  public final void actionPerformed(ActionEvent e) {
    if(Log.enabled) {
      Log.log("Copy action called!");
    }

      JTextPane body = (JTextPane)e.getSource();
      String content = body.getSelectedText();
      // With no selection there is nothing to copy, so neither route runs.
      if(content == null) {
        return;
      }
      if(AnnotationFrame2.isJnlpClipboardEnabled()) {
        try {
            ClipboardUtil.setClipboardContents(owner.copySelection(body, owner.commandRunning, 1));
            body.requestFocus();
            return;
        } catch(MessageException me) {
          Log.log(me.getMessage());
          Log.log("Fall back on default copy handler.");
        } catch (Throwable e1) {
          Log.log(e1.getMessage());
          Log.log("Clipboard services not available.");
          Log.log("Fall back on default copy handler.");
        }
      }
      // Reached only when the clipboard route is disabled or has thrown.
      TransferHandler.getCopyAction().actionPerformed(e);
  }

  private AnnotationFrame2 owner;
}
