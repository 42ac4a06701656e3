package com.valvonex.bitmapview.client;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JDesktopPane;
import javax.swing.JPanel;
import javax.swing.event.InternalFrameEvent;

import com.valvonex.core.Messages;

/**
 * Floating frame holding the document list of the session.
 */
public final class DocumentListFrame extends ModalInternalFrame implements PanelHost {

  DocumentListPanel documentPanel;

  public DocumentListFrame
  (Icon icon, AlignPanel topHelper, TransformToolbar topScale, AlignPanel bottomHelper, TransformToolbar bottomScale,
   AnnotationSource source, JDesktopPane desktopPane, boolean defaultToBoth) {
    super
        (false,
        desktopPane,
          Messages.getMessage("DocumentListTitle"),
          icon,
          true,
          false);
    documentPanel =
      new DocumentListPanel
     (topHelper, topScale, bottomHelper, bottomScale, source, this, false, defaultToBoth);
      getContentPane().add(documentPanel);
      pack();
  }

  /** Registers a listener for the documents selected in the list. */
  public final void addDocument(Acceptor listener) {
    documentPanel.addListener(listener);
  }

  @Override
  public final void closeFrame(InternalFrameEvent e) {
    documentPanel.refreshLayout();
    super.closeFrame(e);
  }

  @Override
  public final void notifyChanged(JPanel panel) {
    if (getSize().width < panel.getMinimumSize().width
      || getSize().height < panel.getMinimumSize().height) {
      setSize(new Dimension
        (Math.max(getSize().width, panel.getMinimumSize().width),
        Math.max(getSize().height, panel.getMinimumSize().height)));
      pack();
    }
  }

  @Override
  public final void removePanel(JPanel panel) {
    setVisible(false);
    dispose();
  }
}
