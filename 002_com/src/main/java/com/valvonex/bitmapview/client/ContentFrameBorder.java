package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

/**
 * Sunken frame around content areas: dark on the top and left, light on the bottom and right.
 */
final class ContentFrameBorder extends AbstractBorder implements UIResource {
    /** Default constructor */
    public ContentFrameBorder() {
    }

    public final Insets getBorderInsets(Component c) {
        return getBorderInsets(c, null);
    }

    public final Insets getBorderInsets(Component c, Insets insets) {
        if (insets == null) {
            insets = new Insets(2, 2, 2, 2);
        }
        insets.top = 2;
        insets.left = 2;
        insets.bottom = 2;
        insets.right = 2;
        return insets;
    }

    public final void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        Color oldColor = g.getColor();

        g.setColor(EskoLookAndFeel.getControlDarkShadow());
        g.drawLine(x, y, x + w - 1, y);
        g.drawLine(x, y, x, y + h - 1);

        g.setColor(EskoLookAndFeel.getControlHighlight());
        g.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1);
        g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 1);

        g.setColor(EskoLookAndFeel.getControl());
        g.drawRect(x + 1, y + 1, w - 3, h - 3);

        g.setColor(oldColor);
    }
}
