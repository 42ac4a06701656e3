/*
 * Orders ImageViews by aspectDistance to the cache's current view, largest first, so a sorted list
 * ends with the smallest distance. Equal distances compare as 0.
 */
package com.valvonex.bitmapview.client;

import java.util.Comparator;

final class ViewDistanceComparator
    implements Comparator
{

    ViewDistanceComparator(ImageViewCache cache)
    {
        this.cache = cache;
    }

    public final int compare(Object o, Object o1)
    {
        ImageView l = (ImageView)o;
        ImageView r = (ImageView)o1;
        double lc = l.aspectDistance(cache.currentView);
        double rc = r.aspectDistance(cache.currentView);
        if(lc > rc)
            return -1;
        return lc < rc ? 1 : 0;
    }

    private ImageViewCache cache;
}
