/*
 * Hides the readout dialog through setDisplayed(false) when its close box is used, because the
 * dialog's own close operation does nothing.
 */
package com.valvonex.bitmapview.client;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

final class ReadoutFrameListener extends InternalFrameAdapter {
	private ReadoutDialog dialog;

	ReadoutFrameListener(ReadoutDialog dialog) {
		super();
		this.dialog = dialog;
	}

	@Override
	public final void internalFrameClosing(InternalFrameEvent internalFrameEvent) {
		dialog.setDisplayed(false);
	}
}
