/*
 * Shows the modal ink book chooser with no preloaded entries and ends the process once that window
 * is closing.
 */
package com.valvonex.bitmapview.client;

import javax.swing.JFrame;

final class InkBookLauncher implements Runnable
{
    public final void run()
    {
	ViewController dialog = new ViewController(new JFrame(), true, null);

	dialog.addWindowListener(new InkBookExitOnCloseListener(this));

	dialog.setVisible(true);
    }
}
