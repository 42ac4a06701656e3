/*
 * Draws a one-pixel gray line along the bottom row of a component and reserves one pixel above and
 * below the content.
 */
package com.valvonex.bitmapview.client;

public final class GrayBottomLineBorder extends javax.swing.border.AbstractBorder implements javax.swing.plaf.UIResource
{

  protected static java.awt.Insets insets = new java.awt.Insets(1, 0, 1, 0);
  private static java.awt.Color lineColor = new java.awt.Color(153, 153, 153);

  /**
   * Create a GrayBottomLineBorder
   */
  public GrayBottomLineBorder()
  {
  }

  @Override
  public final void paintBorder(java.awt.Component c, java.awt.Graphics g, int x, int y, int w, int h)
  {
    g.setColor(lineColor);
    // b is the last pixel row of the painted area: for y 0 and h 20 it is 19.
    int b = y + h - 1;
    g.drawLine(x, b, x + w, b);
  }

  @Override
  public final java.awt.Insets getBorderInsets(java.awt.Component c)
  {
    return insets;
  }

  @Override
  public final java.awt.Insets getBorderInsets(java.awt.Component c, java.awt.Insets ins)
  {
    // Fills the caller's Insets instead of allocating a new one, as Swing expects from this
    // overload.
    ins.left = insets.left;
    ins.top = insets.top;
    ins.bottom = insets.bottom;
    ins.right = insets.right;
    return ins;
  }
}
