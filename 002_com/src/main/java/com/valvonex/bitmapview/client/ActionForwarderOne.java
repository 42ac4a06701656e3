/*
 * Forwards an action event to the AboutDialog's closeDialog method.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ActionForwarderOne
  implements ActionListener
{
  ActionForwarderOne(AboutDialog dialog)
  {
    this.dialog = dialog;
  }

  public final void actionPerformed(ActionEvent e)
  {
    dialog.closeDialog(e);
  }

  private AboutDialog dialog = null;
}
