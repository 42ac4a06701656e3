package com.valvonex.bitmapview.client.xml;

import java.awt.geom.Rectangle2D;
import java.util.Enumeration;

import org.xml.sax.Attributes;

/**
 * A named layer. Its bounding box is computed lazily from the paths and
 * text runs it contains.
 */
public final class Layer extends Element2 {
	String name;
	Rectangle2D bounds = null;

	/**
	 * The box is computed once; children added after the first call are not included. It stays
	 * null when the layer has no paths or text runs.
	 */
	public final Rectangle2D getBounds() {
		if (bounds == null)
			computeBounds();
		return bounds;
	}

	public Layer(Attributes atts) {
		name = atts.getValue("name");
	}

	/**
	 * The first box is cloned so that later unions write into the layer's own rectangle, not into
	 * a child's bounds.
	 */
	private void expandBounds(Rectangle2D bounds2) {
		if (bounds == null) {
			bounds = (Rectangle2D) bounds2.clone();
		} else
			Rectangle2D.union(bounds2, bounds, bounds);
	}

	public final String getName() {
		return name;
	}

	/**
	 * Every child must be a OneupLayerElement and every child of a TextStyle a TextRun, otherwise
	 * the casts throw ClassCastException.
	 */
	final void computeBounds() {
		// The bounding box of the layer is the union of the bounds of all
		// paths and text runs in its child groups.
		for (Enumeration e1 = children.elements(); e1
				.hasMoreElements();) {
			OneupLayerElement pathGroup = (OneupLayerElement) e1
					.nextElement();

			for (Enumeration e2 = pathGroup.children
					.elements(); e2.hasMoreElements();) {
				Object child = e2.nextElement();
				if (child instanceof PathElement) {
					PathElement path = (PathElement) child;
					expandBounds(path.bounds);
				} else if (child instanceof TextStyle) {
					TextStyle style = (TextStyle) child;
					for (Enumeration e3 = style.children
							.elements(); e3.hasMoreElements();) {
						TextRun run = (TextRun) e3
								.nextElement();
						expandBounds(run.bounds);
					}
				}
			}
		}
	}
}
