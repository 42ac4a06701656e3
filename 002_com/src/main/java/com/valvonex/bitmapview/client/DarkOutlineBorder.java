package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

/**
 * Border drawing a single dark outline rectangle.
 *
 */
final class DarkOutlineBorder extends AbstractBorder implements UIResource {
    /** Default Constructor */
    public DarkOutlineBorder() {
    }

    /**
     * Accessor method to retieve the insets. This is the same as calling
     * <code>getBorderInsets(c,null);</code>
     *
     * @param c Component to get insets for
     * @return Insets
     */
    public final Insets getBorderInsets(Component c) {
        return getBorderInsets(c, null);
    }

    /**
     * Accessor method to retieve the insets. This is the same as calling
     * <code>getBorderInsets(c,insets);</code>
     *
     * @param c Component to get insets for
     * @param insets Outparm insets
     * @return Insets
     */
    public final Insets getBorderInsets(Component c, Insets insets) {
        // A new object is made only when none is supplied; the values are written either way. The
        // bottom inset is one pixel less than the others.
        if (insets == null) {
            insets = new Insets(3, 3, 2, 3);
        }
        insets.top = 3;
        insets.left = 3;
        insets.bottom = 2;
        insets.right = 3;
        return insets;
    }

    /**
     * Paint the border
     *
     * @param c Component the border is painted around
     * @param g Graphics to draw with
     * @param x X location to draw from
     * @param y Y location to draw from
     * @param w Width of border
     * @param h Height of border
     */
    public final void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        g.setColor(EskoLookAndFeel.getControlDarkShadow());
        // One-pixel outline. drawRect spans w pixels when given w - 1.
        g.drawRect(x, y, w - 1, h - 1);
    }
}
