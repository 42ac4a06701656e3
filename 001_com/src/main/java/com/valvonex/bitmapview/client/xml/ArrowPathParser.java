/*
 * Scans an arrow path string for N commands and turns each into one short line segment, skipping
 * every other character. Each N carries an anchor point, a number and a direction vector. The
 * vector is scaled to unit length, and the segment runs perpendicular to it from 2 to 12 units off
 * the anchor, with the tip placed at 14. parsePath returns one segment per call and null at end of
 * input. It leaves the anchor, number, angle and tip in fields for ArrowLabel to read.
 */
package com.valvonex.bitmapview.client.xml;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.Reader;

public final class ArrowPathParser extends PathParser
{
    private double lastX;
    private double lastY;
    private double lastAngle;
    double startX = 0.0;
    double headAngle = 0.0;

    Point2D.Double endPoint;
    Point2D.Double currentPoint;

    public ArrowPathParser(Reader r) throws IOException {
        super(r);
    }



    final Shape parsePath() throws IOException
    {
        while (true) {
            switch (current) {
            case -1:
                return null;

            case 'N':
                GeneralPath path = new GeneralPath();
                // Step past the N so that readPoint starts at its arguments.
                current = reader.read();      // skip N
                currentPoint = (Point2D.Double) readPoint();
                startX = (double) readNumber();
                Point2D.Double headNormal = (Point2D.Double) readPoint();
                // Normalize the direction vector to unit length.
                double length = Math.sqrt(headNormal.x * headNormal.x +
                                          headNormal.y * headNormal.y);
                if (length != 1.0)
                    headNormal.setLocation(headNormal.x / length, headNormal.y / length);
                headAngle = -Math.atan2(headNormal.y, headNormal.x);

                // Example: anchor (10,10) and vector (3,4), scaled to (0.6,0.8), give tip
                // (-1.2,18.4), near (8.4,11.2) and far (0.4,17.2).
                endPoint =
                    new Point2D.Double(currentPoint.x - 14.0 * headNormal.y,
                                       currentPoint.y + 14.0 * headNormal.x);
                Point2D.Double near =
                    new Point2D.Double(currentPoint.x - 2.0 * headNormal.y,
                                       currentPoint.y + 2.0 * headNormal.x);
                Point2D.Double far =
                    new Point2D.Double(currentPoint.x - 12.0 * headNormal.y,
                                       currentPoint.y + 12.0 * headNormal.x);
                path.append(new Line2D.Double(near, far), false);

                return path;

            default:
                current = reader.read();
                break;
            } // switch (current)
        } // while (true)
    } // parsePath


} // class ArrowPathParser
