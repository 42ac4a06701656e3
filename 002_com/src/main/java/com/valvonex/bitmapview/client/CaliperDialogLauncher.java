/*
 * Opens the caliper dialog with no document and zero scales, exiting the JVM when its window
 * closes.
 */
package com.valvonex.bitmapview.client;

import javax.swing.JFrame;

final class CaliperDialogLauncher implements Runnable
{
  @Override
  public final void run()
  {
    CaliperDialog dialog;
    dialog = new CaliperDialog(new JFrame(), true, null, 0, 0, null);
    dialog.addWindowListener(new ExitOnCloseListener(this));
    dialog.setVisible(true);
  }
}
