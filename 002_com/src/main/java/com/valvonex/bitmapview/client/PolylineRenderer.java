/*
 * Draws each polyline it receives as a wide outer-color line overlaid by a narrow inner-color one,
 * and adds its first vertex to a caller-owned list of label anchors; projectPoint maps points
 * through the caller's transform.
 */
package com.valvonex.bitmapview.client;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Vector;

final class PolylineRenderer implements PolylineSink
{
private Vector points; private Graphics2D graphics; private Color outerColor; private int strokeScale; private Color innerColor;
private AffineTransform transform;

PolylineRenderer(PagePrintable printable, Vector points, Graphics2D graphics, Color outerColor, int strokeScale, Color innerColor, AffineTransform transform)
    {
       this.points = points; 
   this.graphics = graphics; 
   this.outerColor = outerColor;
   this.strokeScale = strokeScale; 
   this.innerColor = innerColor;
this.transform = transform;
}

    @Override
    public final void drawPolyline(int[] px, int[] py, int points)
    {
       this.points.add(new Point(px[0], py[0]));
       graphics.setColor(outerColor);
       // Widths are multiplied by strokeScale so they stay 3 and 1 units on paper when the
       // graphics is scaled down by that factor.
       graphics.setStroke(new BasicStroke(3*strokeScale));
       graphics.drawPolyline(px, py, points);
       graphics.setColor(innerColor);
       graphics.setStroke(new BasicStroke(1*strokeScale));
       graphics.drawPolyline(px, py, points);
    }

    @Override
    public final Point projectPoint(Point2D.Double p)
{
Point result = new Point();

// Storing into a Point rounds each coordinate to the nearest integer.
transform.transform(p,result);
return(result);
}
}
