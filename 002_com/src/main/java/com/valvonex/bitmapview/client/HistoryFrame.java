/*
 * Internal frame showing a DocumentVersionPanel for an annotation source, titled from the message
 * bundle and using the source editor's icon. The panel gets a HistoryFrameFitter for this frame so
 * it can enlarge or close it. Closing unregisters the panel's listener before the normal close
 * runs.
 */
package com.valvonex.bitmapview.client;

import javax.swing.JDesktopPane;
import javax.swing.event.InternalFrameEvent;

import com.valvonex.core.Messages;

public final class HistoryFrame extends ModalInternalFrame {

  DocumentVersionPanel panel;

  public HistoryFrame
  (AnnotationSource source, JDesktopPane desktopPane) {
    super
        (false,
        desktopPane,
          Messages.getMessage("DocumentHistoryTitle"),
          source.getEditor().getIcon(),
          true,
          false);
    panel =
      new DocumentVersionPanel
     (source, new HistoryFrameFitter(this), false);
      getContentPane().add(panel);
      packWindow();
  }
  
  @Override
  public final void closeFrame(InternalFrameEvent e) {
    panel.unregisterListener();
    super.closeFrame(e);
  }

    
  public final DocumentVersionPanel getPanel() {
    return panel;
  }

  private void packWindow() {
    pack();
  }
  
}
