package com.valvonex.bitmapview.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A little window adapter that exits when the dialog window closes.
 */
final class ZoomAdjustExitOnCloseListener extends WindowAdapter {
	private DialogLauncher launcher;

	/**
	 * @param	launcher the launcher that opened the dialog
	 */
	ZoomAdjustExitOnCloseListener(DialogLauncher launcher) {
	}

	/**
	 * Brings everything down.
	 *
	 * @param e	the window event
	 */
	@Override
	public final void windowClosing(WindowEvent e) {
		System.exit(0);
	}
}
