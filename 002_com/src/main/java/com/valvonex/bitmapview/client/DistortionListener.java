/*
 * Forwards distortion toggle clicks to HeaderBar.toggleDistortion and passes the event so the
 * choice popup can be anchored to the clicked button.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for the distortion toggle
 */
final class DistortionListener implements ActionListener {

	private HeaderBar owner;
	
	DistortionListener(HeaderBar owner) {
		this.owner = owner;
	}
	
	@Override
	public final void actionPerformed(ActionEvent e) {
		owner.toggleDistortion(e);
	}
	
}
