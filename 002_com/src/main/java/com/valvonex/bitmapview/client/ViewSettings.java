/*
 * Holds layout values and metadata for one view in public fields. The instance initializer sets
 * the defaults: zero margins and spacing, divisors and centre scale of 1, -1 for slice, age and
 * page count, and null strings. The query methods derive positions and rectangles from these
 * fields. appendXml writes the version, plus each value that differs from its default, as a short
 * XML tag.
 */
package com.valvonex.bitmapview.client;

import java.awt.geom.Point2D;
import java.util.Vector;

import com.valvonex.core.DoubleRect;
import com.valvonex.core.TextNode;

public final class ViewSettings
{

    public ViewSettings(ImageSource i)
    {
    }

    /**
     * Sums along each axis: left 10, spacing 100 and right 5 give x 115.
     */
    public final Point2D.Double getPosition()
    {
        return new Point2D.Double(marginLeft + horizontalSpacing + marginRight, marginTop + verticalSpacing + marginBottom);
    }

    public final boolean hasMargins()
    {
        // True for any non-zero margin, or when both spacings are non-zero.
        return marginTop != 0.0D || marginBottom != 0.0D || marginLeft != 0.0D || marginRight != 0.0D || hasSpacing();
    }

    private boolean hasDivisors()
    {
        return horizontalDivisor != 1.0D || verticalDivisor != 1.0D;
    }

    private boolean hasCenterScale()
    {
        return horizontalCenter != 1.0D || verticalCenter != 1.0D;
    }

    public final boolean hasSpacing()
    {
        // Needs both spacings to be non-zero: horizontal 5 with vertical 0 gives false.
        return horizontalSpacing != 0.0D && verticalSpacing != 0.0D;
    }

    public final boolean lacksSpacing()
    {
        return !hasSpacing();
    }

    /**
     * Fills r, or a new rectangle when r is null. Without spacing, the right and bottom margins
     * become the max corner directly. With spacing, the max corner is the left margin plus
     * horizontal spacing and the top margin plus vertical spacing: left 10 and spacing 100 give
     * max x 110.
     */
    public final DoubleRect toRect(DoubleRect r)
    {
        if(r == null)
            r = new DoubleRect();
        r.min.x = marginLeft;
        r.min.y = marginTop;
        r.max.x = lacksSpacing() ? marginRight : marginLeft + horizontalSpacing;
        r.max.y = lacksSpacing() ? marginBottom : marginTop + verticalSpacing;
        return r;
    }

    public final int getSliceIndex()
    {
        return sliceIndex;
    }

    public final double getScaleMin()
    {
        return scaleMin;
    }

    public final double getScaleMax()
    {
        return scaleMax;
    }

    public final int getAgeLevel()
    {
        return ageLevel;
    }

    public final int getPageCount()
    {
        return pageCount;
    }

    public final Point2D.Double getDivisor()
    {
        // Null while both divisors are still 1.
        if(!hasDivisors())
            return null;
        else
            return new Point2D.Double(horizontalDivisor, verticalDivisor);
    }

    public final Point2D.Double getCenterScale()
    {
        if(!hasCenterScale())
            return null;
        else
            return new Point2D.Double(horizontalCenter, verticalCenter);
    }

    /**
     * Appends to r, or to a new buffer when r is null. The version is always written, as the text
     * null when unset. Label and group are escaped with TextNode.escape, and mtm is left out when
     * it equals ctm.
     */
    public final StringBuffer appendXml(StringBuffer r)
    {
        if(r == null)
            r = new StringBuffer();
        r.append("<v>" + version + "</v>");
        if(label != null)
            r.append("<p>" + TextNode.escape(label) + "</p>");
        if(group != null)
            r.append("<g>" + TextNode.escape(group) + "</g>");
        if(marginTop != 0.0D)
            r.append("<mt>" + marginTop + "</mt>");
        if(marginBottom != 0.0D)
            r.append("<mb>" + marginBottom + "</mb>");
        if(marginLeft != 0.0D)
            r.append("<ml>" + marginLeft + "</ml>");
        if(marginRight != 0.0D)
            r.append("<mr>" + marginRight + "</mr>");
        if(horizontalSpacing != 0.0D)
            r.append("<hs>" + horizontalSpacing + "</hs>");
        if(verticalSpacing != 0.0D)
            r.append("<vs>" + verticalSpacing + "</vs>");
        if(horizontalDivisor != 1.0D)
            r.append("<hd>" + horizontalDivisor + "</hd>");
        if(verticalDivisor != 1.0D)
            r.append("<vd>" + verticalDivisor + "</vd>");
        if(horizontalCenter != 1.0D)
            r.append("<hc>" + horizontalCenter + "</hc>");
        if(verticalCenter != 1.0D)
            r.append("<vc>" + verticalCenter + "</vc>");
        if(contentTimestamp != null)
            r.append("<ctm>" + contentTimestamp + "</ctm>");
        if(modifiedTimestamp != null && !modifiedTimestamp.equals(contentTimestamp))
            r.append("<mtm>" + modifiedTimestamp + "</mtm>");
        if(sliceIndex != -1)
            r.append("<sld>" + sliceIndex + "</sld>");
        if(scaleMin != 0.0D)
            r.append("<smin>" + scaleMin + "</smin>");
        if(scaleMax != 0.0D)
            r.append("<smax>" + scaleMax + "</smax>");
        if(ageLevel != -1)
            r.append("<agld>" + ageLevel + "</agld>");
        if(pageCount != -1)
            r.append("<pc>" + pageCount + "</pc>");
        return r;
    }

    public final String toString()
    {
        return label;
    }

    public String version;
    public String label;
    public String group;
    public Vector children;
    public double marginTop;
    public double marginBottom;
    public double marginLeft;
    public double marginRight;
    public double horizontalSpacing;
    public double verticalSpacing;
    public double horizontalDivisor;
    public double verticalDivisor;
    public double horizontalCenter;
    public double verticalCenter;
    public String contentTimestamp;
    public String modifiedTimestamp;
    public int sliceIndex;
    public int ageLevel;
    public int pageCount;
    public double scaleMin;
    public double scaleMax;
    public boolean flagged;
    private ImageSource parent;

    {
        // These defaults are set before the constructor body runs. appendXml and the has methods
        // treat them as unset.
        version = null;
        label = null;
        group = null;
        children = null;
        marginTop = 0.0D;
        marginBottom = 0.0D;
        marginLeft = 0.0D;
        marginRight = 0.0D;
        horizontalSpacing = 0.0D;
        verticalSpacing = 0.0D;
        horizontalDivisor = 1.0D;
        verticalDivisor = 1.0D;
        horizontalCenter = 1.0D;
        verticalCenter = 1.0D;
        contentTimestamp = null;
        modifiedTimestamp = null;
        sliceIndex = -1;
        ageLevel = -1;
        pageCount = -1;
        scaleMin = 0.0D;
        scaleMax = 0.0D;
        flagged = false;
    }
}
