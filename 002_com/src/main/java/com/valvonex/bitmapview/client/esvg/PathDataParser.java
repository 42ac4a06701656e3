/*
 * Turns SVG-style path data from a Reader into a java.awt GeneralPath. The field current holds one
 * character of lookahead that readNumber, readPoint and parsePath all advance, so a command letter
 * is consumed before its numbers are read. parsePath handles only the absolute commands M, L, A
 * and C, and skips any other character, including lowercase commands and Z. A subpath is closed
 * only when it ends at its own start point after at least one segment was appended.
 */
package com.valvonex.bitmapview.client.esvg;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.Reader;

public class PathDataParser {

    protected int current;
    protected Reader reader;

    public PathDataParser(Reader r) throws IOException {
        this.reader = r;
        // Primes the lookahead; an empty reader gives -1, which parsePath treats as end of input.
        this.current = r.read();
    }

    // Reads the next whitespace-separated number; 0 at end of input or on a parse error
    final double readNumber() throws IOException {
        while (true) {
            if (current == -1) {
                return 0.0;
            }
            if (current > ' ') {
                break;
            }
            current = this.reader.read();
        }

        StringBuffer numberBuffer = new StringBuffer();

        // A token runs to the next whitespace or control character, so "10,20" is one token that
        // fails to parse and yields 0.
        while (current > ' ') {
            numberBuffer.append((char) current);
            current = this.reader.read();
        }

        try {
            return Double.parseDouble(numberBuffer.toString());
        } catch (Throwable e) {
            return 0.0;
        }
    }

    final Point2D.Double readPoint() throws IOException {
        double x = this.readNumber();
        double y = this.readNumber();
        return new Point2D.Double(x, y);
    }

