/*
 * Extracts nick cuts from a path string, one per parsePath call, and returns null at end of input.
 * Characters are skipped until an 'N'. Then the parser reads a position, a rotation and a
 * direction vector, and stores derived points and angles in package fields. It returns a short
 * line segment drawn perpendicular to the vector.
 */
package com.valvonex.bitmapview.client.esvg;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.Reader;

/**
 * Class for parsing esvg path strings.
 * 
 */

public final class PathParser extends PathDataParser {

  private double pathX;
  private double pathY;
  private double pathAngle;

  /**
   * These fields describe only the last nick parsed and are overwritten on each call, so they must
   * be read before calling parsePath again.
   */
  double rotation = 0;
  double arrowAngle = 0;
  Point2D.Double headPoint;
  Point2D.Double tangent;

  public PathParser(Reader reader)
    throws IOException {
    super(reader);
  }

  @Override
  final Shape parsePath()
    throws IOException {
    // Overridden to parse nick cuts

    boolean bailout = false;
    while( !bailout ) {
      switch( current ) {
      case -1:
        bailout = true;
        break;

      case 'N':
        // Nick cut: draw a short line along the normal

        // Start point

        GeneralPath shape = new GeneralPath();
        // Moves past the 'N' before the coordinates are read.
        current = reader.read();
        tangent = readPoint();
        rotation = readNumber();

        // Tangent vector

        Point2D.Double head = readPoint();

        // Normalizes the vector, for example (3,4) has length 5 and becomes (0.6,0.8). A zero
        // vector gives NaN coordinates.
        double len = Math.sqrt( head.x * head.x + head.y * head.y );
        if( len != 1 ) {
          head.setLocation(
            head.x / len, head.y / len );
        } // if

        // Angle of the unit vector with its sign flipped, for example (0,1) gives -π/2.
        arrowAngle = -Math.atan2( head.y, head.x );

        // Offsets run along the perpendicular (-y, x): the head point at 14 units and the segment
        // from 2 to 12 units. For position (10,10) and vector (1,0) this gives head (10,24) and
        // segment (10,12)-(10,22).
        headPoint = new Point2D.Double(
          tangent.x - head.y * 14,
          tangent.y + head.x * 14 );

        Point2D.Double a1 =
          new Point2D.Double(
            tangent.x - head.y * 2,
            tangent.y + head.x * 2 );

        Point2D.Double a2 =
          new Point2D.Double(
            tangent.x - head.y * 12,
            tangent.y + head.x * 12 );

        shape.append( new Line2D.Double( a1, a2 ), false );

        return shape;

      default:
        // Any character other than 'N' is skipped.
        current = reader.read();
        break;
      } // switch
    } // while

    return null;
  }

}
