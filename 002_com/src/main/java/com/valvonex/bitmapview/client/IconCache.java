/*
 * Caches icons by file name and queues a request for any icon that is not ready yet. A background
 * IconFetcherThread, started by the constructor through start, takes queued ListenerEntry objects
 * from listeners and builds the icons. ListenerEntry.deliver then stores each one in iconMap.
 * iconMap is guarded by its own monitor. listeners is both the queue and the monitor for the
 * stopped flag and for the fetcher's wait/notify. stop ends the thread, and a later start creates
 * a fresh one.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.Icon;

import com.valvonex.core.Log;

final class IconCache {

    IconCache(Component component, AnnotationSource viewer, int width, int height, Icon placeholder) {
        this.component = component;
        this.viewer = viewer;
        this.width = width;
        this.height = height;
        this.placeholder = placeholder;
        start();
    }

    /**
     * Returns the ready icon, or null after queuing the request. In that case the listener later
     * gets onLoaded(key) and must call again to receive the icon from iconMap.
     */
    final Icon requestImage(String fileName, Object key, IconListener listener) {
        // 1. If there is a ready Icon, return that
        synchronized (iconMap) {
            Icon icon = (Icon)iconMap.get(fileName);
            if (icon != null)
                return icon;
        }
        // 2. Create a new entry in listeners list
        addListener(fileName, key, listener);
        return null;
    }

    private void addListener(String fileName, Object key, IconListener listener) {
        synchronized (listeners) {
            ListenerEntry entry = (ListenerEntry)listeners.get(fileName);
            // Only the first request for a file name is queued. While it is pending, later
            // requests for the same name keep the first entry's key and listener.
            if (entry == null) {
                if (Log.enabled)
                    Log.log("requestImage: added new listener for file " + fileName);
                entry = new ListenerEntry(this, fileName, key, listener);
                listeners.put(fileName, entry);
                if (Log.enabled)
                    Log.log("requestImage: number of listeners: " + listeners.size());
                // Wakes the fetcher if it is waiting on an empty queue.
                listeners.notify();
            }
        }
    }

    final void start() {
        if (Log.enabled)
            Log.discard("Starting icon cache " + this);
        synchronized (listeners) {
            // stopped starts as true, so the constructor's call creates the thread, and a repeated
            // start while running creates no second one.
            if (stopped) {
                stopped = false;
                fetcher = new IconFetcherThread(this);
                fetcher.start();
            }
        }
    }

    final void stop() {
        if (Log.enabled)
            Log.discard("Stopping icon cache " + this);
        try {
            // The flag is set and notify called under the same lock the fetcher waits on, so a
            // waiting fetcher wakes, sees stopped and leaves its loop.
            synchronized (listeners) {
                stopped = true;
                listeners.notify();
                listeners.clear();
            }
            // Blocks until the fetcher's run returns; anything thrown here is only logged.
            fetcher.join();
            fetcher = null;
        }
        catch (Throwable t) {
            if (Log.enabled)
                Log.log(t.toString());
        }
    }

    Icon placeholder = null;
    Component component;
    HashMap iconMap = new HashMap(); // Ready Icons;
    // keys: filenames (String);
    // values: Icons
    int width, height; // Desired icon size
    AnnotationSource viewer;
    Hashtable listeners = new Hashtable(); // Components waiting for an icon;
    // keys: filenames (String);
    // values: ListenerEntry objects
    boolean stopped = true;
    private IconFetcherThread fetcher = null;
}
