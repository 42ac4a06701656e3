package com.valvonex.bitmapview.client.xml;

import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * 
 * Base class of a node with a parent and a list of children.
 * 
 */
public abstract class Node2 {
	public Vector children = new Vector();

	/**
	 * Unlike Element2.addChild, consecutive Strings are kept as separate children.
	 */
	final void addChild(Object child) {
		children.add(child);
	}
	Node2 parent;

	// Missing attributes yield 0; invalid values are not checked.

	static double getDoubleAttribute(Attributes atts, String aname) {
		final String v;
		if ((v = atts.getValue(aname))==null) return 0.0;
		return Double.parseDouble(v);
	}

	static int getIntAttribute(Attributes atts, String aname) {
		final String v;
		if ((v = atts.getValue(aname))==null) return 0;
		return Integer.parseInt(v);
	}
}
