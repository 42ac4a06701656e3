/*
 * Holds one drawn shape: a kind, a state, a box in page coordinates from min (the start) to max
 * (the current end), and for polylines a point list. extend, extendAt, finish and extendAtSized
 * leave the receiver's bounds as they are. Each returns a new, done stroke built from this one's
 * min and a new end point, which can be snapped by closestCorner to a vertical, horizontal or
 * diagonal through min. relative marks a stroke still anchored at its start, and finish and
 * extendAtSized clear it. translate moves the stroke itself.
 */
package com.valvonex.bitmapview.client;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.Enumeration;
import java.util.Vector;

import com.valvonex.core.DoubleRect;

public final class Stroke2 {

    /**
     * Kinds and states are plain ints. isPolygon and isText test kinds 4 and 3, which have no
     * named constant.
     */
    private static int kindFree  = 0;
    private static int kindLine  = 1;
    private static int kindPolyline  = 2;

    private static int stateIdle  = 0;
    private static int stateDrawing  = 1;
    private static int stateDone  = 2;
    private static int stateDragging  = 3;
    private static int stateCancelled  = 4;

    public DoubleRect bounds = new DoubleRect();
    public boolean relative;
    public boolean finished = false;
    private int state;
    private int kind;
    /**
     * Set on strokes made by extend and duplicate; finish, extendAt and extendAtSized clear it.
     */
    private boolean copy = false;

    private Vector points = null;
    private boolean locked = false;
    
    // Distance from a point to the line through two points; with beSegment, to the segment between them.
    public static double distanceToSegment(double pointX, double pointY, double lineX1, double lineY1, double lineX2, double lineY2, boolean beSegment)
    {
    	double abx = lineX2 - lineX1;
    	double aby = lineY2 - lineY1;
    	double num = ( pointX - lineX1 ) * ( lineX2 - lineX1 ) + ( pointY - lineY1 ) * ( lineY2 - lineY1 );
    
    	double d = 0.0;
    	double r = 0.0;
    
    // r is the point's projection onto the line as a fraction of the segment, 0 at the first end
    // and 1 at the second. d is the cross product divided by the length, which is the
    // perpendicular distance. Point (1,1) against (0,0)-(2,0) gives r 0.5 and d 1. With beSegment,
    // an r outside 0..1 falls back to the nearer end: point (3,1) gives r 1.5 and returns sqrt 2.
    // Coinciding ends make r and d NaN, and beSegment then returns the distance to that end.
    r = num / ( abx * abx + aby * aby );
    d = Math.abs(( ( lineY1 - pointY ) * ( lineX2 - lineX1 ) - ( lineX1 - pointX ) * ( lineY2 - lineY1 ) ) / ( abx * abx + aby * aby )) * Math.sqrt( abx * abx + aby * aby );

        if (beSegment && !(r >= 0.0 && r <= 1.0))
        	{
        	final double p1 = ( pointX - lineX1 ) * ( pointX - lineX1 ) + ( pointY - lineY1 ) * ( pointY - lineY1 );
        	final double p2 = ( pointX - lineX2 ) * ( pointX - lineX2 ) + ( pointY - lineY2 ) * ( pointY - lineY2 );
        	return (p1 < p2) ? Math.sqrt(p1) : Math.sqrt(p2);
        	}
        return d;
    }

    /**
     * Starts an idle, non-relative stroke. Only a polyline gets an empty point list, which
     * extendAt and withBounds rely on.
     */
    Stroke2(int initialKind) {
        this.state = stateIdle;
        if (initialKind == kindPolyline)   points = new Vector();
		this.relative = false;
		this.kind = initialKind;
    }

    /**
     * Starts a relative stroke in drawing state, anchored at start. A polyline's first point is a
     * clone, so later changes to start do not move it.
     */
    Stroke2(Point2D.Double start, int kind){
        this.state = stateDrawing;
        this.bounds.min.setLocation(start);
        if (kind == kindPolyline)   {
            points = new Vector();
            points.add(start.clone());
            }
		this.relative = true;
		this.kind = kind;	}

    /**
     * bounds gets a new rectangle, but the polyline's new list holds the same point objects as
     * src.
     */
    Stroke2(Stroke2 src){
        this.bounds           = (new DoubleRect(src.bounds));
        this.state = src.state;
        this.relative = src.relative;
        this.kind = src.kind;
        if (this.kind == kindPolyline)
            {
            points = new Vector();
            points.addAll(src.points);
            }
        this.copy = src.copy;
        this.locked = src.locked;
        this.finished = src.finished;
	
	}

