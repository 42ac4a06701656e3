/*
 * Holder of four private corner points; it declares no methods.
 */
package com.valvonex.bitmapview.client.esvg;

import java.awt.geom.Point2D;

public final class ControlPoints {
    private Point2D topLeft;
    private Point2D topRight;
    private Point2D bottomLeft;
    private Point2D bottomRight;
}
