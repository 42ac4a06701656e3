/*
 * Holder of a start point and an end point; it declares no methods.
 */
package com.valvonex.bitmapview.client.esvg;

import java.awt.geom.Point2D;

public final class PointPair 
{
  private Point2D start;
  private Point2D end;
  
}