    /**
     * Snaps b onto a line through a: the vertical (a.x, b.y), the horizontal (b.x, a.y) or, with
     * hasDiagonals, one of the two diagonals. It picks the candidate with the smallest squared
     * distance from b, and a diagonal costs off squared times 2. For a (0,0) and b (10,8), the
     * vertical costs 100, the horizontal 64, the first diagonal (off -9) 162 and the second (off
     * -1) 2, so (9,9) wins. Ties keep the earlier candidate, and halving off truncates toward
     * zero.
     */
    private static Point closestCorner(Point a, Point b, boolean hasDiagonals){

        Point                 track = new Point();
            {
            double min = (double)(b.x - a.x) * (b.x - a.x);
            track.x = a.x;
            track.y = b.y;
            double  v = (double)(b.y - a.y) * (b.y - a.y);
            if (v < min)
                {
                min   = v;
                track.x = b.x;
                track.y = a.y;
                }
            if (hasDiagonals)
                {
                int  off = (a.x - b.x + a.y - b.y) / 2;
                            v   = (double)off * off;
                if (v * 2 < min)
                    {
                    min   = v * 2;
                    track.x = b.x + off;
                    track.y = b.y + off;
                    }
                off = (a.x - b.x + b.y - a.y) / 2;
                v   = (double)off * off;
                if (v * 2 < min)
                    {
                    min   = v * 2;
                    track.x = b.x + off;
                    track.y = b.y - off;
                    }
                }
            }
        return track;
    }

    /**
     * Makes the same choice as the integer version, in doubles and without truncation.
     */
    private static Point2D.Double closestCorner(Point2D.Double a, Point2D.Double b, boolean hasDiagonals){

        Point2D.Double                 track = new Point2D.Double();
            {
            double min = (b.getX() - a.getX()) * (b.getX() - a.getX());
            track.setLocation(a.getX(), b.getY());
            double  v = (b.getY() - a.getY()) * (b.getY() - a.getY());
            if (v < min)
                {
                min   = v;
                track.setLocation(b.getX(), a.getY());
                }
            if (hasDiagonals)
                {
                double  off = (a.getX() - b.getX() + a.getY() - b.getY()) / 2.0;
                            v   = off * off;
                if (v * 2.0 < min)
                    {
                    min   = v * 2.0;
                    track.setLocation(b.getX() + off, b.getY() + off);
                    }
                off = (a.getX() - b.getX() + b.getY() - a.getY()) / 2.0;
                v   = off * off;
                if (v * 2.0 < min)
                    {
                    min   = v * 2.0;
                    track.setLocation(b.getX() + off, b.getY()- off);
                    }
                }
            }
        return track;
    }

    /**
     * isCircle is true for kind 1 and isPoint for kind 0, the values of kindLine and kindFree.
     */
    final boolean                  isCircle(){return        this.kind == kindLine;}
    final boolean                  isPolygon(){return       this.kind == 4;}
    final boolean                  isWide(){return          Math.abs(bounds.getWidth()) > Math.abs(bounds.getHeight());}
    final boolean                  isPoint(){return         this.kind == kindFree;}
    final boolean                  isText(){return          this.kind == 3;}
    final boolean                  isPolyline(){return      this.kind == kindPolyline;}

    final boolean                  isCommitted(){return         this.state == stateDone;}
    final void                     markCommitted(){             this.state = stateDone;}
    final boolean                  isNew(){return       this.state == stateIdle;}
    final boolean                  isCopy(){return         this.copy;}

    final Vector            getPoints(){return       this.points;}
    /**
     * A null list clears points. Otherwise each non-null point is cloned into a new list, and null
     * entries are kept.
     */
    final void                setPoints(Vector points){if (points == null ) {this.points = null; return;}
        Vector   v2 = new Vector(points.size());
        for (int  n = 0; n < points.size(); n++)
            {
            Point2D.Double  i = (Point2D.Double)points.get(n);
            if (i == null) {v2.add(null); continue;}
            v2.add(i.clone());
            }this.points = v2;
        }
    final void                     setLocked(boolean state){     this.locked = state;}
    final boolean                  isLocked(){return          this.locked;}

