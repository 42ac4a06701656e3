/*
 * Turns a click on a popup menu item back into that item's index and passes the index to the
 * owning ChoicePopup.
 */
package com.valvonex.core;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

final class ChoiceActionListener implements ActionListener {
	 
	private ChoicePopup owner;
	
	ChoiceActionListener(ChoicePopup owner) {
		this.owner = owner;
	}
	
	@Override
	public final void actionPerformed(ActionEvent evt) {
		
		int i;
		
		String actionId = ((JMenuItem) evt.getSource()).getText();
				
		for (i = 0; i < owner.items.length; i++) {
			
			// Items are matched by their label text and the loop does not stop at the first match,
			// so items with equal labels each get reported.
			if (owner.items[i].toString().equals(actionId)) {
				owner.onItemSelected(i);
			}
		}
	}
}
