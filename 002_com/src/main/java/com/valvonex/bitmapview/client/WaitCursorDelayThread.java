package com.valvonex.bitmapview.client;

import com.valvonex.core.Log;

/**
 * Watches a delay and turns on the "wait cursor" if it is still set when
 * the delay expires.
 */
final class WaitCursorDelayThread extends Thread {
	private AnnotationSource controller;

	/**
	 * Creates a delay thread.
	 * @param   controller The AnnotationSource to change the wait cursor.
	 */
	WaitCursorDelayThread(AnnotationSource controller) {
		this.controller = controller;
	}

	/** Turns on the "wait cursor" if requests are still pending. */
	@Override
	public final void run() {
		this.setName("WaitCursorDelayThread");
		try {
			// An interrupt only ends the wait early; the check below still runs.
			Thread.sleep(500);
		} catch (Throwable ignored) {
		}

		int waitCount;

		// The count is read and the pane shown under one lock on the glass pane.
		synchronized (controller.viewerWindow.applet.glassPane) {
			waitCount = controller.waitCursorCount;
			// This thread only shows the pane and never hides it.
			if (waitCount > 0) {
				controller.viewerWindow.applet.glassPane.setVisible(true);
			}
		}

		if (Log.enabled) {
			Log.log("WaitCursor " + ((waitCount > 0)? "on" : "skipped"));
		}
	}
}
