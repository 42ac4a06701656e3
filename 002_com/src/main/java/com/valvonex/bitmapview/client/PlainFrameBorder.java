package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

/**
 * Flat one pixel frame in the theme's border colour.
 */
final class PlainFrameBorder extends AbstractBorder implements UIResource {
    /** Default constructor */
    public PlainFrameBorder() {
    }

    public final Insets getBorderInsets(Component c) {
        return getBorderInsets(c, null);
    }

    public final Insets getBorderInsets(Component c, Insets insets) {
        if (insets == null) {
            insets = new Insets(1, 1, 1, 1);
        }
        insets.top = 1;
        insets.left = 1;
        insets.bottom = 1;
        insets.right = 1;
        return insets;
    }

    public final void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        Color oldColor = g.getColor();
        g.setColor(Theme.getBorderColor());
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(oldColor);
    }
}
