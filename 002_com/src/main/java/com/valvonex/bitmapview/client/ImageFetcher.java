/*
 * Runs as a background thread that picks the highest-ranked pending preview request from the
 * shared cache, fetches that image from the server and merges it into the cache's view list.
 * Request selection happens under the lock on the cache's requests table, and the thread waits on
 * that table when nothing can be requested, so callers must notify it after adding work. Each
 * result may become the master view and may evict weaker or older views to keep within the count
 * and byte limits. All waiting requests then reselect their views. Socket errors are retried a
 * limited number of times; other failures are reported on the Swing event thread.
 */
package com.valvonex.bitmapview.client;

import java.net.SocketException;
import java.util.Enumeration;

import javax.swing.SwingUtilities;

import com.valvonex.core.Log;
import com.valvonex.core.NetworkUtil;

final class ImageFetcher extends Thread
{
	/**
	 * Request being served; cancelPreview reads it from other threads, and it is cleared at the
	 * top of each loop pass.
	 */
	ImageViewCache	currentRequest = null;
	/**
	 * Sequence number of the server request in flight, or 0 when none; cancelPreview sends a
	 * cancel only when it is nonzero.
	 */
	int				currentSeq = 0;
	final PreviewCache cache;

	ImageFetcher(PreviewCache cache)
	{
		super();
		this.cache = cache;
	}

