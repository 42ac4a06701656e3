package com.valvonex.bitmapview.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ExitOnCloseListener2 extends WindowAdapter
{
    private InkBookLauncher launcher;

    ExitOnCloseListener2(InkBookLauncher launcher)
    {
    }

    public final void windowClosing(WindowEvent e)
    {
	System.exit(0);
    }
}
