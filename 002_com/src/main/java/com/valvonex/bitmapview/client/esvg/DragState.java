/*
 * Holder of three points, a scale and two flags; it declares no methods.
 */
package com.valvonex.bitmapview.client.esvg;

import java.awt.geom.Point2D;

public final class DragState {
    private Point2D origin;
    private Point2D start;
    private Point2D end;
    private double scale;
    private boolean visible;
    private boolean closed;
}
