/*
 * Loads small page or thumbnail icons in the background and caches them by path. getIcon returns a
 * cached icon, or queues a request and returns null. A single fetcher thread, started by the
 * constructor, waits on pendingRequests and fetches each request whose filter still accepts its
 * target. It scales the image down to the icon size and hands it to deliver, which stores it in
 * iconMap and calls the filter back. stop sets the shared stopped flag under the pendingRequests
 * lock and joins the thread; start can create a new one afterwards.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DebugLog;
import com.valvonex.libndy.FormattedException;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UrlUtils;

import java.awt.Component;
import java.awt.Image;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;

final class IconCache {
  Component component;
  gP viewer;
  Icon missingIcon = null;
  /**
   * Finished icons keyed by path, guarded by their own lock, which is separate from the
   * pendingRequests lock.
   */
  HashMap iconMap = new HashMap();
  int iconWidth, iconHeight;
  /**
   * Queued requests keyed by path; also the monitor the fetcher waits on and the lock that guards
   * stopped.
   */
  Hashtable pendingRequests = new Hashtable();
  boolean stopped = true;
  Thread fetcherThread = null;

  /**
   * One queued fetch: the path keys both maps, the target describes what to load, and the filter
   * decides whether the load is still wanted and is called back with the result.
   */
  private final class PendingRequest {
    final String path;
    final Object target;
    final ObjectFilter filter;
    /**
     * Set after the first failure, so a second failure delivers the missing icon instead of
     * queuing the request again.
     */
    boolean retried = false;
    PendingRequest(String theFile, Object theTarget, ObjectFilter theFilter) {
      path = theFile;
      target = theTarget;
      filter = theFilter;
    }
    final boolean isMatch() {
      return filter.accepts(target);
    }
    /**
     * Stores the icon before calling the filter back, so a getIcon call made from process for the
     * same path already finds it.
     */
    final void deliver(Icon result) {
      synchronized (iconMap) {
        iconMap.put(path, result);
      }
      filter.process(target);
    }
  }


  private void enqueueRequest(String path, Object target, ObjectFilter filter) {
    synchronized(pendingRequests) {
      // A path that is already queued keeps its first request; later calls for it are dropped
      // until the fetcher removes it.
      Object oldListener = pendingRequests.get(path);
      if (oldListener == null) {
        if (DebugLog.debugEnabled) DebugLog.log("requestImage: added new listener for file " + path);
        PendingRequest request = new PendingRequest(path, target, filter);
        pendingRequests.put(path, request);
        if (DebugLog.debugEnabled) DebugLog.log("requestImage: number of listeners: " + pendingRequests.size());
        pendingRequests.notify();
      }
    }
  }


  IconCache(Component theComponent, gP theViewer, int theIconWidth, int theIconHeight, Icon theMissingIcon) {
    component = theComponent;
    viewer = theViewer;
    iconWidth = theIconWidth;
    iconHeight = theIconHeight;
    missingIcon = theMissingIcon;
    start();
  }

  final void start() {
    if (DebugLog.debugEnabled) {
      String message = "Starting icon cache " + this;
    }
    synchronized (pendingRequests) {
      // Checked under the lock, so a second start while the thread runs creates no extra thread.
      if (stopped) {
        stopped = false;
        fetcherThread = new Thread() {
          public final void run() {
            setName("IconImageFetcherThread");
            int retries = UrlUtils.retryCount;
            while (true) {
              PendingRequest request = null;
              try {
                // pause between requests in server mode
                if (viewer.isServerMode()) sleep(2500);
                synchronized (pendingRequests) {
                  if (stopped) return;
                  // Every request looked at is removed. Ones whose filter no longer accepts their
                  // target are dropped, and the scan stops at the first accepted one.
                  for (Enumeration requests = pendingRequests.elements(); requests.hasMoreElements(); ) {
                    PendingRequest newRequest = (PendingRequest)requests.nextElement();
                    // request popped from queue, also remove it from map
                    pendingRequests.remove(newRequest.path);
                    if (newRequest.isMatch()) {
                      request = newRequest;
                      break;
                    }
                  }
                  // With nothing to do, waits until enqueueRequest, a retry or stop calls notify;
                  // the loop then rechecks stopped under the lock.
                  if (request == null) pendingRequests.wait();
                }
                if (request == null) {
                  retries = UrlUtils.retryCount;
                  continue;
                }
                ImageIcon result = null;
                if (request.target instanceof IconFactory) {
                  IconFactory iconFactory = (IconFactory)request.target;
                  PilotServer pilotServer = (PilotServer)viewer.server;
                  String thumbUrl;
                  if (!iconFactory.isThumbnailSource()) thumbUrl = viewer.documentSession.buildIconUrl(iconFactory);
                  else thumbUrl = pilotServer.getBaseUrl() + "thumbdata.jsp"
                    + "?file=" + Page.encode(request.path)
                    + "&px=" + iconWidth + "&py=" + iconHeight
                    + "&res=" + 0 + "&singlesepblack=0";
                  if (DebugLog.debugEnabled) DebugLog.log("requesting: " + thumbUrl);
                  result = new ImageIcon(UrlUtils.readBytes(new URL(thumbUrl)));
                  // An empty or unreadable image counts as a failure; marking retried first makes
                  // the catch below deliver the missing icon at once.
                  if (!(result.getIconWidth() > 0 && result.getIconHeight() > 0)) {
                    request.retried = true;
                    throw new FormattedException("Zero size icon");
                  }
                } else {
                  Page page = (Page)request.target;
                  String gurl;
                  // The page is identified by its file name, else by its gif file name, else by
                  // its alternate source, each URL-encoded.
                  if (page.getFileName() != null) gurl = "file=" + Page.encode(page.getFileName());
                  else if (page.getGifFileName() != null) gurl = "gifile=" + Page.encode(page.getGifFileName());
                  else                                    gurl = "gifile=" + Page.encode(page.getAltSource());

                  if (page.getPageNumber() != null) gurl += "&pageno=" + page.getPageNumber();

                  gurl += "&px=" + iconWidth + "&py=" + iconHeight
                       + "&res=" + 0 + "&singlesepblack=" + 0;

                  gurl += viewer.getMsiParam();
                  gurl += viewer.getAaParam();
                  gurl += viewer.getVqParam();

                  ServerResponseParser prq = viewer.server.request(viewer.getPageImage(), gurl);
                  // Only a response with a previewQuality of 0 yields an icon; otherwise result
                  // stays null and nothing is delivered.
                  if (prq.previewQuality == 0) {
                    PageImage pageImage = prq.imageMetrics;
                    result = new ImageIcon(pageImage.getFilteredImage(component, null));
                  }
                }
                // A stop during the fetch discards the result instead of delivering it.
                if (stopped) return;
                if (result != null) {
                  // resize image if necessary
                  int w = (iconWidth != 0 ? iconWidth : result.getIconWidth());
                  int h = (iconHeight != 0 ? iconHeight : result.getIconHeight());
                  if (result.getIconHeight() > h || result.getIconWidth() > w) {
                    result = new ImageIcon(result.getImage().getScaledInstance(w, h, Image.SCALE_SMOOTH));
                  }
                  request.deliver(result);
                }
                retries = UrlUtils.retryCount;
              } catch(ThreadDeath t) {
                if (DebugLog.debugEnabled) DebugLog.log("IconImageFetcher thread stopped (1)!");
                // ThreadDeath is rethrown so the thread really ends.
                throw t;
              } catch(InterruptedException t) {
                if (DebugLog.debugEnabled) DebugLog.log("IconImageFetcher interrupted (1)!");
              } catch(Throwable t) {
                // A socket error only uses up the retry budget, which counts down from
                // UrlUtils.retryCount. Once that reaches 0, or for any other error, the request's
                // own retry rule below applies.
                if (retries > 0 && t instanceof SocketException) {
                  if (DebugLog.debugEnabled) DebugLog.log("SocketException catched in IconImageFetcher thread; will retry " + retries + " more times: " + t.toString());
                  retries--;
                } else {
                  if (DebugLog.debugEnabled) DebugLog.log(Messages.format("ViewReceiveError", new Object[] {viewer.currentPage.getPageName()} ));
                  if (request != null) {
                    // On the first failure the request goes back into the queue once; on the
                    // second the missing icon is stored, so the filter is still called back.
                    if (request.retried) {
                      request.deliver(missingIcon);
                      if (DebugLog.debugEnabled) DebugLog.log("Disabled listener for file " + request.path);
                    } else {
                      request.retried = true;
                      if (DebugLog.debugEnabled) DebugLog.log("Try once more for file " + request.path);
                      synchronized (pendingRequests) {
                        pendingRequests.put(request.path, request);
                        pendingRequests.notify();
                      }
                    }
                  }
                  retries = UrlUtils.retryCount;
                }
                try {
                  sleep(1000);
                } catch(ThreadDeath death) {
                  if (DebugLog.debugEnabled) DebugLog.log("IconImageFetcher thread stopped (2)!");
                  throw death;
                } catch(Throwable ot) {
                  // ignore exceptions
                }
              }
            }
          }
        };
        fetcherThread.start();
      }
    }
  }

  /**
   * Sets stopped and wakes the fetcher under the lock, drops queued requests, then waits for the
   * thread to end. A fetch in progress finishes first and its result is discarded; any exception
   * here is only logged.
   */
  final void stop() {
    if (DebugLog.debugEnabled) {
      String message = "Stopping icon cache " + this;
    }
    try {
      synchronized (pendingRequests) {
        stopped = true;
        pendingRequests.notify();
        pendingRequests.clear();
      }
      fetcherThread.join();
      fetcherThread = null;
    } catch (Throwable t) {
      if (DebugLog.debugEnabled) DebugLog.log(t.toString());
      // ignore exceptions
    }
  }

  /**
   * The filter's process method is called with target once the icon, or the missing icon, has been
   * stored, so the caller can ask again at that point.
   */
  final Icon getIcon(String path, Object target, ObjectFilter filter) {
    Icon result = null;
    synchronized (iconMap) {
      result = (Icon)iconMap.get(path);
      if (result != null) return result;
    }
    this.enqueueRequest(path, target, filter);
    return null;
  }

}
