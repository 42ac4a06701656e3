/*
 * A contract for items with visibility, a label and a color; by default an item is unhighlighted,
 * unlocked and has no link target.
 */
package com.valvonex.bitmapview.client.esvg;

import java.awt.Color;

public interface Styled {
    void setVisible(boolean value);
    boolean isVisible();
    String getLabel();
    Color getColor();
    default boolean isHighlighted() {
        return false;
    }
    default String getLinkTarget() {
        return null;
    }
    default boolean isLocked() {
        return false;
    }
}
