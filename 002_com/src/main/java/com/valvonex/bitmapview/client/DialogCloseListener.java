/*
 * Window listener that ends the whole process when the window it watches is closing.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class DialogCloseListener extends WindowAdapter {
    private DemoLauncher launcher;
    
    DialogCloseListener(DemoLauncher launcher) {
    }
    
    public final void windowClosing(WindowEvent e) {
        System.exit(0);
    }
}
