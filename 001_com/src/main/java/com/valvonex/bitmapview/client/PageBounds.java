/*
 * A read-only view of a page's region list and the float bounds of its area.
 */
package com.valvonex.bitmapview.client;

import java.util.Vector;

public interface PageBounds {
    public Vector getRegions();
    public float getMinX();
    public float getMinY();
    public float getMaxX();
    public float getMaxY();
}
