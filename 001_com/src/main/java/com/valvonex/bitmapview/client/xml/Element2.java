package com.valvonex.bitmapview.client.xml;

import java.awt.Color;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * 
 * Base class of an element with a parent and a list of children. A child is
 * either a nested element or text; consecutive text is accumulated in one
 * String.
 * 
 */
public abstract class Element2 {
	Element2 parent;
	@SuppressWarnings("rawtypes")
	public Vector children = new Vector();

	/**
	 * Text delivered in several pieces ends up as one String child; an element child between two
	 * texts keeps them separate.
	 */
	@SuppressWarnings("unchecked")
	final void addChild(Object xchild) {
		// A String following another String is appended to it instead of
		// being added as a new child.
		if (xchild instanceof String && children.size() > 0
				&& children.lastElement() instanceof String) {
			String value = (String) children.lastElement();
			value += (String)xchild;
			children.setElementAt(value, children.size() - 1);
		} else
			children.add(xchild);
	}

	// Missing attributes yield a default value; invalid values are not
	// checked.

	static double getDoubleAttribute(Attributes atts, String aname) {
		final String v;
		if ((v = atts.getValue(aname)) == null)
			return 0.0;
		return Double.parseDouble(v);
	}

	static int getIntAttribute(Attributes atts, String aname) {
		final String v;
		if ((v = atts.getValue(aname)) == null)
			return 0;
		return Integer.parseInt(v);
	}

	// Parses a "#rrggbb" value; "NONE", missing or short values give null.
	static Color getColorAttribute(Attributes atts, String aname) {
		final String v;
		if ((v = atts.getValue(aname)) == null)
			return null;
		if (v.equals("NONE"))
			return null;
		// Only the first seven characters are read and the first one is skipped unchecked, so
		// trailing characters are ignored; non-hex digits throw NumberFormatException.
		if (v.length() < 7)
			return null;
		// For "#ff8000" this gives r=255, g=128, b=0.
		int r = Integer.parseInt(v.substring(1, 3), 16);
		int g = Integer.parseInt(v.substring(3, 5), 16);
		int b = Integer.parseInt(v.substring(5, 7), 16);
		return new Color(r, g, b);
	}
}
