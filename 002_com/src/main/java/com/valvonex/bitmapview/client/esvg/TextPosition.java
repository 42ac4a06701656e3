/*
 * Places a text run and its bounding box, taking the font size and rotation from a FontStyle. The
 * first constructor centers the text on the given point, and the second treats the x and y
 * attributes as its start. Rotated bounds are the axis-aligned box around the rectangle rotated by
 * minus the font rotation.
 */
package com.valvonex.bitmapview.client.esvg;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.xml.sax.Attributes;

public final class TextPosition extends SvgNode {

    public Point2D position;
    public double textLength;
    public double baseLength;
    public Rectangle2D bounds;

    public TextPosition(Point2D position, double textLength, String staticText, FontStyle fs) {
        this.position = position;
        this.textLength = textLength;
        this.addChild(staticText);
        baseLength = textLength;
        // The position is rotated about the origin and then shifted left by half the length, which
        // changes the caller's Point2D in place. Unrotated example: position (100,50), length 10
        // and size 12 give bounds (95,50,10,12) and position (95,50).
        if (fs.rotation != 0) {
            bounds = new Rectangle2D.Double(-textLength/2, 0, textLength, fs.fontSize);
            AffineTransform r = AffineTransform.getRotateInstance(-fs.rotation);
            bounds = r.createTransformedShape(bounds).getBounds2D();
            bounds.setRect(position.getX() + bounds.getMinX(), position.getY() + bounds.getMinY(), bounds.getWidth(), bounds.getHeight());
            r = AffineTransform.getRotateInstance(fs.rotation);
            r.transform(this.position, this.position);
        } else {
            bounds = new Rectangle2D.Double(position.getX() - textLength/2, position.getY(), textLength, fs.fontSize);
        }
        AffineTransform shift = AffineTransform.getTranslateInstance(-textLength/2, 0);
        shift.transform(this.position, this.position);
    }

    public TextPosition(Attributes attributes, FontStyle fs) {
        this.position = new Point2D.Double(SvgNode.getDoubleAttr(attributes, "x"), SvgNode.getDoubleAttr(attributes, "y"));
        this.textLength = SvgNode.getDoubleAttr(attributes, "textLength");
        baseLength = this.textLength;
        bounds = new Rectangle2D.Double(position.getX(), position.getY(), textLength, fs.fontSize);
        if (fs.rotation != 0) {
            AffineTransform r = AffineTransform.getRotateInstance(-fs.rotation);
            bounds = r.createTransformedShape(bounds).getBounds2D();
        }
    }
}
