/*
 * Transparent component that draws a one-pixel black horizontal line across its full width, four
 * pixels from the top, within a fixed 5 by 7 preferred size.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A separator line
 */
public final class SeparatorLine extends JComponent
{
	/**
	 * The same Dimension instance is returned on every call, so a caller that changes it changes
	 * the preferred size.
	 */
	private final Dimension preferredSize=new Dimension(5, 7);
	private int spacing;
	
	public SeparatorLine()
	{
		setOpaque(false);
	}

	@Override
	public final Dimension getPreferredSize()
	{
		return preferredSize;
	}
	
	@Override
	public final void paintComponent(Graphics g)
	{
		g.setColor(Color.black);
		g.drawLine(0, 4, getWidth(), 4);
	}
}
