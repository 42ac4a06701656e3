/*
 * A Vector with no members of its own beyond what it inherits.
 */
package com.valvonex.bitmapview.client;

import java.util.Vector;

public final class ItemList extends Vector {
}
