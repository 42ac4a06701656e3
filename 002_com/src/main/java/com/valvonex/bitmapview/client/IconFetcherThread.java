/*
 * Drains the IconCache request queue one entry per pass. It snapshots the queue under lock, takes
 * the first entry whose listener still wants it, and builds its icon either from a thumbnail URL
 * or through the server's openItem. The icon is shrunk to the cache size and delivered. When
 * nothing is wanted, the thread waits on listeners until addListener, a requeued retry or stop
 * calls notify. Socket errors are tolerated NetworkUtil.maxRetries times in a row. Other failures
 * give each entry one retry before the placeholder is delivered.
 */
package com.valvonex.bitmapview.client;

import java.awt.Image;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.ImageIcon;

import com.valvonex.core.Log;
import com.valvonex.core.MessageException;
import com.valvonex.core.Messages;
import com.valvonex.core.NetworkUtil;

final class IconFetcherThread extends Thread {

    IconFetcherThread(IconCache cache) {
        super();
        this.cache = cache;
    }

    public final void run() {
        this.setName("IconImageFetcherThread");
        // Remaining consecutive socket errors to tolerate; it is reset after every pass that
        // completes.
        int fileReceiveErrors = NetworkUtil.maxRetries;
        while (true) {
            ListenerEntry listenerEntry = null;
            try {
                if (cache.viewer.isServerBacked())
                    Thread.sleep(2500);
                Enumeration e;
                synchronized (cache.listeners) {
                    if (cache.stopped)
                        break;
                    // Iterating a clone lets entries be removed from the live table during the
                    // scan without holding its lock.
                    e = ((Hashtable)cache.listeners.clone()).elements();
                }
                // shouldFetch asks the list for its layout: not under the lock that painting the list takes
                while (e.hasMoreElements()) {
                    listenerEntry = (ListenerEntry)e.nextElement();
                    // Each examined entry leaves the queue; one whose listener no longer wants it
                    // is dropped, not requeued.
                    cache.listeners.remove(listenerEntry.fileName);
                    if (listenerEntry.listener.shouldFetch(listenerEntry.key))
                        break;
                    else
                        listenerEntry = null;
                }
                // When nothing was taken, the thread sleeps until notified, but only if the queue
                // is really empty and no stop is pending.
                if (listenerEntry == null)
                    synchronized (cache.listeners) {
                        if (cache.listeners.isEmpty() && !cache.stopped)
                            cache.listeners.wait();
                    }
                if (listenerEntry != null) {
                    ImageIcon icon = null;
                    // DocumentPage keys are fetched as bytes over a URL; every other key is
                    // treated as an ImageSource rendered through the server.
                    if (listenerEntry.key instanceof DocumentPage) {
                        DocumentPage loader = (DocumentPage)listenerEntry.key;
                        ServerConnection connection = (ServerConnection)cache.viewer.server;
                        // A server thumbnail URL is the connection name plus a query with the
                        // cache's width and height; otherwise the session supplies the URL.
                        String content = loader.isServerThumbnail() ?
                            connection.getName() +
                                "thumbdata.jsp?file=" +
                                ImageSource.urlEncode(listenerEntry.fileName) +
                                "&px=" + cache.width + "&py=" + cache.height + "&res=0&singlesepblack=0" :
                            cache.viewer.session.getThumbnailUrl(loader);
                        if (Log.enabled)
                            Log.log("requesting: " + content);
                        byte[] imageData = NetworkUtil.readBytes(new URL(content), null, null);
                        icon = new ImageIcon(imageData);
                        // failed is set before throwing, so the catch delivers the placeholder at
                        // once instead of requeuing.
                        if (icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0) {
                            listenerEntry.failed = true;
                            throw new MessageException("Zero size icon");
                        }
                    }
                    else {
                        ImageSource img = (ImageSource)listenerEntry.key;
                        // The first non-null source wins: image file as file=, else main gif path
                        // as gifile=, else override path as gifile=.
                        String parameters = img.getImageFile() != null ?
                            "file=" + ImageSource.urlEncode(img.getImageFile()) :
                            img.mainGifPath() != null ?
                                "gifile=" + ImageSource.urlEncode(img.mainGifPath()) :
                                "gifile=" + ImageSource.urlEncode(img.mainOverridePath());
                        if (img.getPageNo() != null)
                            parameters += "&pageno=" + img.getPageNo();
                        parameters += "&px=" + cache.width +
                            "&py=" + cache.height + "&res=0&singlesepblack=0";
                        parameters += cache.viewer.getMsiParam();
                        parameters += cache.viewer.getAaParam();
                        parameters += cache.viewer.getVqParam();
                        CollaborationResponse response = cache.viewer.server.openItem(cache.viewer.getPageState(), parameters);
                        // Only a quality 0 response yields an icon; otherwise icon stays null and
                        // nothing is delivered.
                        if (response.quality == 0)
                            icon = new ImageIcon(((ImageView)response.extraInfo).getFilteredImage(cache.component, null));
                    }
                    // stop may have run during the fetch, so nothing is delivered after it.
                    if (cache.stopped)
                        return;
                    if (icon != null) {
                        // A cache dimension of 0 means no limit on that side. Example: cache 64x0,
                        // icon 200x100 gives limits 64x100, so the icon is scaled to exactly
                        // 64x100.
                        int maxWidth = cache.width != 0 ? cache.width : icon.getIconWidth();
                        int maxHeight = cache.height != 0 ? cache.height : icon.getIconHeight();
                        if (icon.getIconWidth() > maxWidth ||
                                icon.getIconHeight() > maxHeight) {
                            Image iconImg = icon.getImage();
                            iconImg = iconImg.getScaledInstance(maxWidth, maxHeight,
                                Image.SCALE_SMOOTH);
                            icon = new ImageIcon(iconImg);
                        }
                        listenerEntry.deliver(icon);
                    }
                }
                fileReceiveErrors = NetworkUtil.maxRetries;
            }
            catch (ThreadDeath t) {
                if (Log.enabled)
                    Log.log("IconImageFetcher thread stopped (1)!");
                // Rethrown so the thread actually terminates.
                throw t;
            }
            catch (InterruptedException e) {
                if (Log.enabled)
                    Log.log("IconImageFetcher interrupted (1)!");
            }
            catch (Throwable e) {
                // With maxRetries 3, three socket errors in a row only decrement the counter, and
                // the fourth takes the failure path below.
                if (fileReceiveErrors > 0 && e instanceof SocketException) {
                    if (Log.enabled)
                        Log.log("SocketException catched in IconImageFetcher thread; will retry " +
                            fileReceiveErrors + " more times: " + e.toString());
                    fileReceiveErrors--;
                }
                else {
                    if (Log.enabled)
                        Log.log(Messages.format("ViewReceiveError", new Object[] { cache.viewer.currentPage.getName() }));
                    if (listenerEntry != null) {
                        // Second failure for this entry: the placeholder goes into iconMap, so
                        // later requests for the file get it directly.
                        if (listenerEntry.failed) {
                            listenerEntry.deliver(cache.placeholder);
                            if (Log.enabled)
                                Log.log("Disabled listener for file " + listenerEntry.fileName);
                        }
                        else {
                            // First failure: the entry is marked and requeued with notify so it is
                            // tried once more.
                            listenerEntry.failed = true;
                            if (Log.enabled)
                                Log.log("Try once more for file " + listenerEntry.fileName);
                            synchronized (cache.listeners) {
                                cache.listeners.put(listenerEntry.fileName, listenerEntry);
                                cache.listeners.notify();
                            }
                        }
                    }
                    fileReceiveErrors = NetworkUtil.maxRetries;
                }
                try {
                    // Every error path pauses one second before the next pass.
                    sleep(1000);
                }
                catch (ThreadDeath t) {
                    if (Log.enabled)
                        Log.log("IconImageFetcher thread stopped (2)!");
                    throw t;
                }
                catch (Throwable ignored) {}
            }
        }
    }

    private IconCache cache;

}
