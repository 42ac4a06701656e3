/*
 * Forwards print button clicks to HeaderBar.printDocument, which builds and shows the print setup
 * dialog.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for the print button
 * 
 */
final class PrintListener implements ActionListener {

	private HeaderBar owner;

	PrintListener(HeaderBar owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		owner.printDocument();
	}

}
