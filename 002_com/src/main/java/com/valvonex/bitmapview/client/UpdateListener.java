package com.valvonex.bitmapview.client;

/**
 * Listener that receives an updated value.
 */
public interface UpdateListener {

	/**
	 * The value arrives as a plain Object, so implementations must cast it.
	 */
	public abstract void onUpdate(Object value);

}
