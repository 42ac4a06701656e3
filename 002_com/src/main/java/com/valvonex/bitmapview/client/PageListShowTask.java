/*
 * Queued after the panel is shown; calls scrollToSelection on the page list view reached through
 * the listener's owner.
 */
package com.valvonex.bitmapview.client;

final class PageListShowTask implements Runnable {

    private PageListResizeListener listener;

    PageListShowTask(PageListResizeListener listener) {
        this.listener = listener;
    }

    public final void run() {
        this.listener.owner.scrollToSelection();
    }
}
