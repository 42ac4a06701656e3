package com.valvonex.bitmapview.client;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.Vector;

final class PointCollector implements PointMapper {
  final Vector points;
  final ChannelModel.PageLayoutSource layout;
  ChannelModel channelModel;

  PointCollector(ChannelModel channelModel, Vector points, ChannelModel.PageLayoutSource layout) {
    this.points = points;
    this.layout = layout;
  }

  /**
   * Collects the first submitted point.
   */
  public final void addPoint(int x[], int y[], int ncoord) {
    // Keeps only the first coordinate pair and ignores ncoord. The arrays need at least one
    // element.
    points.add(new Point(x[0], y[0]));
  }

  /**
   * Transforms a point into a drawing coordinate using the page layout.
   */
  public final Point mapPoint(Point2D.Double point) {
    // Delegates to the page layout unchanged.
    return layout.mapPoint(point);
  }

}
