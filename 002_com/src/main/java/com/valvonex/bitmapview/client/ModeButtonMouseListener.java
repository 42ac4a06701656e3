/*
 * Mouse handler shared by the compare, recto-verso and, with the neutral mode, neutral buttons. It
 * maps the event's source button to a mode code, applies it on click and opens that mode's popup
 * on a popup trigger.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;

final class ModeButtonMouseListener extends MouseHandler2 {
	private DiffModeBar owner;
	private AnnotationSource controller;

	ModeButtonMouseListener(DiffModeBar owner, AnnotationSource controller) {
		this.owner = owner;
		this.controller = controller;
	}

	/**
	 * Identity checks against the owner's buttons; an unknown source gives 0. Recto-verso gives 8
	 * when setting 26 is 1, else 6.
	 */
	private int modeForSource(MouseEvent e) {
		int code = 0;
		if (e.getSource() == owner.bothButton) {
			code = 2;
		}
		else if (e.getSource() == owner.highlightButton) {
			code = 3;
		}
		else if (e.getSource() == owner.differenceButton) {
			code = 4;
		}
		else if (e.getSource() == owner.splitButton) {
			code = 5;
		}
		else if (e.getSource() == owner.rectoVersoButton) {
			code = (controller.settings.getOrPutInt(26, 0) == 1) ?
					8 :
					6;
		}
		else if (e.getSource() == owner.neutralButton) {
			code = 7;
		}
		else if (e.getSource() == owner.blinkButton) {
			code = 10;
		}
		return code;
	}

	@Override
	public final void onClick(MouseEvent e) {
		owner.applyMode(modeForSource(e));
	}

	@Override
	public final void onPopup(MouseEvent e) {
		owner.showModePopup(e, modeForSource(e));
	}
}
