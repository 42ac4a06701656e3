/*
 * Holds the font and fill settings for text, either passed in directly or read from SVG-style XML
 * attributes. The attribute constructor folds weight and style into one bit mask and converts
 * rotation from degrees to radians, while the explicit constructor stores every value as given,
 * including rotation.
 */
package com.valvonex.bitmapview.client.esvg;

import java.awt.Color;

import org.xml.sax.Attributes;

public final class FontStyle extends SvgNode {

    public String fontFamily;
    public String serifType;
    public int fontStyle;
    public double fontSize;
    public String fillType;
    public Color fillColor;
    public double rotation;
    public int style = 0;
    public FontStyle(String sub, String serifType, int fontStyle, double fontSize, String fillType, Color fillColor, double rotation, int style) {
        this.fontFamily = sub;
        this.serifType = serifType;
        this.fontStyle = fontStyle;
        this.fontSize = fontSize;
        this.fillType = fillType;
        this.fillColor = fillColor;
        this.rotation = rotation;
        this.style = style;
    }

    public FontStyle(Attributes attributes) {
        this.fontFamily = attributes.getValue("font-family");
        this.serifType = attributes.getValue("seriftype");
        String weight = attributes.getValue("font-weight");
        // Bit 1 marks bold and bit 2 italic, so bold plus italic gives 3; any weight other than
        // exactly "bold" leaves bit 1 clear.
        this.fontStyle = ("bold".equals(weight)) ? 1 : 0;
        weight = attributes.getValue("font-style");
        if ("italic".equals(weight)) {
            this.fontStyle |= 2;
        }
        this.fontSize = getDoubleAttr(attributes, "font-size");
        this.fillType = attributes.getValue("filltype");
        this.fillColor = getColorAttr(attributes, "fill");
        this.rotation = Math.toRadians(getDoubleAttr(attributes, "rotate"));
    }
}
