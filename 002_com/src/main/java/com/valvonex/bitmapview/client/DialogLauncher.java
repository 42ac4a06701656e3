package com.valvonex.bitmapview.client;

/**
 * Used to invoke event queue dialog launch.
 */
final class DialogLauncher implements Runnable {
	@Override
	public final void run() {
		// With null settings the dialog starts at its default scale and never stores a confirmed
		// value.
		ZoomAdjustDialog dialog = new ZoomAdjustDialog(new javax.swing.JFrame(), true, null);
		dialog.addWindowListener(new ZoomAdjustExitOnCloseListener(this));
		// The dialog is modal, so this call blocks until it closes.
		dialog.setVisible(true);
	}
}
