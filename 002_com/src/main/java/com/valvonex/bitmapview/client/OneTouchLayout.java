/*
 * Places the divider's two one-touch buttons whenever the divider itself is laid out. With
 * one-touch expansion on, each button is at most six pixels thick after insets and twice that long
 * along the divider, at offsets 2 and 14. With it off, both buttons are parked off-screen at one
 * pixel. The layout reports a minimum and preferred size of zero and ignores added or removed
 * components.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JButton;
import javax.swing.JSplitPane;

/**
 * LayoutManager capable of laying out the oneTouchExpandable buttons.
 */
public final class OneTouchLayout implements LayoutManager {

	private ThemedSplitPaneDivider divider;

	public OneTouchLayout(ThemedSplitPaneDivider divider) {
		super();
		this.divider = divider;
	}

	/** Does nothing */
	@Override
	public final void addLayoutComponent(String place, Component component) {
	}

	/** Layout the oneTouchExpandable buttons. */
	@Override
	public final void layoutContainer(Container container) {
		JButton leftButton = divider.getLeftButton();
		JButton rightButton = divider.getRightButton();
		JSplitPane splitPane = divider.getSplitPane();
		int orientation = divider.getOrientation();
		Insets insets = divider.getInsets();
		// Other containers, and dividers that lack either button, are left untouched.
		if (leftButton != null && rightButton != null
				&& container == divider) {
			if (splitPane.isOneTouchExpandable()) {

				if (orientation == JSplitPane.VERTICAL_SPLIT) {
					int extraY = (insets != null) ? insets.top : 0;
					// For example, a divider size of 10 with top and bottom insets of 1 gives 8,
					// which is capped to 6. Each button is then 12 by 6 at x 2 and x 14, so the
					// two buttons touch.
					int blockSize = divider.getDividerSize();
					if (insets != null) {
						blockSize -= (insets.top + insets.bottom);
					}
					blockSize = Math.min(blockSize, 6);
					leftButton.setBounds(2, extraY, blockSize << 1, blockSize);
					rightButton.setBounds(14, extraY, blockSize << 1, blockSize);
				} else {
					int blockSize = divider.getDividerSize();
					int extraX = (insets != null) ? insets.left : 0;
					if (insets != null) {
						blockSize -= (insets.left + insets.right);
					}
					blockSize = Math.min(blockSize, 6);
					leftButton.setBounds(extraX, 2, blockSize, blockSize << 1);
					rightButton.setBounds(extraX, 14, blockSize, blockSize << 1);
				}
			} else {
				// Negative coordinates and a 1 by 1 size keep the buttons out of view while they
				// stay in the divider.
				leftButton.setBounds(-5, -5, 1, 1);
				rightButton.setBounds(-5, -5, 1, 1);
			}
		}
	}

	/** Returns a dimmension of 0, 0 */
	@Override
	public final Dimension minimumLayoutSize(Container c) {
		return new Dimension(0, 0);
	}

	/** Returns a dimmension of 0, 0 */
	@Override
	public final Dimension preferredLayoutSize(Container c) {
		return new Dimension(0, 0);
	}

	/** Does nothing */
	@Override
	public final void removeLayoutComponent(Component c) {
	}
}
