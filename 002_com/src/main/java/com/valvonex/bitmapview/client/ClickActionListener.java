/*
 * Forwards every action event, whatever its source or modifiers, to the owning header panel's
 * addDifferenceFiles call.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClickActionListener implements ActionListener {
	private FileHeaderPanel owner; 
	
	ClickActionListener(FileHeaderPanel parent) {
		super();
		this.owner = parent;
	}
	
	@Override
	public final void actionPerformed(final ActionEvent e) {
		owner.addDifferenceFiles();
	}
}
