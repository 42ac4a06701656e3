/*
 * Draws each polyline it receives twice, first wide in the outer colour and then narrow in the
 * inner colour, and maps image points to integer device points with the given transform.
 */
package com.valvonex.bitmapview.client;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Vector;

final class PolylineDrawer implements PointMapper {
	final Vector points;
	final Graphics2D graphics;

	final Color outerColor;
	final int lineWidth;
	final Color innerColor;
	final AffineTransform transform;

	DrawingContext owner;
	
	PolylineDrawer(DrawingContext owner, Vector points, Graphics2D graphics, Color outerColor, int lineWidth, Color innerColor, AffineTransform transform) {
		this.points = points;
		this.graphics = graphics;

		this.outerColor = outerColor;
		this.lineWidth = lineWidth;
		this.innerColor = innerColor;
		this.transform = transform;
	}

	/**
	 * Records only the first vertex; with lineWidth 2 the outline stroke is 6 pixels and the inner
	 * one 2.
	 */
	public final void addPoint(int[] xPoints, int[] yPoints, int nPoints) {
		this.points.add(new Point(xPoints[0], yPoints[0]));

		this.graphics.setColor(this.outerColor);
		this.graphics.setStroke(new BasicStroke(3 * this.lineWidth));
		this.graphics.drawPolyline(xPoints, yPoints, nPoints);

		this.graphics.setColor(this.innerColor);
		this.graphics.setStroke(new BasicStroke(1 * this.lineWidth));
		this.graphics.drawPolyline(xPoints, yPoints, nPoints);
	}
	
	public final Point mapPoint(Point2D.Double p) {
		Point pos = new Point();
		// Writing into a Point rounds the transformed coordinates to integers.
		this.transform.transform(p, pos);
		return pos;
	}
}
