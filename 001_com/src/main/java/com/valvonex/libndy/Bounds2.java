/*
 * Holds an axis-aligned box as two mutable corner points, with width and height taken as right
 * minus left and bottom minus top. Callers build it from two corners, from a Rectangle or empty at
 * the origin, then can reorder the corners with normalize, test points with contains and shift it
 * with moveTo.
 */
package com.valvonex.libndy;

import java.awt.Point;
import java.awt.Rectangle;

public final class Bounds2 {
    public Point topLeft;
    public Point bottomRight;

    private Bounds2(final Bounds2 src) {
        topLeft = new Point(src.topLeft);
        bottomRight = new Point(src.bottomRight);
    }

    /**
     * Negative when the corners are out of order; call normalize first to get a non-negative size.
     */
    public final int getWidth() {
        return bottomRight.x - topLeft.x;
    }

    public final int getHeight() {
        return bottomRight.y - topLeft.y;
    }

    /**
     * Stores the given Point objects themselves, so later changes to those points move this box,
     * and changes to the box move them.
     */
    public Bounds2(Point topLeft, Point bottomRight) {
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
    }

    public Bounds2(Rectangle r) {
        topLeft = new Point(r.getLocation());
        // Right and bottom sit at x+width and y+height, so a 10x5 rectangle at (2,3) gives corners
        // (2,3) and (12,8).
        bottomRight = new Point(r.x + r.width, r.y + r.height);
    }

    public Bounds2() {
        topLeft = new Point();
        bottomRight = new Point();
    }

    /**
     * Each axis is swapped on its own, so corners (5,1) and (2,4) become (2,1) and (5,4).
     */
    public final void normalize() {
        if (topLeft.x > bottomRight.x) {
            final int temp = topLeft.x;
            topLeft.x = bottomRight.x;
            bottomRight.x = temp;
        }
        if (topLeft.y > bottomRight.y) {
            final int temp = topLeft.y;
            topLeft.y = bottomRight.y;
            bottomRight.y = temp;
        }
    }

    private Point getTopLeft() {
        return topLeft;
    }

    /**
     * All four edges are inclusive, so a point exactly on bottomRight counts as inside.
     */
    public final boolean contains(Point p) {
        if (topLeft.x <= p.x && p.x <= bottomRight.x && topLeft.y <= p.y && p.y <= bottomRight.y)
            return true;
        return false;
    }

    private void moveToPoint(final Point p) {
        // Width and height are read before topLeft changes; setting topLeft first would compute
        // the size from the new corner and distort the box.
        bottomRight.x = p.x + this.getWidth();
        bottomRight.y = p.y + this.getHeight();
        topLeft.x = p.x;
        topLeft.y = p.y;
    }

    public final void moveTo(final int x, final int y) {
        moveToPoint(new Point(x, y));
    }

    private boolean equalsBounds(final Bounds2 other) {
        if (topLeft.x == other.topLeft.x &&
                topLeft.y == other.topLeft.y &&
                bottomRight.x == other.bottomRight.x &&
                bottomRight.y == other.bottomRight.y)
            return true;
        return false;
    }

    @Override
    public final String toString() {
        return "" + topLeft.x + ";" + topLeft.y + ";" + bottomRight.x + ";" + bottomRight.y;
    }
}
