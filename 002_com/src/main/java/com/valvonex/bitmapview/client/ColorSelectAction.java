package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action that sets a fixed color on the controller's color chooser.
 */
final class ColorSelectAction implements ActionListener {
	private AnnotationSource controller;
	private Color color;

	ColorSelectAction(AnnotationSource controller, Color color) {
		this.controller = controller;
		this.color = color;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		controller.colorChooser.setColor(color);
		// Setting the color alone does not mark it changed; this flag is set only here.
		controller.colorChanged = true;
	}
}
