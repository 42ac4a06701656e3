package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.valvonex.core.Log;

/**
 * Action that toggles the timed differential mode, unless the canvas is
 * panned.
 */
final class TimedDiffModeToggle implements ActionListener {
	private AnnotationSource controller;

	TimedDiffModeToggle(AnnotationSource controller) {
		this.controller = controller;
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		try {
			EditorCanvas canvas = controller.getCanvasHolder().navigator;
			boolean focusOnPan = canvas.panOffset.x != 0 || canvas.panOffset.y != 0;
			// Any nonzero pan offset on either axis blocks the toggle.
			if (focusOnPan) {
				return;
			}
			// tool modes 10 and 11 are the two timed diff states
			if (controller.toolMode == 10) {
				// Any tool mode other than 10 or 11 is left as it is.
				controller.setToolMode(11);
			} else if (controller.toolMode == 11) {
				controller.setToolMode(10);
			}
		} catch (Exception e) {
			Log.log("Timed diff mode change failed: " + e.getMessage());
		}
	}
}
