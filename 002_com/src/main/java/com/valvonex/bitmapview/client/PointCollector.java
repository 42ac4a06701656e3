/*
 * Polyline sink that adds the first vertex of each polyline it receives to a vector supplied by
 * the caller. It maps model points to screen points through the given outline style.
 */
package com.valvonex.bitmapview.client;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.Vector;

final class PointCollector implements PolylineSink {
  private Vector points;
  private OutlineStyle state;
  private BitmapCanvas view;

  PointCollector(final BitmapCanvas view,
	              final Vector tempPoints,
	              final OutlineStyle vs) {
    points = tempPoints;
    state = vs;
  }

  @Override
  public final void drawPolyline(final int[] xPoints,
                                 final int[] yPoints,
                                 final int nPoints) {
    // Only index 0 is read, so nPoints does not change the result and each array needs at least
    // one element.
    points.add(new Point(xPoints[0], yPoints[0]));
  }

  @Override
  public final Point projectPoint(final Point2D.Double point) {
    return state.toScreenPoint(point);
  }
}
