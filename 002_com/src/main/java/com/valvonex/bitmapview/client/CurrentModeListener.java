/*
 * Action listener for the current button: each action asks its owning bar to apply mode 0.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CurrentModeListener implements ActionListener {
	private DiffModeBar owner;

	CurrentModeListener(DiffModeBar owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		owner.applyMode(0);
	}
}
