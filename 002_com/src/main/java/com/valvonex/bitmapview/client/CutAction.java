package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTextPane;
import javax.swing.TransferHandler;

import com.valvonex.core.Log;
import com.valvonex.core.MessageException;

public final class CutAction extends AbstractAction {
  protected CutAction(AnnotationFrame2 owner) {
    this.owner = owner;
  }
  public final void actionPerformed(ActionEvent e) {
    if(Log.enabled) {
      Log.log("Cut action called!");
    }

      JTextPane body = (JTextPane)e.getSource();
      String content = body.getSelectedText();
      if(content == null) {
        return;
      }
      if(AnnotationFrame2.isJnlpClipboardEnabled()) {
        try {
            ClipboardUtil.setClipboardContents(owner.copySelection(body, owner.commandRunning, TransferHandler.MOVE));
            body.requestFocus();
            return;
        } catch(MessageException me) {
          Log.log(me.getMessage());
          Log.log("Fall back on default cut handler.");
        } catch (Throwable e1) {
          Log.log(e1.getMessage());
          Log.log("Clipboard services not available.");
          Log.log("Fall back on default cut handler.");
        }
      }
      TransferHandler.getCutAction().actionPerformed(e);
  }

  private AnnotationFrame2 owner;
}
