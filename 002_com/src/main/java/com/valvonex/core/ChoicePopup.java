/*
 * Builds a popup menu from a list of items, with one menu item per entry labelled by its toString
 * text, and shows it as soon as it is constructed. A click reaches onItemSelected with the item's
 * index through ChoiceActionListener. Leaving the menu, or a matching mouse move, reaches dismiss
 * through PopupExitListener or PopupMotionListener, and dismiss reports -1.
 */
package com.valvonex.core;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/*
 * Popup menu listing a set of choices. Reports the index of the chosen item,
 * or -1 when the popup is dismissed by the mouse.
*/

public abstract class ChoicePopup extends JPopupMenu {
	
	public Object items [];
	 
	/**
	 * Set by dismiss so that -1 is reported at most once, even when several mouse events fire.
	 */
	boolean dismissed = false;
	 
	private ActionListener itemListener = new ChoiceActionListener(this);
	 
	public ChoicePopup (Vector items, Component origin, int x, int y) {
		 
		// The Vector constructor copies its elements into a new array, while the array constructor
		// keeps the caller's array itself.
		this.items = new Object [items.size()];
		int i;
		
		for (i = 0; i < items.size(); i++) {
			this.items[i] = items.elementAt(i);
		}
		
		showAt(origin, x, y);
	}

	public ChoicePopup (Object items [], Component origin, int x, int y) {
		this.items = items;
		showAt(origin, x, y);
    }

	/**
	 * Called from both constructors, so items must be set before this runs. Labels come from
	 * toString, which ChoiceActionListener relies on to find the index again.
	 */
	private void showAt(Component origin, int x, int y) {
		 
		JMenuItem item;
		int i;
		
		for (i = 0; i < items.length; i++) {
			
			item =  new JMenuItem(items[i].toString());
			 
			this.add(item);
			item.addActionListener(itemListener);
		}
		
		addMouseListener(new PopupExitListener(this));
		addMouseMotionListener(new PopupMotionListener(this));
		
		show(origin, x, y);
	}
	 
	 public abstract void onItemSelected(int index);
	 
	 void dismiss() {

		// Both exit and motion listeners call this, so the flag guard stops a second -1 callback
		// and a second hide.
		if (dismissed) {
			return;
		}
		
		dismissed = true;
		
		onItemSelected(-1);
		setVisible(false);
	}
}
