package com.valvonex.bitmapview.client.xml;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.Reader;

/**
 * Parses SVG path data using the following commands, all with absolute
 * coordinates:
 * 
 * M x y, L x y, C x1 y1 x2 y2 x3 y3, A rx ry rotation largeArcFlag sweepFlag
 * x y. Any other character is skipped. A subpath that ends at its start
 * point is closed.
 * 
 */
public class PathParser
{
	/**
	 * A token runs up to the next character at or below space, so "10,20" is one token that fails
	 * to parse and yields 0.0. End of input also yields 0.0. Afterwards current holds the
	 * delimiter.
	 */
	final double readNumber() throws IOException
	{
		while (current != -1)
		{
			if (current <= 32)
				current = reader.read();
			else
			{
				StringBuffer b = new StringBuffer();
				for (; current > 32; current = reader.read())
					b.append((char) current);
				try
				{
					return Double.parseDouble(b.toString());
				}
				catch (Throwable e)
				{
					return 0.0;
				}
			}
		}
		return 0.0;
	}

	final Point2D.Double readPoint() throws IOException
	{
		double x = readNumber();
		double y = readNumber();
		return new Point2D.Double(x, y);
	}

	protected int current;

	protected Reader reader;

	public PathParser(Reader reader2) throws IOException
	{
		this.reader = reader2;
		// current always holds one character of lookahead, or -1 at end of input.
		current = reader.read();
	}

