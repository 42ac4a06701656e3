/*
 * Shows an AnnotationListPanel built from an annotation source inside an internal frame on the
 * given desktop, then packs the frame to the panel's size. Closing the frame calls the panel's
 * unregisterListeners before the superclass close logic runs.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.core.Messages;

import javax.swing.JDesktopPane;
import javax.swing.event.InternalFrameEvent;

public final class AnnotationFrame extends ModalInternalFrame
{
  AnnotationListPanel panel;

  public AnnotationFrame(AnnotationSource imageView, JDesktopPane desktop)
  {
    super(false, desktop, Messages.getMessage("DocumentAnnotationTitle"), imageView.getEditor().getIcon(), true, false);
    panel = new AnnotationListPanel(imageView, new WindowFitListener(this), false);
    
    getContentPane().add(panel);
    packWindow();
  }

  @Override
  public final void closeFrame(InternalFrameEvent event)
  {
    panel.unregisterListeners();
    super.closeFrame(event);
  }

  public final AnnotationListPanel getAnnotationPanel()
  {
    return panel;
  }

  private void packWindow()
  {
    pack();
  }
}
