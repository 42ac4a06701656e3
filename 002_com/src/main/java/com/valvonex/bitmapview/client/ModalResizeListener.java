package com.valvonex.bitmapview.client;

import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import com.valvonex.core.Log;

/**
 * A listener for resizing the desktop pane and then dragging the frame into
 * sight.
 */
final class ModalResizeListener extends ComponentAdapter {
	private ModalFrameListener owner;

	/**
	 * @param	mfl the owning frame listener
	 */
	ModalResizeListener(ModalFrameListener mfl) {
		super();
		this.owner = mfl;
	}

	/**
	 * Resizes the glass panel and drags the frame back into sight to ensure
	 * the user can still control it.
	 *
	 * @param	e the resize event
	 */
	@Override
	public final void componentResized(ComponentEvent e) {
		if(Log.enabled) {
			Log.log("ModalInternalFrame: Component resized");
		}
		// The glass panel must follow the desktop size, or it would no longer cover the whole
		// desktop.
		Dimension dim = owner.desktop.getSize();
		((ModalInternalFrame)owner.frame).glassPanel.setSize(dim);
		// null means clamp the frame's current location.
		owner.frame.keepWithinDesktop(null);
	}
}
