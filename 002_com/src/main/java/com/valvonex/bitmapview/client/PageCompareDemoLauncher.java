/*
 * Opens a sample comparison dialog (current page 12, 32 pages, 25 choices) on a throwaway frame
 * and exits the JVM when that dialog's window is closed.
 */
package com.valvonex.bitmapview.client;

import javax.swing.JFrame;

final class PageCompareDemoLauncher implements Runnable {

    public final void run()
    {
	PageCompareDialog dialog;
        (dialog = new PageCompareDialog(new JFrame(), 12, 32, 25)).addWindowListener(new ExitOnCloseAdapter(this));
        dialog.setVisible(true);
    }
}
