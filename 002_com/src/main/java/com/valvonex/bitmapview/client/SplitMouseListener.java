/*
 * Split button mouse handler: a click applies split mode 5, and a popup trigger opens the split
 * options menu.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;

final class SplitMouseListener extends MouseHandler2 {
	private DiffModeBar owner;

	SplitMouseListener(DiffModeBar owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(MouseEvent e) {
		owner.applyMode(5);
	}

	@Override
	public final void onPopup(MouseEvent e) {
		owner.showSplitPopup(e);
	}
}