    /**
     * Returns a committed copy flagged as copy, with fresh min and max objects and cloned polyline
     * points. locked and finished are not carried over.
     */
    final Stroke2    duplicate(){Stroke2  to = new Stroke2(this.kind);
        to.relative = this.relative;
        to.copy           = true;
        to.state = stateDone;
        to.bounds.min = new Point2D.Double(this.bounds.min.x, this.bounds.min.y);
        to.bounds.max = new Point2D.Double(this.bounds.max.x, this.bounds.max.y);
        if (this.kind == kindPolyline) to.setPoints(points);
        return to;
    }

    /**
     * Bounds and each polyline point are changed in place, so strokes whose lists share these
     * point objects move too.
     */
    final void    translate(double dx, double dy){
        this.bounds.min.x += dx;
        this.bounds.min.y += dy;
        this.bounds.max.x += dx;
        this.bounds.max.y += dy;
        if (this.kind == kindPolyline)
            {Enumeration e        = points.elements();
            while (e.hasMoreElements())
                {Point2D.Double  point    = (Point2D.Double)e.nextElement();
                point.x += dx;
                point.y += dy;
                }
            }
    }

    final Stroke2    extendTo(Point2D.Double b){return this.extend(b, false, false);}
    /**
     * A relative stroke that is locked, by key or field, and committed keeps its size: min shifts
     * as far as max moves, so min (0,0), max (4,4) and b (10,6) give min (6,2). Otherwise, with
     * align, b is snapped by closestCorner with diagonals. The given point object itself becomes
     * max and, for polylines, the appended last point.
     */
    final Stroke2    extend(Point2D.Double b, boolean align, boolean lockedKey){Stroke2 to = new Stroke2(this.kind);
        
        to.relative = this.relative;
        to.copy = true;
        to.bounds.min.setLocation(this.bounds.min);
        if (relative)
            {
            if ((lockedKey || locked) && isCommitted()){ to.bounds.min.setLocation(this.bounds.min.x + (b.x - this.bounds.max.x), this.bounds.min.y + (b.y - this.bounds.max.y));
                }
            else if (align)     {Point2D.Double  corn = closestCorner(this.bounds.min, (Point2D.Double)b, true);
                b = (corn);
                }
            }
        to.bounds.max = b;
        if (this.kind == kindPolyline)
            {
            to.points = new Vector();
            to.points.addAll(points);
            to.points.add(to.bounds.max);
            }
        to.state = stateDone;
        return to;
    }

    /**
     * A point-kind stroke is normalized, and a zero width or height sends it back to idle, which
     * isNew then reports.
     */
    final Stroke2      finish(Point2D.Double b, boolean align, boolean lockedKey){
        Stroke2  to = this.extend(b, align, lockedKey);
        to.copy = false;
        to.relative = false;
        if (this.isPoint())
            {
            to.bounds.normalize();
            if (to.bounds.getHeight() == 0.0 || to.bounds.getWidth() == 0.0) to.state = stateIdle;
            }
        return to;
    }

    final Stroke2    extendAt(Point pos, boolean align, OutlineStyle view){return this.extendAt(pos, false, false, view);}
    final Stroke2    extendAt(Point pos, boolean align, boolean lockedKey, OutlineStyle view){
        Stroke2 to = new Stroke2(this.kind);
        to.relative = this.relative;
        to.locked = this.locked;
        to.copy = false;
        // A null pos keeps the current max as the end point. Otherwise the screen position is
        // converted to the page and clamped by the view.
        Point2D.Double b1 = (pos != null ) ? view.toPageClamped(pos) : this.bounds.max;
        to.bounds.min.setLocation(this.bounds.min);
        if (relative)
            {
            // Locking works as in extend. Alignment uses diagonals for every kind except 4, and
            // with a null pos it keeps the old max.
            if ((lockedKey || locked) && isCommitted())    to.bounds.min.setLocation(bounds.min.x + (b1.x - this.bounds.max.x), this.bounds.min.y + (b1.y - this.bounds.max.y));
            else if (align)
                {
                Point2D.Double  corn  = null;
                if (pos != null)
                    {
                    Point2D.Double  ii = view.toPageClamped(pos);
                    corn  = closestCorner(this.bounds.min, ii, ! isPolygon());
                    }
                b1 = corn != null ? corn : this.bounds.max;
                }
            }

        if (kind == kindPolyline)
            {
                // Stays -1 unless the straightness test runs; it is only printed.
                double  vector = -1.0;
                to.points.addAll(this.points);
            // When a new, different point arrives and the list already has three or more, the last
            // point is dropped if it lies within 3 screen pixels of the line through the two
            // before it, so nearly straight runs merge into one segment. Screen points (0,0),
            // (10,0), (20,2) give a distance of 2, so (20,2) is removed before the new point is
            // appended.
            if (pos != null && ! b1.equals(to.points.lastElement()))
                {
                if (to.points.size() >= 3)     {
                    Point a0 = view.toScreenPoint((Point2D)to.points.get(to.points.size() - 3));
                    Point a1 = view.toScreenPoint((Point2D)to.points.get(to.points.size() - 2));
                    Point a2 = view.toScreenPoint((Point2D)to.points.get(to.points.size() - 1));
                    vector = distanceToSegment(a2.x, a2.y, a0.x, a0.y, a1.x, a1.y, false);
                    if (vector < 3) to.points.remove(to.points.size() - 1);

                    }
                }

            // With two or more points, the box grows from the old one to take in b1. Otherwise it
            // is rebuilt from min and b1 and normalized.
            if (to.points.size() >= 2)
                {
                to.bounds.max.setLocation(this.bounds.max);
                to.bounds.expandTo(b1);
                }
            else              {to.bounds.max.setLocation(b1); to.bounds.normalize();}
            to.points.add(b1);
			System.out.println("dist=" + vector + "; points=" + to.points.size() + "; area.min=(" + to.bounds.min.x + ", " + to.bounds.min.y + "); area.max=(" + to.bounds.max.x + ", " + to.bounds.max.y + "); pt=(" + b1.x + ", " + b1.y + ")");
            }
        else to.bounds.max.setLocation(b1);
        to.state = stateDone;
        return to;}

