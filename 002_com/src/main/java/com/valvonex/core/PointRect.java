/*
 * Integer rectangle held as top-left and bottom-right points, with width and height computed as
 * their difference. It can be built from two points or from an AWT Rectangle, moved while keeping
 * its size, normalized so the corners are in order, and tested for containing a point.
 */
package com.valvonex.core;

import java.awt.Point;
import java.awt.Rectangle;

public final class PointRect {
	
	public Point topLeft;
	public Point bottomRight;
	
	public PointRect(Point topLeft, Point bottomRight) {
		// Stores the caller's Point objects themselves, so later changes to them move this
		// rectangle.
		this.topLeft = topLeft;
		this.bottomRight = bottomRight;
	}
	
	public PointRect(Rectangle rect) {
		this.topLeft = new Point(rect.getLocation());
		// A Rectangle at (2,3) with size 4×5 gives the corners (2,3) and (6,8).
		this.bottomRight = new Point(rect.x + rect.width, rect.y + rect.height);
	}
	
	private PointRect(PointRect rect) {
		this.topLeft = new Point(rect.topLeft);
		this.bottomRight = new Point(rect.bottomRight);
	}
	
	public final int width() {
		return bottomRight.x - topLeft.x;
	}
	
	public final int height() {
		return bottomRight.y - topLeft.y;
	}

	public PointRect() {
		this.topLeft = new Point();
		this.bottomRight  = new Point();
	}
	
	public final void normalize() {
		
		int z;
		if (topLeft.x > bottomRight.x) {
			z = topLeft.x;
			topLeft.x = bottomRight.x;
			bottomRight.x = z;
		}
		if (topLeft.y > bottomRight.y) {
			z = topLeft.y;
			topLeft.y = bottomRight.y;
			bottomRight.y = z;
		}
	}
	
	@SuppressWarnings("unused")
	private Point getTopLeft() {
		return topLeft;
	}

	public final boolean contains(Point p) {
		// Inclusive on all sides, so points on the bottom and right edges count as inside.
		if ((topLeft.x <= p.x) && (p.x <= bottomRight.x)
			&& (topLeft.y <= p.y) && (p.y <= bottomRight.y)) {
			return true;
		}
		else return false;
	}

	private void moveTo(Point topLeft) {
		// The bottom-right corner must be set first, because width() and height() read the old
		// top-left. Moving (0,0)-(10,5) to (3,4) gives (13,9).
		bottomRight.x = topLeft.x + width();
		bottomRight.y = topLeft.y + height();
		this.topLeft.x = topLeft.x;
		this.topLeft.y = topLeft.y;
	}
	
	public final void moveTo(int x, int y) {
		moveTo(new Point(x, y));
	}

	@SuppressWarnings("unused")
	private boolean equalsRect(PointRect rect) {
		if (topLeft.x == rect.topLeft.x && topLeft.y == rect.topLeft.y
			&& bottomRight.x == rect.bottomRight.x
			&& bottomRight.y == rect.bottomRight.y) {
				return true;
		}
		else {
			return false;
		}
	}

	@Override
	public final String toString() {
		return topLeft.x+ ";" + topLeft.y + ";" + bottomRight.x + ";" + bottomRight.y;
	}
}
