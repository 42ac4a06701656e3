/*
 * Reads a pen's color, width and style from XML attributes into public fields; readAttributes
 * boxes the integer color as an Integer.
 */
package com.valvonex.bitmapview.client.esvg;

import org.xml.sax.Attributes;

public final class Pen {

    private int toolId;
    private String name;
    public Integer color;
    public double width;
    public int style;

    final void readAttributes(Attributes attributes) {
        color = new Integer(SvgNode.getIntAttr(attributes, "color"));
        width = SvgNode.getDoubleAttr(attributes, "width");
        style = SvgNode.getIntAttr(attributes, "style");
        SvgNode.getIntAttr(attributes, "tool");
    }

    final void readName(Attributes attributes) {
        attributes.getValue("name");
    }
}
