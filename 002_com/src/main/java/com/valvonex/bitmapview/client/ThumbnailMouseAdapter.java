/*
 * Forwards mouse clicks, entries and exits on one PageThumbnail to its click handler and its
 * hover-border methods.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ThumbnailMouseAdapter extends MouseAdapter {

	private PageThumbnail owner;
	
	ThumbnailMouseAdapter(final PageThumbnail owner) {
		this.owner = owner;
	}

	@Override
	public final void mouseClicked(final MouseEvent evt) {
		// Fires after a press and release with no movement between them.
		owner.handleClick(evt);
	}

	@Override
	public final void mouseEntered(final MouseEvent evt) {
		owner.showHoverBorder();
	}

	@Override
	public final void mouseExited(final MouseEvent evt) {
		owner.clearHoverBorder();
	}
}