	/**
	 * Asks the server to drop the preview in flight when it belongs to the caller or is a
	 * high-quality follow-up, naming it by sequence number. A successful cancel clears
	 * lowQualityFound, so the next fetch for that request no longer asks for high quality.
	 */
	public final void cancelPreview(ViewCallback caller)
	{
		synchronized(cache.requests)
		{
			// Reads both fields once, so the checks and the posted number agree even if the
			// fetcher thread updates them meanwhile.
			ImageViewCache cacheOfcurrentRequest = currentRequest;
			int sixteenBitMask = currentSeq;
			if( (cacheOfcurrentRequest != null)
			&&	((cacheOfcurrentRequest.callback == caller) || cacheOfcurrentRequest.lowQualityFound)
			&&	(sixteenBitMask != 0))
			{
				if(Log.enabled)
					Log.log("Cancel preview: seq=" + sixteenBitMask);

				String postData = "hs=" + sixteenBitMask;
				try
				{
					cache.connection.server.openStream(13, postData);
					cacheOfcurrentRequest.lowQualityFound = false;
				}
				catch(Exception e)
				{
					System.out.println("Cancel preview failed with exception: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}

	public final void run()
	{
		setName("ImageFetcherThread");

		// Starts at 1 and is incremented before use, wrapping from 99 back to 1, so a sequence
		// number is never 0, the value that means nothing is in flight.
		int seq = 1;
		int retries = NetworkUtil.maxRetries;
		while (true)
		{
			seq++;
			if(seq == 99)
				seq = 1;

			try
			{
				currentRequest = null;
				synchronized(cache.requests)
				{
					if(cache.closing)
						return;

					// First pass keeps the request accepted by canRequest(true) with the highest
					// getSelectionIndex(false); an index must be at least 0 to win, and on ties
					// the first one enumerated stays.
					int bestPriority = -1;
					Enumeration enum0 = cache.requests.elements();
					while(enum0.hasMoreElements())
					{
						ImageViewCache cache = (ImageViewCache)enum0.nextElement();
						if(cache.canRequest(true))
							if(cache.callback.getSelectionIndex(false) > bestPriority)
							{
								currentRequest = cache;
								bestPriority = cache.callback.getSelectionIndex(false);
							}
					}

					// Second pass, run only if the first found nothing, ranks requests accepted by
					// canRequest(false) using getSelectionIndex(true).
					bestPriority = -1;
					if(currentRequest == null)
					{
						enum0 = cache.requests.elements();
						while(enum0.hasMoreElements())
						{
							ImageViewCache cache = (ImageViewCache)enum0.nextElement();
							if(cache.canRequest(false))
								if(cache.callback.getSelectionIndex(true) > bestPriority)
								{
									currentRequest = cache;
									bestPriority = cache.callback.getSelectionIndex(true);
								}
						}
					}

					// Nothing to fetch: releases the lock and sleeps until requestPreview, clear
					// or close calls notify.
					if(currentRequest == null)
						cache.requests.wait();
				}
				if(currentRequest != null)
				{
					// Set before the network call, so cancelPreview can target this request while
					// it is running.
					currentSeq = seq;
					PageState					view = currentRequest.currentView;
					CollaborationResponse parser;

					StringBuffer postData = new StringBuffer(cache.connection.buildQueryString(true));
					postData.append(view.toUrlParams(cache.imageQuality, cache.connection.getSeamBox(view.displayMode)));

					postData.append("&hs=" + currentSeq);
					if(currentRequest.lowQualityFound)
						postData.append("&hq=1");
					if(Log.enabled)
						Log.log("request preview: " + view.toString() +
									"; high quality=" + currentRequest.lowQualityFound +
									"; seq=" + currentSeq);
					try
					{
						if(cache.connection.isLoading())
							cache.connection.setLoading(true);
						parser = cache.connection.server.openItem(view, postData.toString());
					}
					finally
					{
						if(cache.connection.isLoading())
							cache.connection.setLoading(false);
					}
					// Reset as soon as the reply arrives, so a later cancel no longer names a
					// finished request.
					currentSeq = 0;

					ImageView newView;
					// A canceled reply is dropped, and continue also skips the retry-counter reset
					// at the bottom of the loop.
					if(parser.canceled)
					{
						if(Log.enabled)
							Log.log("Retrieved canceled preview: " + view.toString() +
								"; quality=" + parser.quality);
						continue;
					}

					newView = parser.extraInfo;

					if(Log.enabled)
						Log.log("Retrieved image area: " + newView.bounds.toString() +
								"; quality=" + parser.quality);

					// If the cache started closing during the fetch, the result is discarded and
					// the thread ends.
					if(cache.closing)
						return;

					Enumeration enum0;
					// The first image after construction or clear becomes the master without any
					// checks.
					if(cache.masterPending)
					{
						cache.masterPending = false;
						cache.masterView = newView;
						if(Log.enabled)
							Log.log("Master is now: " + cache.masterView.bounds.toString());
					}
					else
					{
						// A later image replaces the master only if its area is at least the
						// viewport's, its resX is at least the master's, and its stripes are no
						// higher. For example, with an 800x600 viewport (area 480000), a 1000x600
						// image qualifies on area.
						double wndArea = cache.connection.getViewport().getRect().area();
						double newArea = newView.bounds.getRect().area();
						if( (newArea >= wndArea)
						&&	(cache.masterView.bounds.resX <= newView.bounds.resX)
						&&	(cache.masterView.stripes >= newView.stripes))
						{
							cache.masterView = newView;
							if(Log.enabled)
								Log.log("Master is now: " + cache.masterView.bounds.toString() +
										"; quality=" + cache.masterView.stripes);
						}
					}

					// Removes at most one non-master view whose bounds are equivalent and whose
					// stripes are at least the new view's; the break also ends enumeration of the
					// Vector once it has been modified.
					enum0 = cache.views.elements();
					while(enum0.hasMoreElements())
					{
						ImageView cachedView = (ImageView)enum0.nextElement();
						if( cachedView != cache.masterView
						&& (cachedView.bounds.isEquivalent(newView.bounds, true)
						&& (newView.stripes <= cachedView.stripes)))
						{
							if(Log.enabled)
								Log.log("Removing: " + cachedView.bounds.toString() +
										"; quality=" + cachedView.stripes + " because better view available (quality=" + newView.stripes + ")");
							cache.views.remove(cachedView);
							cache.cachedBytes -= cachedView.byteSize;
							break;
						}
					}

					// Evicts from the front, where the oldest views sit because new ones are
					// appended, until the new view fits. The count must drop below maxViewCount,
					// and the cached bytes plus the new view's size must not exceed maxBytes; a
					// limit of 0 or less is ignored. For example, with maxViewCount 3 and 3 views,
					// one is evicted and the new view is added to make 3. The master is passed
					// over, and if it is the only view left the loop stops even while over the
					// limit.
					while(	!cache.views.isEmpty()
					&&	(((cache.maxViewCount > 0) && (cache.views.size() >= cache.maxViewCount))
					||	((cache.maxBytes > 0) && ((cache.cachedBytes + newView.byteSize) > cache.maxBytes))))
					{
						ImageView cachedView = (ImageView)cache.views.elementAt(0);
						if(cachedView == cache.masterView)
						{
							if(cache.views.size() >= 2)
								cachedView = (ImageView)cache.views.elementAt(1);
							else
								break;
						}
						if(Log.enabled)
							Log.log("Removing: " + cachedView.bounds.toString() +
									" because cache limit reached");
						cache.views.remove(cachedView);
						cache.cachedBytes -= cachedView.byteSize;
					}

					cache.views.add(newView);
					cache.cachedBytes += newView.byteSize;
					if(Log.enabled)
					{
						Log.log("Image retrieved; Cache: " + cache.views.size() +
								" views, " + (cache.cachedBytes / 1024) + " kBytes");
					}

					// Re-locks so that every request accepted by canRequest(false) reselects from
					// the updated view list.
					synchronized(cache.requests)
					{
						enum0 = cache.requests.elements();
						while(enum0.hasMoreElements())
						{
							ImageViewCache current = (ImageViewCache)enum0.nextElement();
							if(current.canRequest(false))
							{
								current.selectViews();
							}
						}
					}

					// When the server returns a file name, it is asked to delete that preview
					// through stream 4; a failure is only logged.
					if(parser.fileName != null)
					{
						String postData2 = "url=" + parser.fileName;
						try
						{
							cache.connection.server.openStream(4, postData2);
						} catch(Throwable e)
						{
							if(Log.enabled)
								Log.log("Preview delete failed: " + e.toString());
						}
					}
				}
				// Reached only after a pass without exceptions, so the retry budget applies to
				// consecutive socket failures.
				retries = NetworkUtil.maxRetries;
			}
			catch(ThreadDeath e)
			{
				if(Log.enabled)
					Log.log("ImageFetcher thread stopped (1)!");

				// ThreadDeath is rethrown so the thread really stops.
				throw e;
			}
			catch(Throwable t)
			{
				// SocketExceptions are retried while the budget lasts. When it runs out, or for
				// any other error, the current request is marked not dirty, the error goes to
				// ViewErrorReporter on the event thread and the budget is restored.
				if( (retries > 0)	&& (t instanceof SocketException))
				{
					if(Log.enabled)
						Log.log("SocketException catched in ImageFetcher thread; will retry " + retries + " more times: " + t.toString());
					retries -= 1;
				}
				else
				{
					if(currentRequest != null)
						currentRequest.dirty = false;

					ViewErrorReporter reporter = new ViewErrorReporter(this, t);
					SwingUtilities.invokeLater(reporter);
					retries = NetworkUtil.maxRetries;
				}
				try
				{
					// Pauses one second after every failure, whether it will be retried or was
					// reported.
					sleep(1000);
				}
				catch(ThreadDeath e)
				{
					if(Log.enabled)
						Log.log("ImageFetcher thread stopped (2)!");
					throw e;
				}
				catch(Throwable u)
				{
					// ignore
				}
			}
		}
	}
}
