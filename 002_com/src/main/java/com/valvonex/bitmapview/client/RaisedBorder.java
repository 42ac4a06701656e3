package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

/**
 * Two-pixel bevel built from two offset rectangles.
 */
public class RaisedBorder extends AbstractBorder implements UIResource {
    /** Default constructor */
    public RaisedBorder() {
    }

    /**
     * Accessor method to retieve the insets. This is the same as calling
     * <code>getBorderInsets(c,null);</code>
     *
     * @param c Component to get insets for
     * @return Insets insets
     */
    public Insets getBorderInsets(Component c) {
        return getBorderInsets(c, null);
    }

    /**
     * Accessor method to retieve the insets. This is the same as calling
     * <code>getBorderInsets(c,insets);</code>
     *
     * @param c Component to get insets for
     * @param insets Outparm insets
     * @return Insets insets
     */
    public Insets getBorderInsets(Component c, Insets insets) {
        if (insets == null) {
            insets = new Insets(2, 2, 2, 2);
        }

        insets.top = 2;
        insets.left = 2;
        insets.bottom = 2;
        insets.right = 2;

        return insets;
    }

    /**
     * Paint the raised border
     *
     * @param c Component the border is painted around
     * @param g Graphics to draw with
     * @param x X location to draw from
     * @param y Y location to draw from
     * @param w Width of border
     * @param h Height of border
     */
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        // The caller's colour is restored at the end, so later painting with this Graphics is
        // unaffected.
        Color oldColor = g.getColor();

        g.setColor(EskoLookAndFeel.getControlDarkShadow());
        // The dark rectangle is anchored at the top-left and the highlight one pixel down and
        // right. The highlight is drawn second, so it wins where they overlap.
        g.drawRect(x, y, w - 2, h - 2);

        g.setColor(EskoLookAndFeel.getControlHighlight());
        g.drawRect(x + 1, y + 1, w - 2, h - 2);

        g.setColor(EskoLookAndFeel.getControl());
        // These single pixels, at the inner bottom-left and top-right, are reset to the control
        // colour where the two rectangles cross.
        g.drawLine(x + 1, y + h - 2, x + 1, y + h - 2);
        g.drawLine(x + w - 2, y + 1, x + w - 2, y + 1);

        g.setColor(oldColor);
    }
}
