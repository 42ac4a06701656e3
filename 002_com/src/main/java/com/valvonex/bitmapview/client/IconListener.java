/*
 * IconFetcherThread calls shouldFetch before fetching, and deliver calls onLoaded after caching.
 */
package com.valvonex.bitmapview.client;

interface IconListener {

    boolean shouldFetch(Object obj);
    void    onLoaded(Object obj);

}
