/*
 * Re-lays out the page list elements whenever the panel is resized or shown, then queues a scroll
 * to the selection on the event thread.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.SwingUtilities;

import com.valvonex.core.Log;

final class PageListResizeListener extends ComponentAdapter {
    final PageListView owner;

    PageListResizeListener(PageListView owner) {
        this.owner = owner;
    }

    public final void componentResized(ComponentEvent event) {
        if (Log.enabled) {
            Log.log("Pagelist panel resized");
        }

        // The scroll is deferred with invokeLater so that it runs after the current event, once
        // the new element sizes are in place.
        this.owner.resizeElements();
        SwingUtilities.invokeLater(new PageListResizeTask(this));
    }

    public final void componentShown(ComponentEvent event) {
        if (Log.enabled) {
            Log.log("Pagelist panel shown");
        }

        this.owner.resizeElements();
        SwingUtilities.invokeLater(new PageListShowTask(this));
    }
}
