/*
 * Mouse input listener that overrides no handlers, so it ignores every mouse event it receives.
 */
package com.valvonex.bitmapview.client;

import javax.swing.event.MouseInputAdapter;

final class AppletMouseAdapter extends MouseInputAdapter {

    AppletMouseAdapter(MainApplet mainapplet)
    {
	super();
    }

    private MainApplet applet;
}
