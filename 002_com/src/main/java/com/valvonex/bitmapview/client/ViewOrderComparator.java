/*
 * Orders ImageViews by resX in ascending order. Ties are broken by the area where each view's
 * rectangle intersects the cache's current view, smaller first. Example: equal resX with
 * intersection areas 10 and 25 gives -1.
 */
package com.valvonex.bitmapview.client;

import java.util.Comparator;

import com.valvonex.core.DoubleRect;

final class ViewOrderComparator
    implements Comparator
{

    ViewOrderComparator(ImageViewCache cache)
    {
        this.cache = cache;
    }

    public final int compare(Object o, Object o1)
    {
        PageState l = ((ImageView)o).bounds;
        PageState r = ((ImageView)o1).bounds;
        double i = l.resX;
        double j = r.resX;
        if(i < j)
            return -1;
        if(i > j)
            return 1;
        DoubleRect view = cache.currentView.getRect();
        i = ((DoubleRect)l.getRect().createIntersection(view)).area();
        j = ((DoubleRect)r.getRect().createIntersection(view)).area();
        if(i < j)
            return -1;
        return i > j ? 1 : 0;
    }

    private ImageViewCache cache;
}
