package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

/**
 * Draws one grey line along the bottom edge and reserves one pixel above and below the content.
 */
public final class BottomLineBorder extends AbstractBorder implements UIResource {
    private static Insets lineInsets = new Insets(1, 0, 1, 0);
    private static Color lineColor = new Color(0x99, 0x99, 0x99);

    /** Default constructor */
    public BottomLineBorder() {
    }

    /**
     * Paint the line separator
     *
     * @param c Component the border is painted around
     * @param g Graphics to draw with
     * @param x X location to draw from
     * @param y Y location to draw from
     * @param w Width of border
     * @param h Height of border
     */
    public final void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        g.setColor(lineColor);
        // The line sits on the last row of the border area; for y = 0 and h = 20 it is row 19.
        g.drawLine(x, y + h - 1, x + w, y + h - 1);
    }

    /**
     * Accessor method to retieve the insets. This is the same as calling
     * <code>getBorderInsets(c,null);</code>
     *
     * @param c Component to get insets for
     * @return Insets
     */
    public final Insets getBorderInsets(Component c) {
        return lineInsets;
    }

    /**
     * Accessor method to retieve the insets. This is the same as calling
     * <code>getBorderInsets(c,insets);</code>
     *
     * @param c Component to get insets for
     * @param insets Outparm isnets
     * @return Insets insets
     */
    public final Insets getBorderInsets(Component c, Insets insets) {
        // Copies the values into the caller's object so that object can be reused between calls.
        insets.left = lineInsets.left;
        insets.top = lineInsets.top;
        insets.bottom = lineInsets.bottom;
        insets.right = lineInsets.right;
        return insets;
    }
}
