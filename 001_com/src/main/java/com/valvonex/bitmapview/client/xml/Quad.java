/*
 * Mutable holder for the four corner points of a quadrilateral.
 */
package com.valvonex.bitmapview.client.xml;

import java.awt.geom.Point2D;

public final class Quad
{
    public Point2D topLeft;
    public Point2D topRight;
    public Point2D bottomLeft;
    public Point2D bottomRight;
} // class Quad
