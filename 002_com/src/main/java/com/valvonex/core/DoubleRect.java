/*
 * Axis-aligned rectangle kept as two mutable corner points, min and max, with the Rectangle2D
 * getters derived from them. Width and height are computed on demand as max minus min, so moving a
 * corner resizes the rectangle. Intersection, union, overlap, containment and expansion all work
 * directly on the corners. normalize swaps corners that are out of order.
 */
package com.valvonex.core;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Rectangle stored as its min and max corner points.
 */

public final class DoubleRect extends Rectangle2D {

	/**
	 * Public and mutable. Callers may write corners directly, so min may end up above max until
	 * normalize is called.
	 */
	public Point2D.Double min = new Point2D.Double();
	public Point2D.Double max = new Point2D.Double();
	
	@Override
	public final Rectangle2D createIntersection(Rectangle2D other) {

		DoubleRect rect = new DoubleRect();

		rect.min.x = Math.max(min.x, other.getMinX());
		rect.min.y = Math.max(min.y, other.getMinY());

		rect.max.x = Math.min(max.x, other.getMaxX());
		rect.max.y = Math.min(max.y, other.getMaxY());

		// Return an empty rectangle if there is no intersection
		if ((rect.min.x) > (rect.max.x) || rect.min.y > rect.max.y) {
			// Disjoint input collapses to a zero-size rectangle at the origin. For example,
			// (0,0,2,2) against (3,3,5,5) gives min (3,3) and max (2,2), which becomes (0,0,0,0).
			rect.setRect(0, 0, 0, 0);
		}

		return rect;
	}
	
	@Override
	public final Rectangle2D createUnion(Rectangle2D other) {
		DoubleRect rect = new DoubleRect();

		// Takes the smaller min and the larger max on each axis. For example, (0,0,2,2) with
		// (1,-1,5,1) gives (0,-1,5,2).
		rect.min.x = Math.min(min.x, other.getMinX());
		rect.min.y = Math.min(min.y, other.getMinY());

		rect.max.x = Math.max(max.x, other.getMaxX());
		rect.max.y = Math.max(max.y, other.getMaxY());

		return rect;
	}

	private boolean overlapsX(DoubleRect rect)
	{
		// Strict comparisons mean rectangles that only share an edge do not count as overlapping:
		// max.x 2 against min.x 2 gives false.
		if (min.x < rect.max.x && max.x > rect.min.x) {
			return true;
		}
		else {
			return false;
		}
	}

	private boolean overlapsY(DoubleRect rect)
	{
		if (min.y < rect.max.y && max.y > rect.min.y) {
			return true;
		}
		else {
			return false;
		}
	}

	public final boolean overlaps(DoubleRect rect)
	{
	if ((overlapsX(rect) && overlapsY(rect))) {
		return true;
	}
	else {
		return false;
	}
	}

	public final boolean isInside(DoubleRect rect) {
		// Inclusive on every side, so a rectangle is inside an identical copy of itself.
		return min.x >= rect.min.x && min.y >= rect.min.y && max.x <= rect.max.x && max.y <= rect.max.y;
	}

	/**
	 * Grows the rectangle only as far as needed to include the point and never shrinks it. A point
	 * already inside changes nothing.
	 */
	public final void expandTo(Point2D point) {

		double x = point.getX();
		double y = point.getY();
	
		if (x > max.x) max.x = x;
		if (x < min.x) min.x = x;
		if (y > max.y) max.y = y;
		if (y < min.y) min.y = y;
	}
	
	private DoubleRect divideBy(Point2D scale) {

		double x = scale.getX();
		double y = scale.getY();

		return new DoubleRect(getMinX() / x, getMinY() / y,
			getWidth() / x, getHeight() / y);
	}
	
	@Override
	public final double getHeight() {
		return max.y-min.y;
	}
	
	public final double area() {
		return getHeight() * getWidth();
	}

	@Override
	public final double getWidth() {
		return max.x - min.x;
	}
	
	@Override
	public final double getX() {
		return min.x;
	}
	
	@Override
	public final double getY() {
		return min.y;
	}
		
	@Override
	public final boolean isEmpty() {

		// Zero width or height also counts as empty, so the collapsed result of a disjoint
		// intersection reports empty.
		if (min.x >= max.x || min.y >= max.y) {
			return true;
		}
		else return false;
	}

	@Override
	public final int outcode(double x, double y) {
		int code = 0;
		if (x < min.x) {
			code = OUT_LEFT;
		}
		else if (x > max.x) {
			code = OUT_RIGHT;
		}
		// The y test is independent of the x test, so a corner point can carry both a horizontal
		// and a vertical flag. Points on the boundary give 0.
		if (y < min.y) {
			code |= OUT_TOP;
		}
		else if (y > max.y) {
			code |= OUT_BOTTOM;
		}
		return code;
	}

	public DoubleRect() {
	}
	
	public DoubleRect(DoubleRect rect) {
		this(rect.min.x, rect.min.y, rect.max.x, rect.max.y);
	}

	public DoubleRect(double minX, double minY, double maxX, double maxY) {
		this.min.x = minX;
		this.min.y = minY;
		this.max.x = maxX;
		this.max.y = maxY;
	}

	/**
	 * Keeps the given point objects rather than copies, so later changes to them move this
	 * rectangle too.
	 */
	public DoubleRect(Point2D.Double min, Point2D.Double max) {
		this.min = min;
		this.max = max;
	}


	/**
	 * setRect method (see Rectangle2D)
	 * 
	 * @param x min x
	 * @param y min y
	 * @param width
	 * @param height
	 */
	@Override
	public final void setRect(double x, double y, double width, double height)
	{
		min.x = x;
		min.y = y;
		// Width and height are turned into a max corner: x 1 with width 3 gives max.x 4.
		max.x = x + width;
		max.y = y + height;
	}
	
	public final void translateX(double dx) {
		min.x += dx;
		max.x += dx;
	}
	
	public final void translateY(double dy) {
		min.y += dy;
		max.y += dy;
	}
	
	/**
	 * Swaps each axis separately, so (5,0,1,2) becomes (1,0,5,2).
	 */
	public final void normalize() {
		
		double z;
		
		if (min.x > max.x) {
			z = min.x;
			min.x = max.x;
			max.x = z;
		}
		if (min.y > max.y) {
			z = min.y;
			min.y = max.y;
			max.y = z;
		}
	}
	
	/**
	 * toString method (see Rectangle2D)
	 * 
	 * @return string with rect coords
	 */
	
	@Override
	public final String toString() {
		return "(" + min.x +
		"," + min.y +
		"," + max.x +
		"," + max.y + ")";
	}

	public static boolean equalsNullable(DoubleRect rect, DoubleRect otherRect) {

		if (otherRect != null) {
			// Uses Rectangle2D equality, which compares position and size. Two nulls count as
			// equal, and exactly one null does not.
			return otherRect.equals(rect);
		}
		else return (rect == null);
	}


	public static DoubleRect copyOf(DoubleRect rect) {
		
		if (rect != null) {
			return new DoubleRect(rect);
		}
		else return null;
	}
}
