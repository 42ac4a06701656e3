/*
 * Contract that decides whether a value is accepted and then processes it.
 */
package com.valvonex.bitmapview.client;

interface ObjectFilter
{
     abstract boolean accepts(Object value);
     abstract void process(Object value);
}
