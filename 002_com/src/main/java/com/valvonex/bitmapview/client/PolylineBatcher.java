package com.valvonex.bitmapview.client;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.Vector;

/**
 * Passes polylines to a sink in batches.  This does not do any painting
 * but uses the sink for projection and as a destination for the points
 * of each polyline.
 * 
 */
final class PolylineBatcher
{
	/**
	 * Points making up the entire list to be retrieved in batches
	 * separated by nulls for breaks.
	 */
	private Vector points;

	/**
	 * Buffer for the points of the current batch.
	 *
	 * @invariant buffer != null
	 */
	private Vector buffer = new Vector();

	/**
	 * Destination for the points in buffer for each batch and where
	 * projected points are obtained from.
	 */
	private PolylineSink sink;

	/**
	 * Set up with the given points and sink.  The points are not
	 * projected until they are emitted.
	 *
	 * @param v all of the points in the list of lines, including
	 *   null to indicate gaps in the lines in user coordinate space.
	 * @param sink sink to be used for projection and collecting the polylines.
	 */
	PolylineBatcher(Vector v, PolylineSink sink)
	{
		points = v;
		this.sink = sink;
	}

	/**
	 * Scan through points and emit one polyline for each run of
	 * points between gaps.
	 */
	final void emitAll()
	{
		int index = 0;
		// Each null ends a polyline; leading, trailing or repeated nulls produce nothing because
		// empty buffers are skipped. Example: a, b, null, c, null, null gives two polylines of 2
		// and 1 points.
		while(index < points.size())
		{
			Object o = points.get(index++);
			if (o != null) buffer.add(o); else flushBuffer();
		}
		// Flushes the last run, which has no trailing null.
		flushBuffer();
	}

	/**
	 * Flush the batch of points in the buffer to the output by projecting
	 * them and then sending them to drawPolyline().  If nothing is in the
	 * buffer do nothing.
	 */
	private void flushBuffer()
	{
		if (buffer.size() > 0)
		{
			int[] xs = new int[buffer.size()];
			int[] ys = new int[xs.length];
			for(int i = 0; i < xs.length; i++) {
				// Non-null entries must be Point2D.Double, or a ClassCastException is thrown.
				Point2D.Double point =
					(Point2D.Double) buffer.get(i);
				Point p = sink.projectPoint(point);
				xs[i] = p.x;
				ys[i] = p.y;

			}
			sink.drawPolyline(xs, ys, xs.length);
			// Emptied so the next run starts fresh.
			buffer.removeAllElements();
		}
	}
}
