package com.valvonex.bitmapview.client;

import java.util.Vector;

/**
 * Contract for a list filled from a Vector with a sort-by-date flag, which reports its size and a
 * unique or total item count.
 */
public interface ListSource
{
	public void setItems(Vector v, boolean sortByDate);
	public int size();
	public int countItems(boolean unique);
}
