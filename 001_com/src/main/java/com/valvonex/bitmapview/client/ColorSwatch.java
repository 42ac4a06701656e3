/*
 * Fills its area with the foreground colour from construction, leaving the bottom five pixels
 * unpainted; it asks for 200 by 50 pixels.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

public final class ColorSwatch extends JComponent {
	public ColorSwatch(Color c) {
		super();

		this.setForeground(c);
	}

	public final void paint(Graphics g) {
		Dimension d = this.getSize();
		g.setColor(this.getForeground());
		g.fillRect(0, 0, d.width, d.height - 5);
	}
	
	public final Dimension getPreferredSize() {
		return new Dimension(200, 50);
	}
}
