/*
 * Models one shape drawn on a bitmap page: a point, line, polyline, arc or rectangle, chosen by
 * the kind constant and stored as page-coordinate bounds. Polylines also keep their vertices as
 * Point2D.Double entries in a Vector. A shape moves from empty to started to complete. The
 * extendTo and finishAt methods never change the receiver; each returns a new shape reaching to a
 * page or screen position, with optional snapping. The screen overloads convert through a
 * PageLayoutSource, and the offset overloads grow a zero-area point into a zoom box clamped to the
 * bitmap area.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Bounds;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.Enumeration;
import java.util.Vector;

public final class DrawShape
{

    /**
     * Builds an empty shape (state new, not snapped); only a polyline gets a vertex vector here,
     * so the points stay null for every other kind.
     */
    DrawShape(int kind)
    {
        this.state = 0;
        if(kind == 2)
        {
            points = new Vector();
        }
        snapped = false;
        this.kind = kind;
    }

    /**
     * Starts a snapped shape at origin; setLocation copies the coordinates, and the polyline's
     * first vertex is a clone, so later edits to origin do not reach this shape.
     */
    DrawShape(Point2D.Double origin, int kind)
    {
        this.state = 1;
        bounds.min.setLocation(origin);
        if(kind == 2)
        {
            points = new Vector();
            points.add(origin.clone());
        }
        snapped = true;
        this.kind = kind;
    }

    /**
     * setPoints clones each vertex, so translating the copy never moves the source polyline's
     * vertices.
     */
    DrawShape(DrawShape source)
    {
        bounds = new Bounds(source.bounds);
        state = source.state;
        snapped = source.snapped;
        kind = source.kind;
        if(kind == 2)
        {
            setPoints(source.points);
        }
        temporary = source.temporary;
        highlighted = source.highlighted;
        visible = source.visible;
    }

    /**
     * r is where P projects along AB (0 at A, 1 at B), and m = |s|·|AB| is the perpendicular
     * distance to the infinite line; for example P(1,1), A(0,0), B(2,0) gives r=0.5, s=-0.5, m=1.
     * When isSegment is set and r falls outside [0,1], the distance to the nearer endpoint is
     * returned instead.
     */
    public static double distanceToSegment(double x, double y, double ax, double ay, double bx, double by, 
            boolean isSegment)
    {
        double r = ((x - ax) * (bx - ax) + (y - ay) * (by - ay)) / ((bx - ax) * (bx - ax) + (by - ay) * (by - ay));
        double s = ((ay - y) * (bx - ax) - (ax - x) * (by - ay)) / ((bx - ax) * (bx - ax) + (by - ay) * (by - ay));
        double m = Math.abs(s) * Math.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay));
        if(!isSegment)
        {
            return m;
        }
        if(r >= 0.0D && r <= 1.0D)
        {
            return m;
        }
        double dista = (x - ax) * (x - ax) + (y - ay) * (y - ay);
        double distb = (x - bx) * (x - bx) + (y - by) * (y - by);
        if(dista < distb)
        {
            return Math.sqrt(dista);
        } else
        {
            return Math.sqrt(distb);
        }
    }

    /**
     * Returns the point nearest fmouse on a vertical or horizontal line through old, plus, when
     * diag is set, on the two 45° lines through old; costs are squared distances, and ties keep
     * the earlier candidate. For old(0,0) and fmouse(10,2): vertical costs 100, horizontal costs
     * 4, and the diagonals cost 72 and 32, so the result is (10,0). Integer division truncates
     * shift toward zero on odd sums.
     */
    private static Point snapToCorner(Point old, Point fmouse, boolean diag)
    {
        Point result = new Point();
        double len1 = 0.0D;
        double len2 = 0.0D;
        double len3 = 0.0D;
        double min = 0.0D;
        min = (double)(fmouse.x - old.x) * (fmouse.x - old.x);
        result.x = old.x;
        result.y = fmouse.y;
        len1 = (double)(fmouse.y - old.y) * (fmouse.y - old.y);
        if(len1 < min)
        {
            min = len1;
            result.x = fmouse.x;
            result.y = old.y;
        }
        if(diag)
        {
            // This candidate lies on the line x+y = old.x+old.y.
            int shift2 = (old.x - fmouse.x + old.y - fmouse.y) / 2;
            len2 = (double)shift2 * shift2 * 2.0D;
            if(len2 < min)
            {
                min = len2;
                result.x = fmouse.x + shift2;
                result.y = fmouse.y + shift2;
            }
            // This candidate lies on the line x−y = old.x−old.y.
            int shift3 = (old.x - fmouse.x + fmouse.y - old.y) / 2;
            len3 = (double)shift3 * shift3 * 2.0D;
            if(len3 < min)
            {
                min = len3;
                result.x = fmouse.x + shift3;
                result.y = fmouse.y - shift3;
            }
        }
        return result;
    }

    /**
     * Same choice as the int overload, with exact halving instead of truncation.
     */
    private static Point2D.Double snapToCorner(Point2D.Double old, Point2D.Double fmouse, boolean diag)
    {
        Point2D.Double result = new Point2D.Double();
        double len1 = 0.0D;
        double len2 = 0.0D;
        double len3 = 0.0D;
        double min = 0.0D;
        min = (fmouse.getX() - old.getX()) * (fmouse.getX() - old.getX());
        result.setLocation(old.getX(), fmouse.getY());
        len1 = (fmouse.getY() - old.getY()) * (fmouse.getY() - old.getY());
        if(len1 < min)
        {
            min = len1;
            result.setLocation(fmouse.getX(), old.getY());
        }
        if(diag)
        {
            double shift2 = (old.getX() - fmouse.getX() + old.getY() - fmouse.getY()) / 2D;
            len2 = shift2 * shift2 * 2.0D;
            if(len2 < min)
            {
                min = len2;
                result.setLocation(fmouse.getX() + shift2, fmouse.getY() + shift2);
            }
            double shift3 = (old.getX() - fmouse.getX() + fmouse.getY() - old.getY()) / 2D;
            len3 = shift3 * shift3 * 2.0D;
            if(len3 < min)
            {
                min = len3;
                result.setLocation(fmouse.getX() + shift3, fmouse.getY() - shift3);
            }
        }
        return result;
    }

    final boolean isLine()
    {
        if(kind == 1)
        {
            return true;
        } else
        {
            return false;
        }
    }

    final boolean isRect()
    {
        if(kind == 4)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Absolute values let this work on bounds that are not normalized; equal sizes count as not
     * horizontal.
     */
    final boolean isHorizontal()
    {
        if(Math.abs(bounds.getWidth()) > Math.abs(bounds.getHeight()))
        {
            return true;
        } else
        {
            return false;
        }
    }

    final boolean isPoint()
    {
        if(kind == 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    final boolean isArc()
    {
        if(kind == 3)
        {
            return true;
        } else
        {
            return false;
        }
    }

    final boolean isPolyline()
    {
        if(kind == 2)
        {
            return true;
        } else
        {
            return false;
        }
    }

    final boolean isComplete()
    {
        if(state == 2)
        {
            return true;
        } else
        {
            return false;
        }
    }

    final void markComplete()
    {
        state = 2;
    }

    final boolean isEmpty()
    {
        if(state == 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    final boolean isTemporary()
    {
        return temporary;
    }

    /**
     * Returns the live vector, not a copy.
     */
    final Vector getPoints()
    {
        return points;
    }

    /**
     * Deep-copies the vertices and keeps null entries as nulls; any element that is not a
     * Point2D.Double fails the cast.
     */
    final void setPoints(Vector points)
    {
        if(points == null)
        {
            this.points = null;
        } else
        {
            Vector copy = new Vector(points.size());
            java.awt.geom.Point2D.Double pt;
            for(int i = 0; i < points.size(); i++)
            {
                pt = (java.awt.geom.Point2D.Double)points.get(i);
                if(pt == null)
                {
                    copy.add(null);
                } else
                {
                    copy.add(pt.clone());
                }
            }

            this.points = copy;
        }
    }

    final void setHighlighted(boolean value)
    {
        highlighted = value;
    }

    final boolean isHighlighted()
    {
        return highlighted;
    }

    /**
     * New min and max objects let the preview be edited without touching this shape; highlighted
     * and visible are not carried over.
     */
    final DrawShape copyAsPreview()
    {
        DrawShape result = new DrawShape(kind);
        result.snapped = snapped;
        result.temporary = true;
        result.state = 2;
        result.bounds.min = new java.awt.geom.Point2D.Double(bounds.min.x, bounds.min.y);
        result.bounds.max = new java.awt.geom.Point2D.Double(bounds.max.x, bounds.max.y);
        if(kind == 2)
        {
            result.setPoints(points);
        }
        return result;
    }

    /**
     * Mutates in place; for a polyline, points must be non-null.
     */
    final void translate(double dx, double dy)
    {
        bounds.min.x += dx;
        bounds.min.y += dy;
        bounds.max.x += dx;
        bounds.max.y += dy;
        if(kind == 2)
        {
            for(Enumeration en = points.elements(); en.hasMoreElements();)
            {
                Point2D.Double pt = (Point2D.Double)en.nextElement();
                pt.x += dx;
                pt.y += dy;
            }

        }
    }

    final DrawShape extendTo(java.awt.geom.Point2D.Double pt)
    {
        return extendTo(pt, false, false);
    }

    /**
     * Returns a temporary, complete shape spanning from min to pt. pt becomes the result's max
     * object, not a copy, so the caller must not reuse it.
     */
    final DrawShape extendTo(java.awt.geom.Point2D.Double pt, boolean diag, boolean moving)
    {
        DrawShape result = new DrawShape(kind);
        result.snapped = snapped;
        result.temporary = true;
        result.bounds.min.setLocation(bounds.min);
        if(snapped)
        {
            // Snaps while drawing (not moving a highlighted shape, or not yet complete); otherwise
            // the whole shape is dragged.
            if(!moving && !highlighted || !isComplete())
            {
                if(diag)
                {
                    Point2D.Double snap1 = snapToCorner(bounds.min, pt, true);
                    pt = snap1;
                }
            } else
            {
                // Shifts min by max's displacement; min(0,0), max(4,4) and pt(6,5) give min(2,1).
                result.bounds.min.setLocation(bounds.min.x + (pt.x - bounds.max.x), bounds.min.y + (pt.y - bounds.max.y));
            }
        }
        result.bounds.max = pt;
        if(kind == 2)
        {
            result.points = new Vector();
            // The existing vertices are shared with this shape; only the new endpoint is cloned.
            result.points.addAll(points);
            result.points.add(result.bounds.max.clone());
        }
        result.state = 2;
        return result;
    }

    /**
     * For a point, a zero-width or zero-height box falls back to state new, so a click with no
     * drag yields an empty shape.
     */
    final DrawShape finishAt(java.awt.geom.Point2D.Double pt, boolean diag, boolean moving)
    {
        DrawShape result = extendTo(pt, diag, moving);
        result.temporary = false;
        result.snapped = false;
        if(isPoint())
        {
            result.bounds.normalize();
            if(result.bounds.getHeight() == 0.0D || result.bounds.getWidth() == 0.0D)
            {
                result.state = 0;
            }
        }
        return result;
    }

    final DrawShape extendTo(Point fmouse, boolean diag, ChannelModel.PageLayoutSource pageLayout)
    {
        return extendTo(fmouse, diag, false, pageLayout);
    }

    /**
     * Screen-coordinate variant; a null fmouse reuses the current max, and rectangles snap only to
     * horizontal or vertical.
     */
    final DrawShape extendTo(Point fmouse, boolean diag, boolean moving, ChannelModel.PageLayoutSource pageLayout)
    {
        DrawShape result = new DrawShape(kind);
        result.highlighted = highlighted;
        result.snapped = snapped;
        result.temporary = false;
        java.awt.geom.Point2D.Double nfmouse = fmouse == null ? bounds.max : pageLayout.screenToPage(fmouse);
        result.bounds.min.setLocation(bounds.min);
        if(snapped)
        {
            if(!moving && !highlighted || !isComplete())
            {
                if(diag)
                {
                    java.awt.geom.Point2D.Double refc = null;
                    if(fmouse != null)
                    {
                        java.awt.geom.Point2D.Double nfmouse2 = pageLayout.screenToPage(fmouse);
                        refc = snapToCorner(bounds.min, nfmouse2, !isRect());
                    }
                    nfmouse = refc != null ? refc : bounds.max;
                }
            } else
            {
                result.bounds.min.setLocation(bounds.min.x + (nfmouse.x - bounds.max.x), bounds.min.y + (nfmouse.y - bounds.max.y));
            }
        }
        if(kind == 2)
        {
            double dst = -1D;
            // result.points is the fresh vector from the kind constructor; this shape's points
            // must be non-null.
            result.points.addAll(points);
            // The last vertex is measured in screen pixels against the line through the two before
            // it and dropped when closer than 3. For s(0,0), e(10,0) and a last vertex at (20,2),
            // the distance is 2, so it is removed.
            if(fmouse != null && result.points.size() >= 3 && !nfmouse.equals(result.points.lastElement()))
            {
                Point s = pageLayout.pageToScreen((java.awt.geom.Point2D)result.points.get(result.points.size() - 3));
                Point e = pageLayout.pageToScreen((java.awt.geom.Point2D)result.points.get(result.points.size() - 2));
                Point pt = pageLayout.pageToScreen((java.awt.geom.Point2D)result.points.get(result.points.size() - 1));
                dst = distanceToSegment(pt.x, pt.y, s.x, s.y, e.x, e.y, false);
                if(dst < 3D)
                {
                    result.points.remove(result.points.size() - 1);
                }
            }
            // With two or more vertices the box only grows through include; otherwise max becomes
            // the point and the box is normalized.
            if(result.points.size() >= 2)
            {
                result.bounds.max.setLocation(bounds.max);
                result.bounds.include(nfmouse);
            } else
            {
                result.bounds.max.setLocation(nfmouse);
                result.bounds.normalize();
            }
            result.points.add(nfmouse);
            System.out.println((new StringBuilder()).append("dist=").append(dst).append("; points=").append(result.points.size()).append("; area.min=(").append(result.bounds.min.x).append(", ").append(result.bounds.min.y).append("); area.max=(").append(result.bounds.max.x).append(", ").append(result.bounds.max.y).append(")").append("; pt=(").append(nfmouse.x).append(", ").append(nfmouse.y).append(")").toString());
        } else
        {
            result.bounds.max.setLocation(nfmouse);
        }
        result.state = 2;
        return result;
    }

    /**
     * Returns bounds unchanged when ncells is 0 or the box has area. Otherwise it centres a box at
     * min, at least ncells/res wide per axis, and offsets the centre by half a cell for odd
     * ncells. With resX of 1, ncells=3 and min.x=10 the box spans 9..12. It is then shifted into
     * posX..posX+sizeX.
     */
    final Bounds boundsAtZoom(int ncells, BitmapSettings sets)
    {
        if(ncells == 0)
        {
            return bounds;
        }
        if(bounds.getHeight() != 0.0D && bounds.getWidth() != 0.0D)
        {
            return bounds;
        }
        double cxi = bounds.min.x;
        double cyi = bounds.min.y;
        double dxi = Math.max(bounds.getWidth(), ncells / sets.resX);
        double dyi = Math.max(bounds.getHeight(), ncells / sets.resY);
        if((ncells & 1) != 0)
        {
            cxi += 0.5D / sets.resX;
            cyi += 0.5D / sets.resY;
        }
        Bounds result = new Bounds(cxi - dxi / 2D, cyi - dyi / 2D, cxi + dxi / 2D, cyi + dyi / 2D);
        double shift = 0.0D;
        if(result.min.x < sets.posX)
        {
            shift = sets.posX - result.min.x;
            result.shiftX(shift);
        }
        if(result.min.y < sets.posY)
        {
            shift = sets.posY - result.min.y;
            result.shiftY(shift);
        }
        // The max checks run after the min checks, so a box wider than the area ends up aligned to
        // the far edge.
        if(result.max.x > sets.posX + sets.sizeX)
        {
            shift = (sets.posX + sets.sizeX) - result.max.x;
            result.shiftX(shift);
        }
        if(result.max.y > sets.posY + sets.sizeY)
        {
            shift = (sets.posY + sets.sizeY) - result.max.y;
            result.shiftY(shift);
        }
        return result;
    }

    final DrawShape extendTo(Point fmouse, int offset, ChannelModel.PageLayoutSource pageLayout)
    {
        return extendTo(fmouse, false, false, offset, pageLayout);
    }

    /**
     * Finalises a screen-based extension; a zero-area point becomes empty when offset is 0, or
     * becomes an offset-cell zoom box otherwise.
     */
    final DrawShape extendTo(Point fmouse, boolean diag, boolean moving, int offset, ChannelModel.PageLayoutSource pageLayout)
    {
        DrawShape result = extendTo(fmouse, diag, moving, pageLayout);
        result.highlighted = highlighted;
        result.snapped = false;
        result.temporary = false;
        if(isPoint())
        {
            result.bounds.normalize();
            if(result.bounds.getHeight() == 0.0D || result.bounds.getWidth() == 0.0D)
            {
                if(offset == 0)
                {
                    result.state = 0;
                } else
                {
                    result.bounds = result.boundsAtZoom(offset, pageLayout.getBitmapSettings());
                }
            }
        }
        return result;
    }

    /**
     * The bounds object is used as given, not copied.
     */
    final DrawShape withBounds(Bounds bounds)
    {
        DrawShape result = new DrawShape(kind);
        result.bounds = bounds;
        result.snapped = snapped;
        result.state = 2;
        return result;
    }

    /**
     * The kind values are the ones tested by isPoint, isLine, isPolyline, isArc and isRect.
     */
    static final int KIND_POINT = 0;
    static final int KIND_LINE = 1;
    static final int KIND_POLYLINE = 2;
    static final int KIND_ARC = 3;
    static final int KIND_RECT = 4;
    /**
     * The state values are the ones tested by isEmpty and isComplete.
     */
    public static final int STATE_NEW = 0;
    public static final int STATE_STARTED = 1;
    public static final int STATE_COMPLETE = 2;
    /**
     * min and max are not kept ordered until normalize is called.
     */
    public Bounds bounds = new Bounds();
    public boolean snapped;
    public boolean visible;
    private int state;
    private int kind;
    private boolean temporary;
    private Vector points;
    private boolean highlighted;

}
