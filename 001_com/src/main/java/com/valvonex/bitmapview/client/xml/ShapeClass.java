/*
 * Display state shared by every OneupLayerElement with the same class id: its kind, a visibility
 * flag that starts true, and a name from Feature. Kinds 3 and 4 count as text.
 */
package com.valvonex.bitmapview.client.xml;

import java.awt.Color;

public final class ShapeClass implements Styled
{
    public int kind;
    public boolean visible;

    public ShapeClass(int kind) {
        this.kind = kind;
        visible = true;
    }

    public final boolean isText() {
        return ((kind == 3) || (kind == 4));
    }

    public final void setVisible(boolean b) {
        visible = b;
    } // setVisible 

    public final boolean isVisible() {
        return visible;
    } // isVisible 

    public final String getName() {
        return Feature.getClassName(kind);
    } // getName 

    public final Color getColor() {return null;}
} // class ShapeClass
