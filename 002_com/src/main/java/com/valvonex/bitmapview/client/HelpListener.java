/*
 * Passes help button clicks to HeaderBar.showHelp, which tells the viewer's openHelp whether Ctrl
 * was held.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for the help button
 * 
 */
final class HelpListener implements ActionListener {

	private HeaderBar owner;

	HelpListener(HeaderBar owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		owner.showHelp(e);
	}

}
