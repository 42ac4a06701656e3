/*
 * Pairs a display name with an AWT Color; toString gives the name, so lists that render this
 * object show its label.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;

/**
 * Color object with identifier.
 */
public class NamedColor {
    /**
     * Leaves name and color null, so toString returns null until they are set.
     */
    public NamedColor() {
    }

    /**
     * The one-int Color constructor keeps only the low 24 RGB bits, so 0x80FF0000 gives opaque
     * red.
     */
    public NamedColor(String name, int value) {
        this.name = name;
        this.color = new Color(value);
    }

    public NamedColor(NamedColor c) {
        copyFrom(c);
    }

    /**
     * Requires c.color to be non-null; the new Color keeps the two objects from sharing one Color,
     * and drops any alpha.
     */
    public void copyFrom(NamedColor c) {
        name = c.name;
        color = new Color(c.color.getRGB());
    }

    private static int STATE_NONE = 0,
        STATE_ONE = 1, STATE_TWO = 2;

	public String name;
	public Color color;

    /**
     * Return the label.
     */
	@Override
	public String toString() {
		return getLabel();
	}

    /**
     * Return the name.
     */
    public String getLabel() {
        return name;
    }

    /**
     * Return the color.
     */
    public Color getColor2() {
        return color;
    }
}
