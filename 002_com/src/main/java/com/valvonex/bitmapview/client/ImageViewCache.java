/*
 * Chooses which cached ImageViews of a PreviewCache to show for the current page view, and
 * throttles requests for new ones. setView has to come first, because selectViews reads
 * currentView and callback, and scheduleRequest asks callback for its delay. selectViews filters
 * and reorders owner.views, clears unused caches, reports the result and leaves dirty set when no
 * exact view was found. canRequest then allows a request only while dirty and with no delay thread
 * pending.
 */
package com.valvonex.bitmapview.client;

import java.awt.geom.Area;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import com.valvonex.core.DoubleRect;
import com.valvonex.core.Log;

final class ImageViewCache
{

    ImageViewCache(PreviewCache c)
    {
        dirty = false;
        lastRequest = null;
        delayThread = null;
        lowQualityFound = false;
        qualityComparator = new ViewDistanceComparator(this);
        new ViewOrderComparator(this);
        owner = c;
    }

    /**
     * The very first request notifies at once. Later ones wait callback.getCount() milliseconds
     * unless that is zero or less. While a delay thread runs, only lastRequest changes, which
     * pushes its deadline back. notify needs the caller to hold the monitor of owner.requests.
     */
    final void scheduleRequest()
    {
        boolean noLimit = lastRequest == null;
        lastRequest = new Date();
        if(delayThread != null)
            return;
        long delay = callback.getCount();
        if(noLimit || delay <= 0L)
        {
            owner.requests.notify();
        } else
        {
            CacheDelayThread ddt;
            (ddt = new CacheDelayThread(this, delay)).start();
            delayThread = ddt;
        }
    }

    final boolean canRequest(boolean fullhires)
    {
        // Once a covering low-quality view has been found for this view, full hi-res requests are
        // refused.
        return (!fullhires || !lowQualityFound) && dirty && delayThread == null;
    }

    final synchronized void setView(ViewCallback calldest, PageState area)
    {
        callback = calldest;
        currentView = area;
        // Cleared here because selectViews recomputes it for the new view.
        lowQualityFound = false;
    }

