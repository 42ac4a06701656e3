/*
 * Callback for an item index being selected or cleared.
 */
package com.valvonex.bitmapview.client;

public interface SelectionListener {
	public void onItemSelected(int index);
	public void onItemCleared(int index);
}
