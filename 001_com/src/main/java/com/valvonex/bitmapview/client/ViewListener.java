package com.valvonex.bitmapview.client;

/**
 * Receives <code>XmlRecord</code> notifications.
 */
public interface ViewListener {

	/**
	 * Called with a record.
	 * @param record the record.
	 */
	void onChange(final XmlRecord record);
}
