/*
 * When the watched window opens, shows a modal "Please wait..." box for about 250 ms and then
 * closes it automatically.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Shows a short-lived "Please wait..." dialog when the window opens.
 */
final class InitDialogOpener
  extends WindowAdapter
{
  InitDialogOpener(AboutDialog dialog)
  {
  }

  @Override
  public final void windowOpened(WindowEvent e)
  {
    JOptionPane pane = new JOptionPane("Please wait...");
    JDialog dialog = pane.createDialog(null, "Initializing");
    Timer timer = new Timer(250, new DialogCloser(this, dialog));
    timer.setRepeats(false);
    // The timer must be started before setVisible, because showing the modal dialog blocks here
    // until the dialog is disposed. The timer still fires on the event thread during that modal
    // loop.
    timer.start();
    dialog.setVisible(true);
  }

}
