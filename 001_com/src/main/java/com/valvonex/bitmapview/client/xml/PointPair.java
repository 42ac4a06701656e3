package com.valvonex.bitmapview.client.xml;

import java.awt.geom.Point2D;

/**
 * A pair of 2D points (a start and an end point).
 */
public final class PointPair {
	/**
	 * Both points are null until set.
	 */
	public Point2D start, end;
}
