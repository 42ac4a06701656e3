/*
 * Reports drag start and end to the toolbar's margins handler, passing false on press and true on
 * release.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;

final class ViewDragListener extends MouseHandler2 {
	private ToolbarPanel owner;
	
	ViewDragListener(ToolbarPanel _owner) {
		this.owner = _owner;
	}
	
	@Override
	public final void onDragPressed(MouseEvent e) {
		owner.onMarginsAction(e, false);
	}
	
	@Override
	public final void onDragReleased(MouseEvent e) {
		owner.onMarginsAction(e, true);
	}
}
