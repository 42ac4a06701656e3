/*
 * Shared preview cache. Callers register a view request keyed by their callback, and the cache
 * either satisfies it from views already fetched or wakes a background ImageFetcher, sometimes
 * through a delay thread. The requests table serves as the lock and wait/notify monitor for
 * request state. The fetcher fills the views list, byte total and master view. clear empties the
 * cache and restarts the fetcher, and close stops it.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.awt.Toolkit;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.valvonex.core.Log;

public final class PreviewCache
{
	int				maxViewCount;
	int				maxBytes;
	boolean		closing = false;
	int			imageQuality = 0;

	Hashtable	requests = new Hashtable();
	Vector		views = new Vector();
	private Toolkit toolkit = Toolkit.getDefaultToolkit();

	AnnotationSource	connection;
	Component	component;

	ImageView	masterView = null;
	boolean		masterPending = true;
	int			cachedBytes = 0;

	private ImageFetcher		fetcher = new ImageFetcher(this);

	/**
	 * Stores a copy of the view under the caller, creating the caller's entry on first use. If
	 * selectViews finds the cached views sufficient, nothing else happens. Otherwise this caller's
	 * preview in flight is cancelled and the fetcher is woken, either immediately or through a
	 * CacheDelayThread when an earlier request is outstanding and the callback's count is
	 * positive.
	 */
	public final void requestPreview(ViewCallback caller, PageState view)
	{
		synchronized(requests)
		{
			Object objCache = requests.get(caller);
			ImageViewCache cache;
			if(objCache == null)
			{
				cache = new ImageViewCache(this);
				requests.put(caller, cache);
			}
			else
				cache = (ImageViewCache)objCache;
			cache.setView(caller, view.copy((Vector)null));
			if(cache.selectViews())
			{
				// done, no need to notify thread...
			}
			else
			{
				fetcher.cancelPreview(caller);

				// lastRequest is null before a caller's first request and after clear, so that
				// request wakes the fetcher at once.
				boolean fetcherIsIdle = cache.lastRequest == null;
				cache.lastRequest = new Date();

				if(cache.delayThread == null)
				{
					long count = cache.callback.getCount();
					if(!fetcherIsIdle && (count > 0))
					{
						CacheDelayThread delayThread = new CacheDelayThread(cache, count);
						delayThread.start();
						cache.delayThread = delayThread;
					}
					else
					{
						// notify is legal here because this code already holds the lock on
						// requests.
						cache.owner.requests.notify();
					}
				}
			}
		}
	}

	public final void cancelRequest(ViewCallback caller)
	{
		synchronized(requests)
		{
			Object objCache = requests.get(caller);
			if(objCache != null)
			{
				requests.remove(caller);
			}
		}
	}

	public PreviewCache(Component parent, AnnotationSource connection, int maxViewCount, int maxBytes)
	{
		this.connection = connection;
		component = parent;
		this.maxViewCount = maxViewCount;
		this.maxBytes = maxBytes;

		// The fetcher starts immediately and waits on requests until work arrives.
		fetcher.start();
	}

	public final void setImageQuality(int quality)
	{
		imageQuality = quality;
	}

	/**
	 * Sets closing and wakes the fetcher so it returns, resets every request so none looks
	 * pending, and waits for the thread to end. It then empties the views, makes the next image
	 * the master again and starts a new fetcher.
	 */
	public final void clear()
	{
		synchronized(requests)
		{
			closing = true;
			requests.notify();

			Enumeration enum0 = requests.elements();
			while(enum0.hasMoreElements())
			{
				ImageViewCache cache = (ImageViewCache)enum0.nextElement();
				cache.dirty = false;
				cache.lastRequest = null;
			}
		}
		// An interrupted join is ignored, and the reset continues anyway.
		try {fetcher.join();} catch(InterruptedException e) {}
		masterPending = true;
		views.removeAllElements();
		cachedBytes = 0;
		closing = false;

		fetcher = new ImageFetcher(this);
		fetcher.start();
	}

	/**
	 * Stops the fetcher as clear does, but also interrupts and joins each delay thread and starts
	 * no replacement; closing stays true, and any exception is only logged.
	 */
	public final void close()
	{
		try
		{
			synchronized(requests)
			{
				closing = true;
				requests.notify();
			}
			Enumeration enum0 = requests.elements();
			while(enum0.hasMoreElements())
			{
				ImageViewCache cache = (ImageViewCache)enum0.nextElement();
				Thread delayThread = cache.delayThread;
				if(delayThread != null)
				{
					if(Log.enabled)
						Log.log("Closing delayThread");
					delayThread.interrupt();
					delayThread.join();
				}
			}
			fetcher.join();
		}
		catch(Throwable e)
		{
			if(Log.enabled)
				Log.log(e.toString());
		}
	}
}
