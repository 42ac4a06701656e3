/*
 * Tells the toolbar to reset its mouse-over state, passing true, when the pointer enters; leaving
 * does nothing.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;

final class ViewHoverListener extends java.awt.event.MouseAdapter {
	private ToolbarPanel owner;
	
	ViewHoverListener(ToolbarPanel _owner) {
		this.owner = _owner;
	}
	
	@Override
	public final void mouseEntered(MouseEvent e) {
		owner.onResetMouseOver(true);
	}
	
	@Override
	public final void mouseExited(MouseEvent e) {
	}
}
