/*
 * Mouse motion listener on a ChoicePopup that dismisses it on a matching move event.
 */
package com.valvonex.core;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class PopupMotionListener extends MouseMotionAdapter {
	
	private ChoicePopup owner;
		
	PopupMotionListener(ChoicePopup owner) {
		this.owner = owner;
	}
	
	@Override
	public final void mouseMoved(MouseEvent evt) {
		
		// Dismisses only when the event id shares a bit with this mask. dismiss itself ignores
		// repeat calls.
		if ((evt.getID() & 0x1f9) != 0) {
				
			owner.dismiss();
		}
	}
}
