/*
 * Forwards every action event of the file combo to HeaderBar.onFileSelected, including events that
 * JComboBox fires when the selection is set in code.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for the file combo selection
 * 
 */
final class ComboSelectionListener implements ActionListener {

	private HeaderBar owner;
	
	ComboSelectionListener(HeaderBar owner) {
		this.owner = owner;
	}
	
	@Override
	public final void actionPerformed(ActionEvent e) {
		owner.onFileSelected();
	}

}
