package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;

/**
 * Listener for mouse events for the pagelist button
 * 
 */
final class PagelistMouseListener extends MouseHandler2 {

	private HeaderBar owner;
	PagelistMouseListener(HeaderBar owner) {
		this.owner = owner;
	}
	
	/**
	 * A press updates page list visibility, and the release then opens the icon size menu.
	 */
	@Override
	public final void onMousePressed(MouseEvent event) {
		owner.onPagelistToggled(event);
	}
	
	@Override
	public final void onMouseReleased(MouseEvent event) {
		owner.showPagelistMenu(event);
	}
	
}  // - - - end of class - - -
