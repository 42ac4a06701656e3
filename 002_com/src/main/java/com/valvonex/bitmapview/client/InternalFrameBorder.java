package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JInternalFrame;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

/**
 * Three-pixel frame that uses the darker primary colours while the frame is selected.
 */
public final class InternalFrameBorder extends AbstractBorder implements UIResource {
    public InternalFrameBorder() {
    }

    private static final int frameThickness = 3;

    /**
     * Accessor method to retieve the insets. This is the same as calling
     * <code>getBorderInsets(c,null);</code>
     *
     * @param c Component to get insets for
     * @return Insets insets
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
     * @return Insets insets
     */
    public final Insets getBorderInsets(Component c, Insets insets) {
        // A new object is made only when none is supplied; the values are written either way.
        if (insets == null) {
            insets = new Insets(frameThickness, frameThickness, frameThickness, frameThickness);
        }
        insets.top = frameThickness;
        insets.left = frameThickness;
        insets.bottom = frameThickness;
        insets.right = frameThickness;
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
        // c must be a JInternalFrame.
        JInternalFrame frame = (JInternalFrame) c;

        if (frame.isSelected()) {
            g.setColor(EskoLookAndFeel.getPrimaryControlDarkShadow());
        } else {
            g.setColor(EskoLookAndFeel.getControlDarkShadow());
        }
        /* outline */
        g.fillRect(x, y, w, frameThickness); // top
        // Four strips, each frameThickness deep. The corners are filled twice.
        g.fillRect(x, y, frameThickness, h); // left
        g.fillRect(x + w - frameThickness, y, frameThickness, h); // right
        g.fillRect(x, y + h - frameThickness, w, frameThickness); // bottom

        if (frame.isSelected()) {
            g.setColor(EskoLookAndFeel.getPrimaryControlShadow());
        } else {
            g.setColor(EskoLookAndFeel.getControlShadow());
        }
        // Lighter lines one pixel inside the strips. They start 15 pixels from one corner and stop
        // 14 before the other; for w = 200 the top line runs from x + 15 to x + 186.
        g.drawLine(x + 15, y + 1, x + w - 14, y + 1); // top
        g.drawLine(x + 15, y + h - 2, x + w - 14, y + h - 2); // bottom
        g.drawLine(x + 1, y + 15, x + 1, y + h - 14); // left
        g.drawLine(x + w - 2, y + 15, x + w - 2, y + h - 14); // right
    }
}