    /**
     * A zero-width or zero-height box is widened to size screen pixels, converted by the view's
     * resolution and centred on min. Odd sizes move the centre half a pixel. The box is then
     * pushed inside posX..posX+sizeX and posY..posY+sizeY; the right and bottom checks run last
     * and win if the box is larger than the page. Size 3 at resolution 1 around (10,10) gives
     * (9,9)-(12,12). Size 0 or a non-degenerate box returns bounds itself.
     */
    final DoubleRect   fitBounds(int size, PageState view) {
        if (size == 0) return this.bounds;
        if (bounds.getHeight() == 0.0 || bounds.getWidth() == 0.0) {
            double        x          = this.bounds.min.x;
            double        y          = this.bounds.min.y;
            double        w          = Math.max(this.bounds.getWidth(), size / view.resX);
            double        h     = Math.max(this.bounds.getHeight(), size / view.resY);
            DoubleRect    fitted;
                if ((size & 1) != 0) {x += 0.5 / view.resX; y += 0.5 / view.resY;}
                fitted = new DoubleRect(x - w / 2, y - h / 2, x + w / 2, y + h / 2);
                    if (fitted.min.x < view.posX) fitted.translateX(view.posX - fitted.min.x);
                    if (fitted.min.y < view.posY) fitted.translateY(view.posY - fitted.min.y);
                    if (fitted.max.x > view.posX + view.sizeX) fitted.translateX(view.posX + view.sizeX - fitted.max.x);
                    if (fitted.max.y > view.posY + view.sizeY) fitted.translateY(view.posY + view.sizeY - fitted.max.y);
            return fitted;
            }
        return this.bounds;
        }

    final Stroke2    extendAtSized(Point p, int size, OutlineStyle view){
        return this.extendAtSized(p, false, false, size, view);
    }

    /**
     * Works like finish, but a degenerate point-kind stroke with a positive size gets a fitted box
     * instead of going back to idle. locked is carried over.
     */
    final Stroke2    extendAtSized(Point p, boolean align, boolean lockedKey, int size, OutlineStyle view){
        Stroke2 to = extendAt(p, align, lockedKey, view);
        to.locked = this.locked;
        to.relative = false;
        to.copy = false;

        if (this.isPoint())
            {
            to.bounds.normalize();
            if (to.bounds.getHeight() == 0.0 || to.bounds.getWidth() == 0.0)
                {
                if (size == 0) to.state = stateIdle;
                else         to.bounds = to.fitBounds(size, view.getView());
                }
            }
        return to;
    }

    /**
     * Returns a committed stroke of the same kind that keeps area as given. Polyline points start
     * empty, and locked, copy and finished keep their defaults.
     */
    final Stroke2 withBounds(DoubleRect area){final Stroke2 to = new Stroke2(this.kind);
        to.bounds = area;
		to.relative = this.relative;
        to.state = stateDone;
        return to;
    }

    }
