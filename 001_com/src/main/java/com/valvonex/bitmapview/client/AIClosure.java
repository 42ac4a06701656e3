/*
 * Paints an internal frame's title bar itself: a background from the palette, a one-pixel border
 * in the foreground color, the frame icon, and then the title text clipped so it stops before the
 * title bar's buttons. Colors come from the ColorPalette given at construction, with red and white
 * used when the palette returns null.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.plaf.metal.MetalInternalFrameTitlePane;

final class AIClosure extends MetalInternalFrameTitlePane
{
	/**
	 * Read on every paint, so palette changes show at the next repaint.
	 */
	final ColorPalette formatters;
	
	AIClosure(ColorPalette formatters, JInternalFrame f)
	{
		super(f);
		this.formatters = formatters;
	}	
	
	@Override
	public final void paintComponent(Graphics g)
	{
		// Fill background
		Graphics2D g2D = (Graphics2D)g;
		g2D.setBackground(formatters.getBackgroundColor() != null ? formatters.getBackgroundColor() : Color.red);
		g2D.clearRect(0, 0, getWidth(), getHeight());
		g.setColor(getForeground());
		// Width and height minus one keep the border inside the component.
		g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		
		// Draw icon
		int xOffset = 5;
		String theTitle = frame.getTitle();
		
		Icon icon = frame.getFrameIcon();
		if(icon != null)
		{
			// Centers the icon vertically, e.g. height 20 and icon height 16 give y 2; xOffset
			// then moves past the icon with a 5-pixel gap.
			int iconY = (getHeight() / 2) - (icon.getIconHeight() / 2);
			icon.paintIcon(frame, g, xOffset, iconY);
			xOffset += icon.getIconWidth() + 5;
		}
		
		if(theTitle != null)
		{
			g.setFont(this.getFont());
			FontMetrics fm = getFontMetrics(getFont());
			int fontHeight = fm.getHeight();
			
			// Baseline that centers the text vertically, e.g. height 20, font height 14 and ascent
			// 11 give 3 + 11 = 14.
			int yOffset = ((getHeight() - fm.getHeight()) / 2) + fm.getAscent();
			
			g2D.setColor(formatters.getTextColor() != null ? formatters.getTextColor() : Color.white);
			JButton lastButton = null;
			Rectangle lastRect = new Rectangle(0, 0, 0, 0);
			
			// The first present button of iconify, maximize and close marks where the title must
			// end; a button still at x 0 takes the right-edge fallback below.
			if(frame.isIconifiable())
			{
				lastButton = iconButton;
				lastRect = lastButton.getBounds();
			}
			else if(frame.isMaximizable())
			{
				lastButton = maxButton;
				lastRect = lastButton.getBounds();
			}
			else if(frame.isClosable())
			{
				lastButton = closeButton;
				lastButton.getUI();
				Icon closeIcon = null;
				lastRect = lastButton.getBounds();
			}
			
			// Without a button, end the title at the right edge of the frame
			if(lastRect.x == 0) lastRect.x = frame.getWidth() - frame.getInsets().right - 2;
			int xStart = xOffset;
			// Example: an icon 16 wide makes xOffset 26; a button at x 200 leaves 200 - 26 - 4 =
			// 170 pixels, and getTitle shortens the title to fit that width.
			int xEnd = lastRect.x - xStart - 4;
			theTitle = getTitle(theTitle, fm, xEnd);

			int titleWidth = fm.stringWidth(theTitle);
			
			g2D.drawString(theTitle, xOffset, yOffset);
		}
	}
}
