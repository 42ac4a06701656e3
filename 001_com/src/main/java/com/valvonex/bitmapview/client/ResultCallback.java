/*
 * Receives a single result object through accept.
 */
package com.valvonex.bitmapview.client;

public abstract interface ResultCallback
{
  public abstract void accept(Object value);
}
