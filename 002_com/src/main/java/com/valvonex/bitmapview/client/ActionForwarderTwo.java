/*
 * Forwards an action event to the AboutDialog's diagnosticPanel1_actionPerformed handler.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ActionForwarderTwo
  implements ActionListener
{
  ActionForwarderTwo(AboutDialog dialog)
  {
    this.dialog = dialog;
  }

  public final void actionPerformed(ActionEvent e)
  {
    dialog.diagnosticPanel1_actionPerformed(e);
  }

  private AboutDialog dialog = null;
}
