package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Paints a preview image for a {@link
 * com.valvonex.bitmapview.client.Page Page}, or a placeholder frame when
 * no image is available.
 */
public final class ImagePreviewPanel extends JComponent {

	/**
	 * Page information.
	 */
	Page page;

	/**
	 * Image cache.
	 */
	IconCache renderer;

	/**
	 * Repaints the panel when notified while it is visible.
	 */
	ObjectFilter observer;

	/**
	 * Constructor for the the <code>ImagePreviewPanel</code> object.
	 * @param page page information.
	 * @param renderer image cache.
	 */
	public ImagePreviewPanel(final Page page, final IconCache renderer) {
		this.page = page;
		this.renderer = renderer;

		// The observer is handed to the icon cache with each lookup. It repaints only while some
		// part of the panel is on screen, so panels scrolled out of view do no work.
		observer = new ObjectFilter() {
			public final void process(final Object source) {
				if (accepts(source)) {
					repaint();
				}
			}

			public final boolean accepts(final Object source) {
				return isVisibleOnScreen();
			}
		};
	}

	/**
	 * Returns if the <code>ImagePreviewPanel</code> is visible on the screen.
	 * @return <code>true</code> if the panel is visible.
	 */
	private boolean isVisibleOnScreen() {
		return !getVisibleRect().isEmpty();
	}

	@Override
	public final void paint(final Graphics graphics) {
		final Graphics2D g2 = (Graphics2D) graphics;

		String iconName;

		if (page != null && page.hasPreview()) {

			// Cache key: the preview key if set. Otherwise it is the path, or the name when there
			// is no path, followed by the params' string form. The same page with different params
			// therefore gets separate icons.
			iconName = page.getPreviewKey() != null ? page.getPreviewKey() : ((page.getPath() != null ? page.getPath() : page.getName()) + (page.getParams() != null ? page.getParams().toString() : ""));

			final ImageIcon icon = (ImageIcon) renderer.getIcon(iconName,
					page, observer);

			// Without a cached icon, the placeholder frame below is painted instead.
			if (icon != null) {
				g2.drawImage(icon.getImage(), 0, 0, this);
				return;
			}
		}

		final Object old = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		final Rectangle bounds = new Rectangle(getWidth(), getHeight());
		// Shrinking by one pixel keeps the right and bottom lines inside the component. A 100x50
		// panel draws them at x=99 and y=49.
		bounds.setSize(bounds.width - 1, bounds.height - 1);

		if (page != null && page.isAvailable()) {
			final Color oc = g2.getColor();
			g2.setColor(Color.white);
			g2.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
			g2.setColor(oc);
		}

		// No top edge is drawn. Only the right, bottom and left lines form the frame.
		g2.drawLine(bounds.x + bounds.width, // right
				bounds.y, bounds.x + bounds.width, bounds.y + bounds.height);

		g2.drawLine(bounds.x, // bottom
				bounds.y + bounds.height, bounds.x + bounds.width, bounds.y
						+ bounds.height);

		g2.drawLine(bounds.x, // left
				bounds.y, bounds.x, bounds.y + bounds.height);

		// A cross marks a missing or unavailable page.
		if (page == null || !page.isAvailable()) { // cross

			g2.drawLine(bounds.x, // upper left
					bounds.y, bounds.x + bounds.width, bounds.y + bounds.height);

			g2.drawLine(bounds.x + bounds.width, // upper right
					bounds.y, bounds.x, bounds.y + bounds.height);
		}

		// Restores the previous antialiasing hint, or the default when none was set, so later
		// painting on the same Graphics is unaffected.
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, old != null ? old
				: RenderingHints.VALUE_ANTIALIAS_DEFAULT);
	}
}
