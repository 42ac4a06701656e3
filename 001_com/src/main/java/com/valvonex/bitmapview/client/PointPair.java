/*
 * Two mutable double-precision points, start and end, both initialized at the origin.
 */
package com.valvonex.bitmapview.client;

import java.awt.geom.Point2D;

public final class PointPair {
   Point2D.Double start = new Point2D.Double(0.0D, 0.0D);
   Point2D.Double end = new Point2D.Double(0.0D, 0.0D);
}
