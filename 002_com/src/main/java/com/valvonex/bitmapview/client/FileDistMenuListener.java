/*
 * Handles a choice from the popup that HeaderBar.toggleDistortion builds. It applies the chosen
 * distortion and scale flags to the current image, then syncs the toggle button's selection with
 * them.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * Listener for the file distortion menu 
 */
final class FileDistMenuListener implements ActionListener {

	private HeaderBar owner;

	FileDistMenuListener(HeaderBar owner) {
		this.owner = owner;
	}
	
	@Override
	public final  void actionPerformed(ActionEvent e) {
	    JMenuItem item = (JMenuItem)e.getSource();
	    String action = item.getActionCommand();

	    // Command "1" turns on distortion only, "2" scale only and "3" both; any other number
	    // turns both off, and a non-numeric command throws NumberFormatException.
	    switch (new Integer(action)) {
	    case 1 : owner.applyDistortion(true,  false); break;
	    case 2 : owner.applyDistortion(false, true); break;
	    case 3 : owner.applyDistortion(true,  true); break;
	    default: owner.applyDistortion(false, false);
	    }
	    owner.distortionButton.setSelected(owner.currentImage.isDistortionOn() || owner.currentImage.isScaleOn());
	}
}
