package com.valvonex.bitmapview.client;

import java.awt.geom.Point2D;
import java.util.Iterator;

/**
 * Write out set of limited count of points.
 */
final class PointSerializer implements ValueFormatter {
	private int n;
	private Iterator i;
	private PreferenceStore s;

	PointSerializer(PreferenceStore s) {
		this.s = s;
		n = this.s.points.size();
		i = this.s.points.iterator();
	}

	// Format a point as "x y"
	@Override
	public final String format(Object object) {
		final Point2D point = (Point2D) object;
		// The single space between the values matches the split(" ") used when PointReceiver reads
		// the point back.
		return Double.toString(point.getX()) + ' '
                + Double.toString(point.getY());
	}

	@Override
	public final Object getValue() {
		if (!i.hasNext()) {
			return null;
		}

		// Skip the oldest points until at most 10 remain
		for (; n > 10; n--) {
            i.next();
        }

		// With 14 points the first call skips 4, then the remaining 10 are returned one per call.
		n--;

		return i.next();
	}
}
