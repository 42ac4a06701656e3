/*
 * Window listener that ends the whole JVM with status 0 once the watched window begins closing;
 * the demo launcher attaches it to its dialog.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ExitOnCloseAdapter extends WindowAdapter {

    public final void windowClosing(WindowEvent windowevent)
    {
        System.exit(0);
    }

    ExitOnCloseAdapter(PageCompareDemoLauncher demolauncher)
    {
	super();
    }

    private PageCompareDemoLauncher launcher;
}
