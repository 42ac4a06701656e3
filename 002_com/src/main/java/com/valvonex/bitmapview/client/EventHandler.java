/*
 * Callback base class whose single method receives a SelectAllTextField to act on.
 */
package com.valvonex.bitmapview.client;

/**
 * @see SelectAllTextField
 */
public abstract class EventHandler {

	public abstract void handle(SelectAllTextField field);
}
