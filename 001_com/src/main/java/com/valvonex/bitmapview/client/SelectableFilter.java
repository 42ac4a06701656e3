package com.valvonex.bitmapview.client;

/**
 * A FilterComboBox filter interface, used to determine if objects within the
 * list are selectable.
 * 
 * @see FilterComboBox
 */
public interface SelectableFilter {
	/**
	 * Returns whether the item at index in f may be selected.
	 */
	boolean accept(FilterComboBox f, int index);
}
