/*
 * On any update, whatever the value, makes the page list view reload its pages.
 */
package com.valvonex.bitmapview.client;

final class ValueCallback implements UpdateListener {

    private PageListView owner;

    ValueCallback(PageListView owner) {
        this.owner = owner;
    }

    public final void onUpdate(Object value) {
        this.owner.reloadPages(true);
    }
}
