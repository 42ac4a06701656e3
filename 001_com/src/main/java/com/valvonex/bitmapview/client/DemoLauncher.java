/*
 * Opens a sample modal PageCompareDialog on a new frame, with current page 12, selection count 32
 * and 25 pages, and ends the process with status 0 when the window is closed.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

final class DemoLauncher implements Runnable {
   public final void run() {
      PageCompareDialog dialog;
      (dialog = new PageCompareDialog(new JFrame(), 12, 32, 25)).addWindowListener(new WindowAdapter() {
         DemoLauncher launcher;

         @Override
         public final void windowClosing(WindowEvent e) {
            System.exit(0);
         }
      });
      dialog.setVisible(true);
   }
}
