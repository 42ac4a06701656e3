/*
 * An ActionListener that disposes the given dialog when it fires; here a one-shot Timer triggers
 * it.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

final class DialogCloser
  implements ActionListener
{
  DialogCloser(InitDialogOpener parent, JDialog dialog)
  {
    this.dialog = dialog;
  }

  public final void actionPerformed(ActionEvent e)
  {
    dialog.dispose();
  }

  private JDialog dialog = null;
}
