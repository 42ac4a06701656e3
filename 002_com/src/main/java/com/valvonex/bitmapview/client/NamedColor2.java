/*
 * Pairs a name with an AWT color built from a packed RGB int; copying builds a fresh Color from
 * the other entry's RGB value instead of reusing its object.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;

/**
 * A named color entry.
 */
public class NamedColor2 {
	private String name;
	private Color color;

	public NamedColor2(String name, int rgb) {
		this.name = name;
		this.color = new Color(rgb);
	}

	public NamedColor2(NamedColor2 other) {
        this.name = other.name;
        this.color = new Color(other.color.getRGB());
	}

    public final void copyFrom(NamedColor2 other) {
        this.name = other.name;
        this.color = new Color(other.color.getRGB());
    }

    /**
     * The label comes from getName, so overriding getName changes both.
     */
    public String getLabel() {
		return getName();
	}

    public String getName() {
		return name;
	}

	public final Color getColor() {
		return this.color;
	}

}
