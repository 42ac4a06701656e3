/*
 * Paints an image source by asking the icon cache for an icon under a key built from that source
 * and drawing it at the origin; when no icon comes back, it draws a placeholder frame instead. The
 * repaint listener created in the constructor lets the cache trigger a later repaint once the icon
 * arrives.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public final class BitmapComponent extends JComponent {

	private ImageSource image;
	private IconCache loader;
	private IconListener listener;

	public BitmapComponent(ImageSource image, IconCache loader) {
		this.image = image;
		this.loader = loader;
		this.listener = new BitmapRepaintListener(this);
	}

	private boolean isVisibleArea() {
		return !getVisibleRect().isEmpty();
	}

	@Override
	public final void paint(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics;

		if (image != null && image.hasMainFile()) {
			// The key joins the image file (or the name when there is no file), the main version
			// text, and "#" plus the page number; for example, file "scan.tif" with no version and
			// page 2 gives "scan.tif#2".
			String key = (image.getImageFile() == null ? image.getName() : image.getImageFile()) + (image.mainVersion() == null ? "" : image.mainVersion().toString())
				+ (image.getPageNo() == null ? "" : "#" + image.getPageNo());
			ImageIcon icon;
			// A null result means the icon is not ready yet, so painting falls through to the
			// placeholder.
			if ((icon = (ImageIcon) loader.requestImage(key, image, listener)) != null) {
				g.drawImage(icon.getImage(), 0, 0, this);
				return;
			}
		}

		// couldn't load image, so draw default

		Object old = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Rectangle bounds = new Rectangle(getSize());
		// Width and height shrink by one so that lines drawn at x+width and y+height stay inside
		// the component.
		bounds.setSize(bounds.width - 1, bounds.height - 1);
		if (image != null && image.isAvailable()) {
			Color color = g.getColor();
			g.setColor(Color.white);
			g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
			g.setColor(color);
		}
		// Only the right, bottom and left edges are drawn, with no top edge.
		g.drawLine(bounds.x + bounds.width, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height);
		g.drawLine(bounds.x, bounds.y + bounds.height, bounds.x + bounds.width, bounds.y + bounds.height);
		g.drawLine(bounds.x, bounds.y, bounds.x, bounds.y + bounds.height);
		if (image == null || !image.isAvailable()) {
			// An absent or unavailable source also gets a diagonal cross.
			g.drawLine(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height);
			g.drawLine(bounds.x + bounds.width, bounds.y, bounds.x, bounds.y + bounds.height);
		}
		// Restores the previous antialias hint, or the default when none was set.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, old == null ? RenderingHints.VALUE_ANTIALIAS_DEFAULT : old);
	}

}
