/*
 * Pen settings for one style type, kept in SvgDocument.styles. Name and Style tags with the same
 * type fill the same instance, and color holds an id into SvgDocument.colors.
 */
package com.valvonex.bitmapview.client.xml;

import org.xml.sax.Attributes;

public final class StyleDef
{
    String name;
    public Integer color;
    public double width;
    public int style;
    public int tool;


    final void readPen(Attributes atts)
    {
        color = new Integer(Element2.getIntAttribute(atts, "color"));
        width = Element2.getDoubleAttribute(atts, "width");
        style = Element2.getIntAttribute(atts, "style");
        Element2.getIntAttribute(atts, "tool");
    }

    final void readName(Attributes atts)
    {
        atts.getValue("name");
    }

}
