package com.valvonex.bitmapview.client;

import java.awt.Color;

import javax.swing.plaf.metal.MetalToggleButtonUI;

/**
 * Class to override MetalToggleButtonUI with different background color.
 */
public class PPToggleButtonUI extends MetalToggleButtonUI {
    
	/* (non-Javadoc)
	 * @see javax.swing.plaf.metal.MetalToggleButtonUI#getSelectColor()
	 */
	protected Color getSelectColor() {
		// Selected toggle buttons use the theme color in place of the Metal default.
		return Theme.getToggleSelectColor();
	}
}
