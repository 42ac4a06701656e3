/*
 * Pairs formatting any object as a string with returning some current value.
 */
package com.valvonex.bitmapview.client;

interface ValueFormatter
{
	public String format(Object value);
	public Object getValue();
}
