package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener to register the Cancel button.
 */
final class ZoomAdjustCancelListener implements ActionListener {
	private ZoomAdjustDialog dialog;

	/**
	 * @param	dialog the owning dialog
	 */
	ZoomAdjustCancelListener(ZoomAdjustDialog dialog) {
		super();
		this.dialog = dialog;
	}

	/**
	 * Disposes the dialog without storing anything.
	 *
	 * @param ae	action Event
	 */
	@Override
	public final void actionPerformed(ActionEvent ae) {
		dialog.setVisible(false);
		dialog.dispose();
	}
}
