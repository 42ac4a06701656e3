/*
 * Holds back a cache request notification until delayMillis have passed since the latest request.
 * If ImageViewCache.lastRequest moves later while it sleeps, it sleeps again. It then wakes
 * owner.requests and clears the cache's delayThread.
 */
package com.valvonex.bitmapview.client;

import java.util.Date;

import com.valvonex.core.Log;

final class CacheDelayThread extends Thread
{

    CacheDelayThread(ImageViewCache owner, long delay)
    {
        super();
        cache = owner;
        delayMillis = delay;
    }

    public final void run()
    {
        setName("DelayThread");
        if(Log.enabled)
            Log.log("Delaying request " + delayMillis + " ms");
        try
        {
            long wf = delayMillis;
            do
            {
                sleep(wf);
                long ct = (new Date()).getTime();
                // Example: delay 300, started at 0, new request at 200: waking at 300 leaves 200
                // ms, so it sleeps again and notifies at 500.
                if(cache.lastRequest != null && (wf = cache.lastRequest.getTime() + delayMillis - ct) > 0L)
                    continue;
                synchronized(cache.owner.requests)
                {
                    cache.owner.requests.notify();
                    cache.delayThread = null;
                }
                break;
            } while(true);
        }
        catch(ThreadDeath x)
        {
            if(Log.enabled)
                Log.log("ImageViewCache delay thread stopped!");
            throw x;
        }
        catch(Throwable x)
        {
            if(Log.enabled)
                Log.log("ImageViewCache delay caught exception: " + x);
            x.printStackTrace();
        }
    }

    private long delayMillis;
    private ImageViewCache cache;
}
