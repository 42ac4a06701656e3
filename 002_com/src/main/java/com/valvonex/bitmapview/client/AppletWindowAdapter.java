/*
 * Window listener that tears down the given applet by calling its destroy method as soon as the
 * window starts closing.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class AppletWindowAdapter extends WindowAdapter {

    AppletWindowAdapter(MainApplet mainapplet)
    {
	super();
	applet = mainapplet;
    }

    public final void windowClosing(WindowEvent windowevent)
    {
        applet.destroy();
    }

    private MainApplet applet;
}
