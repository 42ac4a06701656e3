package com.valvonex.bitmapview.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ExitOnCloseAdapter extends WindowAdapter {

    public final void windowClosing(WindowEvent windowevent)
    {
        System.exit(0);
    }

    ExitOnCloseAdapter(DemoLauncher2 demolauncher)
    {
	super();
    }

    private DemoLauncher2 launcher;
}
