/*
 * Action listener for the previous button: each action asks its owning bar to apply mode 1.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PreviousModeListener implements ActionListener {
	private DiffModeBar owner;

	PreviousModeListener(DiffModeBar owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		owner.applyMode(1);
	}
}
