/*
 * Forwards close button clicks to the owning HeaderBar's abstract close method, which each
 * concrete header implements.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for the close button
 */
final class CloseListener implements ActionListener {

	private HeaderBar owner;
	
	CloseListener(HeaderBar owner) {
		this.owner = owner;
	}
	
	@Override
	public final void actionPerformed(ActionEvent e) {
		owner.close();
	}
	
}
