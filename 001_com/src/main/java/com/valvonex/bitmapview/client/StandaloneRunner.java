/*
 * Launches a CaliperDialog by itself with no settings, zero scales and no preset point, and exits
 * the JVM when its window is closed.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

final class StandaloneRunner implements Runnable {
    public final void run() {
        CaliperDialog dialog = new CaliperDialog(new JFrame(), true, null, 0, 0, null);

        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public final void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });

        dialog.setVisible(true);
    }
}
