package com.valvonex.bitmapview.applet;

import java.awt.AWTEvent;
import java.awt.Frame;
import java.awt.event.WindowEvent;

/**
* Frame for displaying an applet as the root window.
*
*/
final class AppletFrame extends Frame {
    protected final void processWindowEvent(WindowEvent e) {
        // The super call runs first, so registered window listeners see the closing event before
        // the VM exits.
        super.processWindowEvent(e);

        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            //exit on close
            System.exit(0);
        }
    }

    /**
     * Window events reach processWindowEvent only once this mask is enabled, so the exit on close
     * works only after setTitle has been called.
     */
    public final synchronized void setTitle(String title) {
        super.setTitle(title);
        //window events are needed for the close handling
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    }
}
