package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards mouse release events to the owning frame.
 */
final class ReleaseListener extends MouseAdapter {
	private AnnotationFrame2 owner;

	/**
	 * @param	aFrame the owning frame
	 */
	ReleaseListener(AnnotationFrame2 aFrame) {
		super();
		this.owner = aFrame;
	}

	/**
	 * Passes the release event on to the frame.
	 *
	 * @param me	the mouse event
	 */
	@Override
	public final void mouseReleased(MouseEvent me) {
		// Only releases are forwarded; presses, clicks and moves are ignored here.
		owner.forwardMouseEvent(me);
	}
}
