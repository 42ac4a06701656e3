package com.valvonex.bitmapview.client.xml;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.xml.sax.Attributes;

/**
 * A text run (a single line of text) with its origin, length and bounding
 * box, computed from the font size and rotation of its text style.
 */
public final class TextRun extends Element2 {
	public Point2D origin;
	public double length;
	public double baseLength;
	public Rectangle2D bounds;

	public TextRun(Attributes atts, TextStyle style) {
		origin = new Point2D.Double(Element2.getDoubleAttribute(atts, "x"), Element2
				.getDoubleAttribute(atts, "y"));
		length = Element2.getDoubleAttribute(atts, "textLength");
		// baseLength keeps the length given at construction.
		baseLength = length;
		bounds = new Rectangle2D.Double(origin.getX(), origin.getY(), length,
				style.fontSize);
		
		if (style.rotation != 0.0)
		{
			AffineTransform tx = AffineTransform.getRotateInstance(-style.rotation);
			bounds = tx.createTransformedShape(bounds).getBounds2D();
		}
	}

	// The given origin is the horizontal centre of the run; it is moved to
	// the start of the run.
	public TextRun(Point2D origin, double length, String string, TextStyle style) {
		this.origin = origin;
		this.length = length;
		addChild(string);
		baseLength = length;
		// The box is built centred on x=0, rotated, then shifted onto the origin.
		if (style.rotation != 0.0) {
			bounds = new Rectangle2D.Double(-length / 2, 0.0, length,
					style.fontSize);
			AffineTransform tx = AffineTransform
					.getRotateInstance(-style.rotation);
			bounds = tx.createTransformedShape(bounds).getBounds2D();
			bounds.setRect(origin.getX() + bounds.getMinX(), origin.getY()
					+ bounds.getMinY(), bounds.getWidth(), bounds
					.getHeight());

			// The passed-in origin object is modified in place, first rotated by +rotation about
			// (0,0) and then shifted.
			tx = AffineTransform.getRotateInstance(style.rotation);
			tx.transform(this.origin, this.origin);

		} else
			bounds = new Rectangle2D.Double(origin.getX() - length / 2, origin
					.getY(), length, style.fontSize);
		// Without rotation, origin (100,50) and length 40 give origin (80,50) and bounds from x=80
		// to x=120.
		AffineTransform tx = AffineTransform.getTranslateInstance(-length / 2,
				0.0);
		tx.transform(this.origin, this.origin);
	}
}
