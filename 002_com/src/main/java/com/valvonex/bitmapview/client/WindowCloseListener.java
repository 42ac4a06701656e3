package com.valvonex.bitmapview.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Listens for window closing events.
 *
 */
final class WindowCloseListener extends WindowAdapter {

    /*
     * Private variables
     */
    private ChannelMatchDialog dialog;

    WindowCloseListener(ChannelMatchDialog dialog) {
        this.dialog = dialog;
    }


    /**
     * Invoked when the window is being closed.
     * Sets the accepted variable to true and disposes the dialog window.
     */
    @Override
    public final void windowClosing(final WindowEvent w) {
        // Unlike cancel(), this path sets accepted to true, so closing the window by its close box
        // counts as accepted.
        dialog.accept();
    }

}
