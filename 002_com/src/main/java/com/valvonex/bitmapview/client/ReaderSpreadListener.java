/*
 * Forwards reader spread clicks to HeaderBar.applyReaderSpread, which sets the viewer's rotation
 * to 1 when the button is selected and to 0 otherwise.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for the reader spread button
 * 
 */
final class ReaderSpreadListener implements ActionListener {

	private HeaderBar owner;

	ReaderSpreadListener(HeaderBar owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		owner.applyReaderSpread();
	}

}
