package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener to register the OK button.
 */
final class ZoomAdjustOkListener implements ActionListener {
	private ZoomAdjustDialog dialog;

	/**
	 * @param	dialog the owning dialog
	 */
	ZoomAdjustOkListener(ZoomAdjustDialog dialog) {
		super();
		this.dialog = dialog;
	}

	/**
	 * Stores the validated value and disposes the dialog.
	 *
	 * @param ae	action Event
	 */
	@Override
	public final void actionPerformed(ActionEvent ae) {
		if(dialog.validateInput()) {
			dialog.settings.setDoubleSetting(72, dialog.scale);
			dialog.setVisible(false);
			dialog.dispose();
		}
	}
}
