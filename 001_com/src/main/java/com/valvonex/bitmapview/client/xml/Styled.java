/*
 * Contract for named, colourable items whose visibility can be switched, such as ShapeClass.
 */
package com.valvonex.bitmapview.client.xml;

import java.awt.Color;

public interface Styled
{
    public void setVisible(boolean b);
    public boolean isVisible();
    public String getName();
    public Color getColor();
} // interface Styled
