/*
 * Ends the whole Java process with exit status zero as soon as the window it listens to starts
 * closing.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class InkBookExitOnCloseListener extends WindowAdapter
{
    private InkBookLauncher launcher;

    InkBookExitOnCloseListener(InkBookLauncher launcher)
    {
    }

    public final void windowClosing(WindowEvent e)
    {
	System.exit(0);
    }
}
