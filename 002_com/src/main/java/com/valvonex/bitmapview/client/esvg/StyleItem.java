/*
 * A Styled entry keyed by an integer kind. It starts visible, takes its label from
 * Layer.getClassName(kind), reports no color, and treats kinds 3 and 4 as curved.
 */
package com.valvonex.bitmapview.client.esvg;

import java.awt.Color;

public final class StyleItem implements Styled {

    public int kind;
    public boolean visible;

    public StyleItem(int kind) {
        this.visible = true;
        this.kind = kind;
    }

    public final boolean isCurved() {
        return kind == 3 || kind == 4;
    }

    @Override
    public final void setVisible(boolean v) {
        visible = v;
    }

    @Override
    public final boolean isVisible() {
        return visible;
    }

    @Override
    public final String getLabel() {
        return Layer.getClassName(kind);
    }

    @Override
    public final Color getColor() {
        return null;
    }
}
