package com.valvonex.bitmapview.client;

import java.util.Vector;

/**
 * View interface which supports a list of items.
 * 
 */
public interface ViewCallback
{
	/**
	 * Set the items to be shown in the list.
	 *
	 * @param items the items to be shown.
	 * @param interactive flag passed by the caller.
	 */
	void setItems(Vector items, boolean interactive);

    /**
     * Get the current count of items.
     *
     * @return the count of items.
     */
    int getCount();

    /**
     * Returns the index of the current selection.
     *
     * @param internal selects which kind of index is returned.
     *
     * @return the current selection index.
     */
    int getSelectionIndex(boolean internal);
}
