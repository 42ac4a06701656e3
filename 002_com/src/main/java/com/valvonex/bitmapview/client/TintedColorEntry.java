/*
 * Adds a visibility flag to a NamedColor entry so that it satisfies Styled; the flag starts true,
 * and setVisible and isVisible only write and read it. getColor is redirected to the base class's
 * getColor2, and getLabel defers to the base.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;

import com.valvonex.bitmapview.client.esvg.Styled;

/**
 * A named color entry that can be set to visible or invisible.
 */
public final class TintedColorEntry extends NamedColor implements Styled {
	private boolean enabled = true;

	private TintedColorEntry(String s, int i) {
		super(s, i);
		this.enabled = true;
	}

	public TintedColorEntry(NamedColor namedColor) {
		super(namedColor);
		this.enabled = true;
	}

	@Override
	public final void setVisible(boolean parm) {
		this.enabled = parm;
	}

	@Override
	public final boolean isVisible() {
		return this.enabled;
	}

	@Override
	public final String getLabel() {
		return super.getLabel();
	}

	@Override
	public final Color getColor() {
		return getColor2();
	}
}
