package com.valvonex.bitmapview.client.xml;

/**
 * A group element without attributes of its own.
 */
public final class Group extends Element2 {
}
