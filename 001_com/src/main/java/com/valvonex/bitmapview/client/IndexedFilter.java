/*
 * Declares a check on an object and its index that may throw.
 */
package com.valvonex.bitmapview.client;

public interface IndexedFilter {
	public boolean test(Object o, int index) throws Exception;
}