	/**
	 * Parse and return a path according to the SVG path syntax.
	 */
	Shape parsePath() throws IOException
	{
		GeneralPath p = new GeneralPath();
		// conn is false right after M, so the next segment starts a new subpath instead of joining
		// the previous one.
		boolean conn = false;
		Point2D last = null;
		Point2D.Double lastStart = null;
		for (;;)
		{
			switch (current)
			{
			case -1: // end of path
				// A subpath is closed only if something was drawn since its M and the last point
				// equals the start exactly.
				if (last != null) if (last.equals(lastStart))
				{
					if (conn) p.closePath();
				}
				return p;

			case 'M':
				// Close the previous path if needed
				if (last != null) if (last.equals(lastStart))
				{
					if (conn) p.closePath();
				}
				current = reader.read();
				Point2D.Double point = readPoint();
				last = lastStart = point;
				conn = false;
				break;

			case 'L':
				current = reader.read();
				point = readPoint();
				// An L, C or A before the first M has no current point and throws
				// NullPointerException.
				Line2D.Double line = new Line2D.Double(last, point);
				last = point;
				p.append(line, conn);
				conn = true;
				break;

			case 'C':
				current = reader.read();
				Point2D.Double p1 = readPoint();
				Point2D.Double p2 = readPoint();
				Point2D.Double p3 = readPoint();
				// A curve ending where it starts is dropped entirely, even if its control points
				// would draw a loop.
				if (last.getX() == p3.x && last.getY() == p3.y) break;
				CubicCurve2D.Double curve = new CubicCurve2D.Double(last.getX(),
						last.getY(), p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
				last = p3;
				p.append(curve, conn);
				conn = true;
				break;

			case 'A':
				current = reader.read();
				// Need to convert between ends points and center+axes
				Point2D.Double r = readPoint();
				double ang = readNumber();
				// largeArcFlag
				final boolean laf = readNumber() != 0.0;
				// sweepFlag
				final boolean sf = readNumber() != 0.0;
				Point2D.Double e = readPoint();

				final double x1, y1, x2, y2;
				double rx = Math.abs(r.getX());
				double ry = Math.abs(r.getY());
				x1 = last.getX();
				y1 = last.getY();
				x2 = e.x;
				y2 = e.y;

				/* Compute (x1′, y1′) */
				double x11 = (x1 - x2) / 2, y11 = (y1 - y2) / 2;
				// An arc with equal endpoints draws nothing.
				if (x11 == 0.0 && y11 == 0.0) break;
				// A zero radius turns the arc into a straight line.
				if (rx == 0.0 || ry == 0.0) {
					p.append(new Line2D.Double(last, e), conn);
					last = e;
					conn = true;
					break;
				}
				double sin, cos;
				{
					// Rotates the half-difference by -ang into the ellipse's own axes.
					cos = Math.cos(Math.toRadians(ang % 360.0));
					sin = Math.sin(Math.toRadians(ang % 360.0));
					double x12 = x11 * cos + y11 * sin;
					y11 = -x11 * sin + y11 * cos;
					x11 = x12;
				}

				/* Compute (cx′, cy′) */
				double cx2, cy2;
				{
					double rx2 = rx * rx;
					double ry2 = ry * ry;
					double x11carre = x11 * x11;
					double y11carre = y11 * y11;
					double n = (x11carre) / rx2 + y11carre / ry2;
					// Radii too small to reach both endpoints are scaled up until they just fit.
					// For example, rx=ry=1 from (0,0) to (4,0) gives n=4, so both radii become 2.
					if (n > 1.0)
					{
						rx *= Math.sqrt(n);
						ry *= Math.sqrt(n);
						rx2 = rx * rx;
						ry2 = ry * ry;
					}
					final double t = (rx2 * y11carre + ry2 * x11carre);
					// Rounding can make n slightly negative, so it is clamped to 0 before the
					// square root.
					n = (rx2 * ry2 - rx2 * y11carre - ry2 * x11carre) / t;
					// The sign picks which of the two possible centres is used.
					double coef = (laf == sf ? -1 : 1)
							* Math.sqrt(n < 0 ? 0.0 : n);
					cx2 = coef * (rx * y11 / ry);
					cy2 = coef * -(ry * x11 / rx);
				}

				/* Compute (cx, cy) */
				double cx, cy;
				{
					double sx2 = (x1 + x2) / 2, sy2 = (y1 + y2) / 2;
					cx = sx2 + (cos * cx2 - sin * cy2);
					cy = sy2 + (sin * cx2 + cos * cy2);
				}

				/* Compute θ1 and Δθ */
				double ux = (x11 - cx2) / rx, uy = (y11 - cy2) / ry, vx = (-x11 - cx2)
						/ rx, vy = (-y11 - cy2) / ry;
				// Compute the angle start
				double theta1 = Math.toDegrees((uy < 0 ? -1.0 : 1.0)
						* Math.acos(ux
								/ Math.sqrt(ux * ux + uy * uy)));
				// Compute the angle extent
				double dTheta = Math.toDegrees((ux * vy - uy * vx < 0 ? -1.0 : 1.0)
						* Math.acos((ux * vx + uy * vy)
								/ Math.sqrt((ux * ux + uy
										* uy)
										* (vx * vx + vy * vy))));
				// Adjust the remaining angles according to sweepFlag
				if (sf == false && dTheta > 0)
				{
					dTheta -= 360;
				}
				else if (sf && dTheta < 0)
				{
					dTheta += 360;
				}
				// After this step both angles lie strictly between -360 and 360.
				dTheta %= 360;
				theta1 %= 360;

				// Compute the ellipse arc and append it
				java.awt.geom.Arc2D.Double arc = new Arc2D.Double();
				arc.x = cx - rx;
				arc.y = cy - ry;
				arc.width = rx * 2.0;
				arc.height = ry * 2.0;
				// The angles are negated because Arc2D measures them counterclockwise on screen,
				// while these were computed in the y-down frame of the path.
				arc.start = -theta1;
				arc.extent = -dTheta;

				// Rotate this ellipse
				AffineTransform tx = AffineTransform.getRotateInstance(
						Math.toRadians(ang % 360.0), arc.getCenterX(), arc
								.getCenterY());
				Shape s2 = tx.createTransformedShape(arc);

				// Append this shape to the group path
				last = e;
				p.append(s2, conn);
				conn = true;
				break;
			// Relative commands, Z and stray digits fall here one character at a time. Coordinates
			// repeated without a new command letter are therefore ignored.
			default:
				// Skip this character and continue to the next one
				current = reader.read();
			}
		}
	}
}
