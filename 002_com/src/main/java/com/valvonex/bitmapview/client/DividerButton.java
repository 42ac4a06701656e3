/*
 * Paints a small arrow glyph on a split-pane divider button, one pixel at a time, from a grid of
 * colour indices. For vertical splits the grid is drawn as laid out, and for horizontal splits it
 * is turned sideways. While the button is pressed, the dark-shadow colour is replaced by the info
 * colour, and the rest of the button is filled with its background.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JButton;
import javax.swing.JSplitPane;
import javax.swing.border.Border;

final class DividerButton extends JButton
{
	private ThemedSplitPaneDivider owner;
	/**
	 * Each cell indexes the colors array built in paint; cells holding 0 are skipped, so the
	 * background fill shows through.
	 */
	private int shape[][] =
	{	{0,0,0,1,1,0,0,0,0},
		{0,0,1,1,1,1,0,0,0},
		{0,1,1,1,1,1,1,0,0},
		{1,1,1,1,1,1,1,1,0},
		{0,0,0,0,0,0,0,0,0}	};

	DividerButton(ThemedSplitPaneDivider owner)
	{
		this.owner = owner;
	}

	/**
	 * Empty override, so any border handed to the button is ignored and never painted.
	 */
	public final void setBorder(Border border)
	{
	}

	public final void paint(Graphics g)
	{
		JSplitPane splitPane;
		if ((splitPane = owner.getSplitPane()) != null)
		{
			int orientation = owner.getOrientation();
			// Caps how many grid rows are drawn. For example, a divider size of 4 gives iconLength
			// 4, so only rows 0 to 2 appear.
			int iconLength = Math.min(owner.getDividerSize(), 6);
			Color colors[] =
			{ getBackground(), EskoLookAndFeel.getPrimaryControlDarkShadow(),
			EskoLookAndFeel.getPrimaryControlInfo(),
			EskoLookAndFeel.getPrimaryControlHighlight() };

			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			if (getModel().isPressed())
			{
				colors[1] = colors[2];
			}
			// Vertical split: columns map to x and rows to y, both offset by one pixel, so cell
			// row 0, column 3 lands at (4,1).
			if (orientation == JSplitPane.VERTICAL_SPLIT)
			{
				for (int counter = 1; counter <= shape[0].length; counter++)
				{
					for (int counter2 = 1; counter2 < iconLength; counter2++)
					{
						if (shape[counter2 - 1][counter - 1] != 0)
						{
							g.setColor(colors[shape[counter2 - 1][counter - 1]]);
							g.drawLine(counter, counter2, counter, counter2);
						}
					}
				}
			}
			else
			{
				// Horizontal split: rows map to x without offset and columns to y plus one, which
				// transposes the arrow.
				for (int counter = 1; counter <= shape[0].length; counter++)
				{
					for (int counter2 = 0; counter2 < iconLength - 1; counter2++)
					{
						if (shape[counter2][counter - 1] != 0)
						{
							g.setColor(colors[shape[counter2][counter - 1]]);
							g.drawLine(counter2, counter, counter2, counter);
						}
					}
				}
			}
		}
	}
}
