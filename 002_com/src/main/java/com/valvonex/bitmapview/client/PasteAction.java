package com.valvonex.bitmapview.client;

import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTextPane;
import javax.swing.TransferHandler;

import com.valvonex.core.Log;

public final class PasteAction extends AbstractAction {
  protected PasteAction(AnnotationFrame2 owner) {
    this.owner = owner;
  }
  public final void actionPerformed(ActionEvent e) {
    if(Log.enabled) {
      Log.log("Paste action called!");
    }

      JTextPane body = (JTextPane)e.getSource();
      if(!body.isEditable()) {
        return;
      }
      if(AnnotationFrame2.isJnlpClipboardEnabled()) {
        Transferable contents = ClipboardUtil.getClipboardContents();
        if(contents != null) {
          try {
              owner.pasteTransferable(body, contents, owner.commandRunning);
              body.requestFocus();
              return;
          } catch (Throwable e1) {
            Log.log(e1.getMessage());
            Log.log("Fall back on default paste handler.");
          }
        }
      }
      TransferHandler.getPasteAction().actionPerformed(e);
  }

  private AnnotationFrame2 owner;
}