    final synchronized boolean selectViews()
    {
        boolean foundHiRes = false;
        Vector cachedImages = new Vector();
        if(Log.enabled)
            Log.log("Current view area: " + currentView.toString());
        for(Enumeration e = owner.views.elements(); e.hasMoreElements();)
        {
            ImageView src;
            // Candidates are views equivalent to the current view. An exact match must also
            // contain the view at equal resolution, and it counts as hi-res only with stripes 0.
            if((src = (ImageView)e.nextElement()).bounds.isEquivalent(currentView, false))
            {
                cachedImages.add(src);
                if(src.bounds.contains(currentView) && AnnotationSource.sameValue(src.bounds.resX, currentView.resX) && AnnotationSource.sameValue(src.bounds.resY, currentView.resY))
                    if(src.stripes == 0)
                    {
                        if(Log.enabled)
                            Log.log("Found matching view");
                        foundHiRes = true;
                    } else
                    if(!foundHiRes)
                    {
                        if(Log.enabled)
                            Log.log("Found covering view in low quality");
                        lowQualityFound = true;
                    }
            }
        }

        if(Log.enabled)
            Log.log("Useable views: " + cachedImages.size());
        if(cachedImages.size() > 1)
        {
            // Sorted by distance in descending order, so better matches sit toward the end and
            // each earlier view is tested against all later ones.
            Collections.sort(cachedImages, qualityComparator);
            if(Log.enabled)
            {
                Log.log("Sorted views:");
                Enumeration e = cachedImages.elements();
                while(e.hasMoreElements()) 
                {
                    ImageView candidate = (ImageView)e.nextElement();
                    Log.log("View: " + candidate.bounds.toString() + "; quality=" + candidate.stripes);
                }

            }
            // Walking downward keeps the indices of unvisited views valid after removals. The last
            // view and masterView are never removed in this loop.
            for(int i = cachedImages.size() - 2; i >= 0; i--)
            {
                ImageView currval = (ImageView)cachedImages.elementAt(i);
                if(cachedImages.elementAt(i) != owner.masterView)
                {
                    if(foundHiRes && currval.bounds.resX > currentView.resX && currval.bounds.resY > currentView.resY)
                    {
                        if(Log.enabled)
                            Log.log("Removing too high-res views: " + i);
                        cachedImages.removeElementAt(i);
                    } else
                    {
                        Area visibleArea = new Area(currval.bounds.getRect());
                        for(int j = i + 1; j < cachedImages.size(); j++)
                        {
                            ImageView filtval = (ImageView)cachedImages.elementAt(j);
                            visibleArea.subtract(new Area(filtval.bounds.getRect()));
                            if(visibleArea.isEmpty())
                            {
                                if(Log.enabled)
                                    Log.log("Removing covered views: " + i);
                                cachedImages.removeElementAt(i);
                                break;
                            }
                        }

                    }
                }
            }

            Log.log("Pre-filtered views:");
            Enumeration e = cachedImages.elements();
            while(e.hasMoreElements()) 
            {
                ImageView candidate = (ImageView)e.nextElement();
                Log.log("View: " + candidate.bounds.toString() + "; quality=" + candidate.stripes);
            }

            DoubleRect pv = currentView.getRect();
            // Grows the view into a 3x3 block around itself: x 100, y 200, 50 by 40 becomes x 50,
            // y 160, 150 by 120. The block is then clipped to the full region.
            pv.setRect(pv.getMinX() - pv.getWidth(), pv.getMinY() - pv.getHeight(), pv.getWidth() * 3D, pv.getHeight() * 3D);
            Area finalView;
            (finalView = new Area(pv)).intersect(new Area(owner.connection.getFullRegion().getRect()));
            // Subtracts views from the best one downward. Once they cover the whole block, every
            // earlier view except masterView is dropped.
            for(int i = cachedImages.size() - 1; i > 0; i--)
            {
                ImageView otherwise = (ImageView)cachedImages.elementAt(i);
                Area shrinkingArea = new Area(otherwise.bounds.getRect());
                finalView.subtract(shrinkingArea);
                if(finalView.isEmpty())
                {
                    if(Log.enabled)
                        Log.log("Removing hidden views: " + i);
                    for(i--; i >= 0; i--)
                        if(cachedImages.elementAt(i) != owner.masterView)
                            cachedImages.removeElementAt(i);

                    break;
                }
            }

        }
        if(Log.enabled)
        {
            Log.log("Result is:");
            Enumeration e = cachedImages.elements();
            while(e.hasMoreElements()) 
            {
                ImageView candidate = (ImageView)e.nextElement();
                Log.log("View: " + candidate.bounds.toString() + "; quality=" + candidate.stripes);
            }

        }
        // Moves the chosen views, in their order, to the end of owner.views.
        for(Enumeration e = cachedImages.elements(); e.hasMoreElements();)
        {
            ImageView candidate;
            owner.views.removeElement(candidate = (ImageView)e.nextElement());
            owner.views.add(candidate);
        }

        // With 10 views and 3 chosen, the caches at indices 0 to 5 are cleared and the view at
        // index 6 is kept.
        int irlimit = owner.views.size() - cachedImages.size() - 1;
        for(int i = 0; i < irlimit; i++)
        {
            ImageView useless;
            (useless = (ImageView)owner.views.elementAt(i)).clearCache();
        }

        callback.setItems(cachedImages, foundHiRes);
        // dirty stays set while no exact view exists, which lets canRequest allow a fetch.
        dirty = !foundHiRes;
        return foundHiRes;
    }

    PageState currentView;
    final PreviewCache owner;
    ViewCallback callback;
    boolean dirty;
    /**
     * Time of the latest scheduleRequest call, which CacheDelayThread measures its deadline from.
     */
    Date lastRequest;
    /**
     * Non-null while a CacheDelayThread is waiting; that thread clears it under the owner.requests
     * lock.
     */
    Thread delayThread;
    boolean lowQualityFound;
    private Comparator qualityComparator;
    private Comparator orderComparator;
}
