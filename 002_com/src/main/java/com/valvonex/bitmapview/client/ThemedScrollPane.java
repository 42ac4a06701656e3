package com.valvonex.bitmapview.client;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * A scroll pane coloured with the application theme.
 */
public final class ThemedScrollPane extends JScrollPane {
    /**
     * Creates the new scroll pane.
     */
	public ThemedScrollPane() {
		super();
		// The theme is applied after super() so the scroll bars and viewport already exist.
		applyTheme();
	}
    /**
     * Creates the new scroll pane.
     *
     * @param comp the view component
     */
	private ThemedScrollPane(Component comp) {
		super(comp);
		applyTheme();
	}
    /**
     * Creates the new scroll pane.
     *
     * @param comp the view component
     * @param vs the vertical scroll bar policy
     * @param hs the horizontal scroll bar policy
     */
	private ThemedScrollPane(Component comp, int vs, int hs) {
		super(comp, vs, hs);
		applyTheme();
	}
	/**
	 * Colours the scrollbars and the viewport with the theme colours, and
	 * removes the viewport border.
	 */
	private void applyTheme() {
		setViewportBorder(null);
		getVerticalScrollBar().setBackground(Theme.getScrollBarBackground());
		getHorizontalScrollBar().setBackground(Theme.getScrollBarBackground());
		getViewport().setBackground(Theme.getViewportBackground());
	}
}
