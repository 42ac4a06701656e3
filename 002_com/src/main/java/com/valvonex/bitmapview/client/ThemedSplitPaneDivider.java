/*
 * Split pane divider that fills its area with one of two theme colours, chosen by whether the
 * split pane has focus, before the basic divider paints on top. It lays itself out with
 * OneTouchLayout and supplies its own one-touch buttons, handing this divider to the layout and to
 * both buttons. Package-level getters expose its orientation, split pane and buttons.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

final class ThemedSplitPaneDivider extends BasicSplitPaneDivider {
	private int borderWidth = 2;
	private Color unfocusedColor = EskoLookAndFeel.getControl();
	private Color focusedColor = EskoLookAndFeel.getPrimaryControl();

	/**
	 * Standard constructor with parent UI.
	 *
	 * @param ui the Basic UI parent.
	 */
	public ThemedSplitPaneDivider(BasicSplitPaneUI ui) {
		super(ui);
		setLayout(new OneTouchLayout(this));
	}

	@Override
	public final void paint(Graphics g) {
		// The colour is chosen on every paint, so a focus change shows at the next repaint.
		if(splitPane.hasFocus()) {
			g.setColor(focusedColor);
		} else {
			g.setColor(unfocusedColor);
		}
		final Rectangle clipRect = g.getClipBounds();
		final Insets insets = getInsets();
		final Dimension size = getSize();

		// Only the clip area is filled, since that is the only area this paint call can change.
		g.fillRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
		size.width -= borderWidth << 1;
		size.height -= borderWidth << 1;
		if(insets != null) {
			size.width -= insets.left + insets.right;
			size.height -= insets.top + insets.bottom;
		}
		// The basic divider paints after the fill, so whatever it draws appears over the theme
		// colour.
		super.paint(g);
	}

	/**
	 * Fixed one-touch button size in pixels.
	 */
	static int getOneTouchSize() {
		return 6;
	}

	static int getBorderWidth() {
		return 2;
	}

	final int getOrientation() {
		return orientation;
	}

	final JSplitPane getSplitPane() {
		return splitPane;
	}

	final JButton getLeftButton() {
		return leftButton;
	}

	final JButton getRightButton() {
		return rightButton;
	}

	@Override
	protected final JButton createLeftOneTouchButton() {
		// Click focus is disabled so pressing the button leaves focus where it is, and with it the
		// divider colour that depends on the split pane's focus.
		JButton b = new DividerButton(this);
		b.setRequestFocusEnabled(false);
		b.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		b.setFocusPainted(false);
		b.setBorderPainted(false);
		return b;
	}

	@Override
	protected final JButton createRightOneTouchButton() {
		JButton b = new OneTouchButton(this);
		b.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		b.setFocusPainted(false);
		b.setBorderPainted(false);
		b.setRequestFocusEnabled(false);
		return b;
	}
}
