/*
 * Paints the split-pane divider arrow by plotting single pixels from an index pattern. The pattern
 * indexes a palette of the background and three look-and-feel colors. The button first clears
 * itself to the background, and it reads the pattern with swapped axes for vertical splits. Border
 * changes are ignored, so no border is drawn.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JButton;
import javax.swing.JSplitPane;
import javax.swing.border.Border;

/**
 * Package private class: a button with custom painting for the arrow when
 * OneTouchExpandable is enabled.
 */
final class OneTouchButton extends JButton {
	/** Arrow pixel pattern; each value indexes into the paint colors (0 = background). */
	private int arrowPattern[][] = { { 1, 1, 1, 1, 1, 1, 1, 1 },
									 { 0, 1, 1, 1, 1, 1, 1, 0 },
									 { 0, 0, 1, 1, 1, 1, 0, 0 },
									 { 0, 0, 0, 1, 1, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0 } };

	private ThemedSplitPaneDivider divider;

	OneTouchButton(ThemedSplitPaneDivider sp) {
		super();
		this.divider = sp;
	}

	@Override
	public final void setBorder(Border b) {
	}

	@Override
	public final void paint(Graphics g) {
		// A 10-pixel divider gives a blockSize of 6, so both branches read pattern rows 0 to 4.
		// The pattern has only five rows, so blockSize must stay at most 6.
		int blockSize;
		JSplitPane splitPane = divider.getSplitPane();
		if (splitPane != null) {
			int orientation = divider.getOrientation();
			// Check the oneTouchLayout constraints if you change the size of
			// the arrow
			blockSize = Math.min(divider.getDividerSize(), 6);
			Color colors[] = { getBackground(),
							   EskoLookAndFeel.getPrimaryControlDarkShadow(),
							   EskoLookAndFeel.getPrimaryControlInfo(),
							   EskoLookAndFeel.getPrimaryControlHighlight() };
			g.setColor(getBackground());
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			if (getModel().isPressed()) {
				// While pressed, the cells that use the dark-shadow color are drawn with the info
				// color instead.
				colors[1] = colors[2];
			}
			if (orientation == JSplitPane.VERTICAL_SPLIT) {
				for (int y = 1; y <= arrowPattern[0].length; y++) {
					for (int x = 1; x < blockSize; x++) {
						if (arrowPattern[x - 1][y - 1] == 0) {
							continue;
						}
						g.setColor(colors[arrowPattern[x - 1][y - 1]]);
						g.drawLine(y, x, y, x);
					}
				}
			} else {
				for (int y = 1; y <= arrowPattern[0].length; y++) {
					for (int x = 0; x < blockSize - 1; x++) {
						if (arrowPattern[x][y - 1] == 0) {
							continue;
						}
						g.setColor(colors[arrowPattern[x][y - 1]]);
						g.drawLine(x, y, x, y);
					}
				}
			}
		}
	}
}
