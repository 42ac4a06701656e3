package com.valvonex.bitmapview.client;

import java.awt.geom.Point2D;
import java.util.Stack;

/**
 * UriOpener implementation.
 * Parse a point and store it in the user preference MRU point list.
 */
final class PointReceiver implements UriOpener {
	private PreferenceStore s;

	PointReceiver(PreferenceStore s) {
		this.s = s;
	}

	@Override
	public final void open(String uri) {
		if (s.points == null) {
			s.points = new Stack();
		}

		String line = uri;
		Point2D p = null;
		String[] parts;
		// A line with fewer than two space-separated fields pushes null. Fields that are not
		// numbers throw NumberFormatException.
		if ((parts = line.split(" ")).length >= 2) {
			p = new Point2D.Double(Double.parseDouble(parts[0]),
					Double.parseDouble(parts[1]));
		}

		s.points.push(p);
	}
}
