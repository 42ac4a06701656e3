/*
 * Holds the font, fill and rotation shared by a group of text runs, built either from XML
 * attributes or from explicit values.
 */
package com.valvonex.bitmapview.client.xml;

import java.awt.Color;

import org.xml.sax.Attributes;

/**
 * Style of a text element: font, fill and rotation. Its children are the
 * text runs drawn with this style.
 */
public final class TextStyle extends Element2 {
	public int index = 0;
	public String fontFamily, serifType, fillType;
	public int fontStyle;
	public double fontSize;
	public Color fillColor;
	public double rotation;

	public TextStyle(Attributes atts) {
		fontFamily = atts.getValue("font-family");
		serifType = atts.getValue("seriftype");
		// fontStyle is a bit set: bold sets 1 and italic adds 2, so a bold italic style gives 3.
		fontStyle = "bold".equals(atts.getValue("font-weight")) ? 1 : 0;
		if ("italic".equals(atts.getValue("font-style")))
			fontStyle |= 2;
		fontSize = Element2.getDoubleAttribute(atts, "font-size");
		fillType = atts.getValue("filltype");
		// A fill that is NONE, missing or shorter than seven characters leaves fillColor null.
		fillColor = Element2.getColorAttribute(atts, "fill");
		// The rotate attribute is given in degrees and stored in radians; the second constructor
		// stores its rotation argument unchanged.
		rotation = Math.toRadians(Element2
				.getDoubleAttribute(atts, "rotate"));
	}

	public TextStyle(String fontFamily, String serifType, int fontStyle,
			double fontSize, String fillType, Color fillColor,
			double rotation, int index) {
		this.fontFamily = fontFamily;
		this.serifType = serifType;
		this.fontStyle = fontStyle;
		this.fontSize = fontSize;
		this.fillType = fillType;
		this.fillColor = fillColor;
		this.rotation = rotation;
		this.index = index;
	}

}
