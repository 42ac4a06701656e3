/*
 * Holds one pending icon request: its file name, listener key, listener, and a failed flag that
 * allows one retry after a failed fetch. deliver puts the icon into the cache's iconMap under its
 * lock before calling onLoaded, so the listener's next requestImage finds it.
 */
package com.valvonex.bitmapview.client;

import javax.swing.Icon;

final class ListenerEntry {

    final boolean isStillWanted() {
        return listener.shouldFetch(key);
    }

    final void deliver(Icon icon) {
        synchronized (cache.iconMap) {
            cache.iconMap.put(fileName, icon);
        }
        listener.onLoaded(key);
    }

    ListenerEntry(IconCache cache, String fileName, Object key, IconListener listener) {
        this.cache = cache;
        failed = false;
        this.fileName = fileName;
        this.key = key;
        this.listener = listener;
    }

    private IconCache cache;
    String fileName;
    Object key;
    IconListener listener;
    boolean failed;

}
