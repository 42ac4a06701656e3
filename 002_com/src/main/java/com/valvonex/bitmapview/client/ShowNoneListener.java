/*
 * Handles the show-none button by setting annotation mode 0 on the panel's source and refreshing
 * the buttons. It mirrors AnnotationModePanel.applyMode(0) and reports any failure as a localized
 * error dialog.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

final class ShowNoneListener
  implements ActionListener
{
  ShowNoneListener(AnnotationModePanel frame)
  {
    this.frame = frame;
  }

  public final void actionPerformed(ActionEvent e)
  {
    try
    {
      frame.annotations.setAnnotMode(0, true);
      frame.refreshSelection();
    }
    catch (Throwable err)
    {
      UiUtils.showError(
        frame.annotations.getParentComponent(),
        Messages.getMessage("AnnModeError"), err);
    }
  }
  private AnnotationModePanel frame = null;
}
