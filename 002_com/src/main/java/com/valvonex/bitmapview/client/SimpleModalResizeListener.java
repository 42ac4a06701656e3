package com.valvonex.bitmapview.client;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import com.valvonex.core.Log;

/**
 * A listener for resizing the desktop pane and then dragging the frame into
 * sight.
 */
final class SimpleModalResizeListener extends ComponentAdapter {
	private SimpleModalFrameListener owner;

	/**
	 * @param	mfl the owning frame listener
	 */
	SimpleModalResizeListener(SimpleModalFrameListener mfl) {
		super();
		this.owner = mfl;
	}

	/**
	 * Drags the frame back into sight to ensure the user can still control it.
	 *
	 * @param	e the resize event
	 */
	@Override
	public final void componentResized(ComponentEvent e) {
		if(Log.enabled) {
			Log.log("ModalInternalFrame: Component resized");
		}
		// There is no glass panel to resize here, only the frame to clamp.
		owner.frame.keepWithinDesktop(null);
	}
}
