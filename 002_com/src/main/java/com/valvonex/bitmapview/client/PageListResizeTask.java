/*
 * Queued after a resize; calls scrollToSelection on the page list view reached through the
 * listener's owner.
 */
package com.valvonex.bitmapview.client;

final class PageListResizeTask implements Runnable {

    private PageListResizeListener listener;

    PageListResizeTask(PageListResizeListener listener) {
        this.listener = listener;
    }

    public final void run() {
        this.listener.owner.scrollToSelection();
    }
}
