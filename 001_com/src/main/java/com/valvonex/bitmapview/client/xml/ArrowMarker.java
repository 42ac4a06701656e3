/*
 * Mutable holder for a marker's position, rotation and two end points, each with a flip flag.
 */
package com.valvonex.bitmapview.client.xml;

import java.awt.geom.Point2D;

public final class ArrowMarker
{
    public Point2D position;
    public double rotation;

    public boolean startFlipped;
    public boolean endFlipped;

    public Point2D start;
    public Point2D end;
} // class ArrowMarker
