package com.valvonex.bitmapview.client;

import java.awt.Color;

/**
 * A named color entry: palette and ink book colors, and the base of the image channels.
 */
public class BaseChannel {

  public String name;  // name of the color
  public Color color;  // display color
  public boolean opaque;  // opaque (overprinting) ink
  public int status;  // status bits, bit 0 set when the color is confirmed

  public boolean dirty = false;  // changed since last written

  /**
   * Creates a new entry with the given name, RGB value, opacity and status.
   */
  public BaseChannel (String name, int rgb, boolean opaque, int status) {
    this.name = name;
    this.color = new Color (rgb);
    this.opaque = opaque;
    this.status = status;
  }

  /**
   * Sets name, color, opacity and status to the values from another entry.
   */
  public void copyFrom (BaseChannel c) {
    name = c.name;
    color = new Color (c.color.getRGB ());
    opaque = c.opaque;
    status = c.status;
  }

  /**
   * Returns the name for display.
   */
  public String getDisplayName () {
    return name;
  }

  /**
   * Returns the name shown in lists and menus.
   */
  public String displayName () {
    return getDisplayName ();
  }

  @Override
  public String toString () {
    return displayName ();
  }
}
