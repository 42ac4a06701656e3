/*
 * Plain holder for a color together with its name, an enabled flag, a level and a locked flag, all
 * public. The constructors each set a subset of these fields, and toString, getName2 and getLabel
 * all return name.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;

public class NamedColor
{
	public String name;
	public Color  color;
	public boolean enabled;
	public int level;

	public boolean locked = false;

	public NamedColor()
	{
	}

	public NamedColor(String name, int rgb)
	{
		this.name  = name;
		this.color = new Color(rgb);
	}

	public NamedColor(NamedColor other)
	{
		copyFrom(other);
	}

	public NamedColor(String name, int rgb, boolean enabled, int level)
	{
		this.name    = name;
		this.color   = new Color(rgb);
		this.enabled = enabled;
		this.level   = level;
	}

	/**
	 * Copies every field but locked, building a new Color from the RGB value, which drops any
	 * alpha.
	 */
	public final void copyFrom(NamedColor other)
	{
		this.name    = other.name;
		this.color   = new Color(other.color.getRGB());
		this.enabled = other.enabled;
		this.level   = other.level;
	}

	public String toString() { return getName2(); }

	public String getName2() { return name; }

	public String getLabel() { return name; }

	public Color getColor2() { return color; }
}
