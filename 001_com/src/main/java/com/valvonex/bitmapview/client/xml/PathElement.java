/*
 * Holds one styled path: stroke and fill settings from attributes, the d string parsed into a
 * Shape, and its bounds. Subclasses such as ArrowLabel use the no-argument constructor, set the
 * fields themselves and then call computeBounds.
 */
package com.valvonex.bitmapview.client.xml;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.Attributes;

public class PathElement
{
    public int bridgeOpt;
    public String lineType;
    public String fillType;
    public Color fillColor;
    public Color strokeColor;
    public double strokeWidth;
    public Shape shape;
    public Rectangle2D bounds;

    public PathElement(Attributes atts) throws IOException {

        bridgeOpt = Element2.getIntAttribute(atts, "bridgeopt");
        lineType = atts.getValue("linetype");
        fillType = atts.getValue("filltype");
        fillColor = Element2.getColorAttribute(atts, "fill");
        strokeColor = Element2.getColorAttribute(atts, "stroke");
        strokeWidth = Element2.getDoubleAttribute(atts, "stroke-width");
        String path = atts.getValue("d");
        PathParser pp = new PathParser(new StringReader(path));
        shape = pp.parsePath();
        computeBounds();
    } // ctor(Attributes)

    public PathElement() throws IOException {}

    protected final void computeBounds() {

        bounds = shape.getBounds2D();
        // A vertical line from (5,0) to (5,10) has width 0 and height 10, so its box is widened to
        // 0.1. Only a zero-by-zero box keeps width 0, and that makes SvgHandler skip such a Path
        // tag.
        if (bounds.getWidth() == 0.0) {
            if (bounds.getHeight() == 0.0) return;
            bounds.add(bounds.getMinX() + .1, bounds.getMinY());
        }
        if (bounds.getHeight() == 0.0)
            bounds.add(bounds.getMinX(), bounds.getMinY() + .1);
    } // computeBounds
} // class PathElement
