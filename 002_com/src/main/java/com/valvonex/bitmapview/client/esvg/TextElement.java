/*
 * An SvgNode subclass that adds no fields or behavior of its own.
 */
package com.valvonex.bitmapview.client.esvg;

public final class TextElement extends SvgNode {
}