    Shape parsePath() throws IOException {
        GeneralPath shape = new GeneralPath();
        // False until the current subpath has a segment; it is passed as append's connect flag, so
        // the first segment after M starts with a move to its start point.
        boolean appended = false;
        Point2D.Double pathStart = null, 
                       pathEnd = null;
        while (true) {
            switch (current) {
                case -1:
                    // End of input closes the last subpath under the same rule as a new M.
                    if (pathEnd != null && pathEnd.equals(pathStart) && appended) {
                        shape.closePath();
                    }
                    return shape;
                case 'M':
                    if (pathEnd != null && pathEnd.equals(pathStart) && appended) {
                        shape.closePath();
                    }
                    current = this.reader.read();
                    // Every drawing command starts from pathEnd, so path data must open with M;
                    // before that, pathEnd is null.
                    pathStart = pathEnd = readPoint();
                    appended = false;
                    break;
                case 'L':
                    current = this.reader.read();
                    Point2D.Double ptB = readPoint();
                    Line2D.Double line = new Line2D.Double(pathEnd, ptB);
                    pathEnd = ptB;
                    shape.append(line, appended);
                    appended = true;
                    break;
                case 'A':
                    // A rx ry, x-axis rotation (deg), large arc flag, sweep flag, end x, end y
                    current = this.reader.read();
                    Point2D.Double radiiPt   = readPoint();
                    double xAxisRot          = readNumber();
                    boolean largeArcFlag     = (readNumber() != 0);
                    boolean sweepFlag        = (readNumber() != 0);
                    Point2D.Double endPt     = readPoint();

                    double dx2 = (pathEnd.getX() - endPt.x) / 2.0,
                            dy2 = (pathEnd.getY() - endPt.y) / 2.0;

                    // Identical endpoints draw nothing; continue re-enters the switch with the
                    // arc's numbers already consumed.
                    if (dx2 == 0 && dy2 == 0) {
                        continue;
                    }

                    double angleRadians = Math.toRadians(xAxisRot % 360.0);
                    double cosAngle = Math.cos(angleRadians),
                            sinAngle = Math.sin(angleRadians);
                    
                    // x1', y1' 
                    double x1 =  cosAngle * dx2 + sinAngle * dy2,
                            y1 = -sinAngle * dx2 + cosAngle * dy2;

                    double rx = Math.abs(radiiPt.getX()),
                            ry = Math.abs(radiiPt.getY());
                    // A zero radius reduces the arc to a straight line to the endpoint.
                    if (rx == 0 || ry == 0) {
                        Line2D.Double arcLine = new Line2D.Double(pathEnd, endPt);
                        pathEnd = endPt;
                        shape.append(arcLine, appended);
                        appended = true;
                        break;
                    }
                    
                    double Prx = rx * rx, Pry = ry * ry;

                    double Px1 = x1 * x1, Py1 = y1 * y1;
                    double d = Px1 / Prx + Py1 / Pry;
                    // Radii too small to span the endpoints are scaled up just enough: rx = ry = 1
                    // with endpoints 4 apart gives x1 = 2 and d = 4, so both radii become 2.
                    if (d > 1) {
                        rx = Math.sqrt(d) * rx;
                        ry = Math.sqrt(d) * ry;
                        Prx = rx * rx;
                        Pry = ry * ry;
                    }

                    // cx', cy' 
                    double sign = (largeArcFlag == sweepFlag) ? -1:1,
                            sq = ((Prx * Pry) - (Prx * Py1) - (Pry * Px1))/((Prx * Py1) + (Pry * Px1));
                    sq = (sq < 0) ? 0 : sq;
                    double coefficient = (sign) * Math.sqrt(sq);
                    double cx1 = coefficient * ((rx * y1) / ry);
                    double cy1 = coefficient * -((ry * x1) / rx);

                    //cx, cy
                    double sx2 = (pathEnd.getX() + endPt.x) / 2.0,
                            sy2 = (pathEnd.getY() + endPt.y) / 2.0;
                    double cx = sx2 + (cosAngle * cx1 - sinAngle * cy1),
                            cy = sy2 + (sinAngle * cx1 + cosAngle * cy1);

                    // vectors
                    double ux = (x1 - cx1) / rx,
                            uy = (y1 - cy1) / ry;
                    double vx = (-x1 - cx1) / rx,
                            vy = (-y1 - cy1) / ry;

                    // The start angle is the direction of u from the x axis, and the extent is the
                    // signed angle from u to v, both in degrees. Example: from (0,0) to (2,0) with
                    // rx = ry = 1 and sweep 1 gives center (1,0), u = (-1,0), v = (1,0), start 180
                    // and extent 180.
                    double n = Math.sqrt((ux * ux) + (uy * uy));
                    double p = ux;
                    sign = (uy < 0) ? -1 : 1;
                    double angleStart = Math.toDegrees(sign * Math.acos(p / n));

                    n = Math.sqrt((ux * ux + uy * uy) * (vx * vx + vy * vy));
                    p = ux * vx + uy * vy;
                    sign = (ux * vy - uy * vx < 0) ? -1 : 1;
                    double angleExtent = Math.toDegrees(sign * Math.acos(p / n));
                    // Forces the extent's sign to match the sweep flag, going the other way round
                    // the ellipse when needed.
                    if (!sweepFlag && angleExtent > 0) {
                        angleExtent -= 360f;
                    } else if (sweepFlag && angleExtent < 0) {
                        angleExtent += 360f;
                    }

                    // Ok, We've got all the necessary values...
                    // compute the arc.
                    angleExtent %= 360f;
                    angleStart %= 360f;

                    Arc2D.Double arc = new Arc2D.Double();
                    arc.x = cx - rx;
                    arc.y = cy - ry;
                    arc.width = rx * 2f;
                    arc.height = ry * 2f;
                    // Arc2D angles run counterclockwise on screen, while these were measured with
                    // y pointing down, hence the negation.
                    arc.start = -angleStart;
                    arc.extent = -angleExtent;

                    // Arc2D is axis-aligned, so the ellipse is rotated by the x-axis rotation
                    // about its own center.
                    AffineTransform transform = AffineTransform.getRotateInstance(angleRadians,
                            arc.getCenterX(), arc.getCenterY());
                    Shape arcShape = transform.createTransformedShape(arc);
                    pathEnd = endPt;
                    shape.append(arcShape, appended);
                    appended = true;
                    break;
                case 'C':
                    current = this.reader.read();
                    // All three points are read before the check, so a skipped curve still
                    // consumes its numbers and leaves pathEnd unchanged.
                    Point2D.Double ctrl1 = readPoint();
                    Point2D.Double ctrl2 = readPoint();
                    Point2D.Double endPoint2 = readPoint();
                    // curves ending where they start are skipped
                    if (pathEnd.getX() != endPoint2.x || pathEnd.getY() != endPoint2.y) {
                        CubicCurve2D.Double curve2 = new CubicCurve2D.Double(pathEnd.getX(), pathEnd.getY(), ctrl1.x, ctrl1.y, ctrl2.x, ctrl2.y, endPoint2.x, endPoint2.y);
                        pathEnd = endPoint2;
                        shape.append(curve2, appended);
                        appended = true;
                    }

                    break;

                default:
                    // Skips whitespace, separators and unhandled command letters one character at
                    // a time.
                    current = this.reader.read();
                    break;
            }
        }
    }
}
