/*
 * Builds a drawable path from XML attributes. The stroke and fill settings are copied,
 * PathDataParser parses the d attribute into shape, and bounds is then derived from that shape.
 * computeBounds must run after shape is set.
 */
package com.valvonex.bitmapview.client.esvg;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.Attributes;

public class PathElement {

    public double strokeWidth;
    public Shape shape;
    public String lineType;
    public String fillType;
    public Color strokeColor;
    public Color fillColor;
    public Rectangle2D bounds;
    public int bridgeOption;

    public PathElement(Attributes attributes) throws IOException {
        bridgeOption = SvgNode.getIntAttr(attributes, "bridgeopt");
        lineType = attributes.getValue("linetype");
        fillType = attributes.getValue("filltype");
        fillColor = SvgNode.getColorAttr(attributes, "fill");
        strokeColor = SvgNode.getColorAttr(attributes, "stroke");
        strokeWidth = SvgNode.getDoubleAttr(attributes, "stroke-width");
        // The d attribute must be present, since its value feeds the StringReader directly.
        String data = attributes.getValue("d");
        PathDataParser parser = new PathDataParser(new StringReader(data));
        shape = parser.parsePath();
        computeBounds();
    }

    public PathElement() {
    }

    // Gives degenerate (zero width or zero height) bounds a minimal extent
    protected final void computeBounds() {
        // A horizontal line from (0,5) to (10,5) gets a height of 0.1, while a single point, zero
        // in both directions, keeps empty bounds.
        bounds = shape.getBounds2D();
        if (bounds.getWidth() == 0.0) {
            if (bounds.getHeight() == 0.0) {
                return;
            }
            bounds.add(bounds.getMinX() + 0.1, bounds.getMinY());
        }
        if (bounds.getHeight() == 0.0) {
            bounds.add(bounds.getMinX(), bounds.getMinY() + 0.1);
        }
    }
}
