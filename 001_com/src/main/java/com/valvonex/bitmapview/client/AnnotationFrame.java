package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;

import java.awt.Dimension;

import javax.swing.JDesktopPane;
import javax.swing.JPanel;
import javax.swing.event.InternalFrameEvent;

public final class AnnotationFrame extends ModalInternalFrame
{
  AnnotationPanel annotationPanel;

  public AnnotationFrame(ImageViewController imageView, JDesktopPane desktop)
  {
    super(false, desktop, Messages.getString("DocumentAnnotationTitle"), imageView.getFrame().getParentComponent(), true, false);
    annotationPanel = new AnnotationPanel(imageView, new PanelListener() {
      public final void attachPanel(JPanel panel)
      {
        if (getSize().width < panel.getMinimumSize().width
            || getSize().height < panel.getMinimumSize().height) {
          setSize(new Dimension(Math.max(getSize().width, panel.getMinimumSize().width),
              Math.max(getSize().height, panel.getMinimumSize().height)));
          pack();
        }

      }

      public final void detachPanel(JPanel panel)
      {
        AnnotationFrame.this.setVisible(false);
        dispose();
      }
    }, false);
    
    getContentPane().add(annotationPanel);
    packWindow();
  }

  @Override
  public final void onFrameClosing(InternalFrameEvent event)
  {
    annotationPanel.unregister();
    super.onFrameClosing(event);
  }

  public final AnnotationPanel getAnnotationPanel()
  {
    return annotationPanel;
  }

  private void packWindow()
  {
    pack();
  }
}
