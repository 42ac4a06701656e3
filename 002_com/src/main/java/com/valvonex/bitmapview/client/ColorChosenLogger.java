package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.valvonex.core.Log;

/**
 * Action attached to the color chooser for logging color selection events.
 */
final class ColorChosenLogger implements ActionListener {
	private AnnotationSource controller;

	ColorChosenLogger(AnnotationSource controller)
	{
		this.controller = controller;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// The chooser is read only when logging is on; otherwise this action does nothing.
		if (Log.enabled) {
			Log.log("Chosen color: " + controller.colorChooser.getColor().toString());
		}
	}
}
