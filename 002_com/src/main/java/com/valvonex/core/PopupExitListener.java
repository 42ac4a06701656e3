/*
 * Mouse listener on a ChoicePopup that dismisses it, reporting -1, when the pointer leaves it.
 */
package com.valvonex.core;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class PopupExitListener extends MouseAdapter {
	
	private ChoicePopup owner;

	PopupExitListener(ChoicePopup owner) {
		this.owner = owner;
	}
	
	@Override
	public final void mouseExited(MouseEvent evt) {
		owner.dismiss();
	}
}
