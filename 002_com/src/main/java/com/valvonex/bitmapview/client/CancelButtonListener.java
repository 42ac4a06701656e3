/*
 * Cancels the caliper dialog: result becomes null for getResult, then the dialog is hidden and
 * disposed.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelButtonListener implements ActionListener
{
  private CaliperDialog dialog;

  CancelButtonListener(CaliperDialog s)
  {
    dialog = s;
  }

  @Override
  public final void actionPerformed(ActionEvent evt)
  {
    dialog.result = null;
    dialog.setVisible(false);
    dialog.dispose();
  }
}
