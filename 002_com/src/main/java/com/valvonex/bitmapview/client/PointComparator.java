package com.valvonex.bitmapview.client;

import java.awt.geom.Point2D;
import java.util.Comparator;

/**
 * Compare Point2D objects for ordering for display.
 * For determining history point order.
 */
final class PointComparator implements Comparator {
	@SuppressWarnings("unused")
	private PreferenceStore s;

	PointComparator(PreferenceStore s) {
	}

	@Override
	public final int compare(Object o1, Object o2) {
		Point2D p1 = (Point2D) o1, p2 = (Point2D) o2;
		// Use majority axis to determine cartesian quadrant
		boolean xMajor1 = Math.abs(p1.getX()) > Math.abs(p1.getY()), xMajor2 = Math.abs(p2
				.getX()) > Math.abs(p2.getY());

		// Differing quadrants
		if (xMajor1 != xMajor2) {
			// All x-major points sort before all y-major points.
			return xMajor1 ? -1 : 1;
		}

		// Same quadrant, compare majority axes
		if (xMajor1) {
			// Within one group, points are ordered by the growing magnitude of their major axis.
			return Math.abs(p1.getX()) > Math.abs(p2.getX()) ? 1 : -1;
		}

		return Math.abs(p1.getY()) > Math.abs(p2.getY()) ? 1 : -1;
	}
}
