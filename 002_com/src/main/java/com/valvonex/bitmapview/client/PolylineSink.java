package com.valvonex.bitmapview.client;

import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * Common interface to project points of a polyline and then handle
 * the projected points.
 * 
 */
interface PolylineSink
{
	/**
	 * Handle the polyline just projected.
	 *
	 * @param xs the x coordinates of the points of the array in sequence.
	 * @param ys the y coordinates of the point of the array in sequence.
	 * @param n the number of entries in xs and ys.
	 *
	 * @requires xs != null && ys != null && n >= 0 && n <= xs.length &&
	 *   n <= ys.length
	 */
	void drawPolyline(int []xs, int []ys, int n);

	/**
	 * Find the position of the given logical point after transformation
	 * to the correct position and zoom in the canvas associated with
	 * the sink.
	 *
	 * @param point a virtual point to be moved to where it should appear
	 *   on the canvas.  May not be null.
	 *
	 * @return the actual point on the canvas to which point should map.
	 *
	 * @requires point != null
	 */
	Point projectPoint(Point2D.Double point);
}
