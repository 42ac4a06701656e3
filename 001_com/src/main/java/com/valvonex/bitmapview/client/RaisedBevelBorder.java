package com.valvonex.bitmapview.client;

/**
 *  <CODE>RaisedBevelBorder</CODE> implements a raised bevel border:
 *  white on the top and left edges, the control dark shadow
 *  on the bottom and right edges.
 */
public final class RaisedBevelBorder extends javax.swing.border.AbstractBorder
{
  
  /**
   * the insets of the border
   */
  protected java.awt.Insets insets = new java.awt.Insets(1, 1, 1, 1);

  
  /**
   * Creates a raised bevel border.
   *
   */
  public RaisedBevelBorder()
  {
  }
  
  /**
   * Paints the border for the specified component
   * with the specified position and size.
   * @param c the component for which this border is being painted
   * @param g the paint graphics
   * @param x an integer specifying the horizontal position
   * @param y an integer specifying the vertical position
   * @param w an integer specifying the width of the rectangle
   * @param h an integer specifying the height of the rectangle
   */
  @Override
  public final void paintBorder(java.awt.Component c, java.awt.Graphics g, int x, int y, int w, int h)
  {
    javax.swing.plaf.ColorUIResource controlDarkShadow = com.valvonex.bitmapview.client.EskoLookAndFeel.getControlDarkShadow();
    javax.swing.plaf.ColorUIResource shadow2 =  com.valvonex.bitmapview.client.EskoLookAndFeel.getWhite();
    // The caller's colour is restored afterwards so later painting is unaffected.
    java.awt.Color oldColor = g.getColor();

    // The white top and left lines stop short of the far corners, so the dark lines own the
    // bottom-left and top-right pixels.
    g.setColor(shadow2);
    g.drawLine(x, y, x+w-2, y);
    g.drawLine(x, y, x, y+h-2);

    g.setColor(controlDarkShadow);
    g.drawLine(x + w - 1, y, x+w-1, y+h-1);
    g.drawLine(x+1, y+h-1, x+w-1, y+h-1);
    
    
    g.setColor(oldColor);
  }
  
  /**
   * Returns the insets of the border.
   * @param c the component for which this border insets value applies
   */
  @Override
  public final java.awt.Insets getBorderInsets(java.awt.Component c)
  {
    // Returns this instance's own object. Changing it changes the border for every component using
    // this instance.
    return insets;
  }
}
