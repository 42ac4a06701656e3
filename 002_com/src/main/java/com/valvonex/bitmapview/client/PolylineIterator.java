package com.valvonex.bitmapview.client;

import com.valvonex.core.DoubleRect;
import java.awt.geom.Point2D;
import java.util.Vector;

/**
 * Utility class to help turn an array of polyline points which contains
 * breaks into distinct straight line segments.
 * 
 */
final class PolylineIterator
{
    /**
     * Points being considered.
     *
     * @invariant points != null
     */
    private Vector points;

    /**
     * Next point to return in points array.
     *
     * @invariant index >= 0
     */
    private int index = 0;

    /**
     * Previous point if known and not a gap else null.
     */
    private Point2D.Double previous = null;

    /**
     * Prepare to supply segments to complete the given points list.
     *
     * @param v the list of vertices including gaps.  May not be null.
     */
    PolylineIterator(Vector v)
    {
        points = v;
        // The first entry starts the first segment; if it is null, previous stays null.
        if (points.size() > 0)
            previous = (Point2D.Double) points.get(index++);
    }

    /**
     * Check if another segment is available.
     *
     * @return true if there is another segment available else false.
     */
    final boolean hasNext()
    {
        // True only means entries remain; next() can still return null when a gap is not followed
        // by two points.
        if (index < points.size())
            return true;
        else
            return false;
    }

    /**
     * Advance to the next segment and return it.
     *
     * @return the next segment, or null if the points run out.
     *
     * @requires hasNext()
     */
    final DoubleRect next()
    {
        DoubleRect out;
        Point2D.Double current =
            (Point2D.Double) points.get(index++);
        // Example: a, b, null, c, d yields (a, b) then (c, d); a, b, null, c yields (a, b) then
        // null.
        while (current == null)
        {
            // Skip the gap; the first point after it starts the next segment.
            while (index < points.size())
            {
                Point2D.Double start = (Point2D.Double) points.get(index++);
                if (start != null)
                {
                    previous = start;
                    break;
                }
            }
            if (previous == null || index >= points.size()) return null;
            current = (Point2D.Double) points.get(index++);
        }

        out = new DoubleRect(previous, current);
        // Segments of one run share their endpoints.
        previous = current;

        return out;
    }
}
