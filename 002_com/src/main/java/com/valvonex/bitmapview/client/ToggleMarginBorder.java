package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

/**
 * Empty border that keeps the margin of a toggle button.
 */
final class ToggleMarginBorder extends AbstractBorder implements UIResource {
    /** Default constructor */
    public ToggleMarginBorder() {
    }

    public final Insets getBorderInsets(Component c) {
        return getBorderInsets(c, new Insets(0, 0, 0, 0));
    }

    public final Insets getBorderInsets(Component c, Insets insets) {
        Insets margin = null;

        if (c instanceof AbstractButton) {
            margin = ((AbstractButton) c).getMargin();
        }
        insets.top = margin != null ? margin.top : 0;
        insets.left = margin != null ? margin.left : 0;
        insets.bottom = margin != null ? margin.bottom : 0;
        insets.right = margin != null ? margin.right : 0;
        return insets;
    }
}
