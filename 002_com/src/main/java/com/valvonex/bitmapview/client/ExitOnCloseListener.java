/*
 * Ends the whole JVM with status 0 when the watched window starts closing.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ExitOnCloseListener extends WindowAdapter
{
  private CaliperDialogLauncher launcher;

  ExitOnCloseListener(CaliperDialogLauncher s)
  {
  }

  @Override
  public final void windowClosing(WindowEvent e)
  {
    System.exit(0);
  }
}
