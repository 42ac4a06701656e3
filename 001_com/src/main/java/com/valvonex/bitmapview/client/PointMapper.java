package com.valvonex.bitmapview.client;

import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * Callback that collects generated points and maps page-level
 * coordinates onto drawing coordinates.
 */
interface PointMapper {
  /**
   * Map a point in page coordinates onto drawing coordinates.
   */
  public Point mapPoint(Point2D.Double point);
  /**
   * Receives parallel x and y coordinate arrays together with a count.
   */
  public void addPoint(int tempX[], int tempY[], int ncoord);
}
