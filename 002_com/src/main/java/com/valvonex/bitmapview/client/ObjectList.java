package com.valvonex.bitmapview.client;

import java.util.Vector;

/**
 * ObjectList is Vector of object instances
 */
@SuppressWarnings("rawtypes")
public final class ObjectList extends Vector {
}
