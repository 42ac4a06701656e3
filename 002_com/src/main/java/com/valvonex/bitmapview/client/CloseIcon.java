/*
 * Paints a square close-button icon of a fixed pixel size: a filled background, an inner
 * highlight, a rim of nested rectangles, then a thick diagonal 'x' built from several one-pixel
 * lines. Colors start from the Metal primary palette. When the button's grandparent is an
 * AnnotationFrame2 they switch to that frame's background and translucent gray tints. A
 * pressed-and-armed button swaps the highlight for a shadow color. Width and height both report
 * the same size.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.io.Serializable;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Close icon - displays an 'x' on a button.
 */
final class CloseIcon implements Serializable, Icon, UIResource {
    /**
     * The default of 16 is always replaced by the constructor argument, and every drawing offset
     * below is computed from it.
     */
    private int size = 16;

    /**
     * Half-transparent (alpha 128) tints, used only when the icon sits inside an AnnotationFrame2.
     */
    private static Color darkTint = new Color(80, 80, 80, 128);
    private static Color blackTint = new Color(80, 80, 80, 128);
    private static Color lightTint = new Color(200, 200, 200, 128);
    private static Color lightTintAlt = new Color(200, 200, 200, 128);

    public CloseIcon(int size) {
        this.size = size;
    }

    /**
     * Draw the Close Icon, 'x' in a button
     *
     * @param c Component to draw
     * @param g Graphics to draw on
     * @param x X location
     * @param y Y location
     */
    public final void paintIcon(Component c, Graphics g, int x, int y) {
        // The cast requires c to be a JButton; any other component throws ClassCastException.
        ButtonModel model = ((JButton) c).getModel();
        Color control = MetalLookAndFeel.getPrimaryControl();
        Color controlHighlight = MetalLookAndFeel.getPrimaryControl();
        Color controlDarkShadow = MetalLookAndFeel.getPrimaryControlDarkShadow();
        Color controlInk = MetalLookAndFeel.getBlack();
        Color controlInkDark = MetalLookAndFeel.getWhite();
        Color controlInkLight = MetalLookAndFeel.getWhite();

        // The button must have a parent and a grandparent, or getParent() returns null and this
        // line throws NullPointerException.
        Container mbiFrame = c.getParent().getParent();
        if (mbiFrame instanceof AnnotationFrame2) {
            controlHighlight = control = ((AnnotationFrame2) mbiFrame).getBackgroundColor();
            controlDarkShadow = darkTint;
            controlInk = blackTint;
            controlInkDark = lightTint;
            controlInkLight = lightTintAlt;

        }

        // Only the identical Boolean.TRUE object selects the primary shadow for the pressed look;
        // any other value, including null, takes the plain control shadow.
        Object paintActive = ((JButton) c).getClientProperty("paintActive");
        if (paintActive != Boolean.TRUE) {
            // Pressed and armed means the mouse is held down over the button. The highlight and
            // the dark ink both become a shadow color, and the dark shadow takes the ink color.
            if (model.isPressed() && model.isArmed()) {
                controlInkDark = controlHighlight = MetalLookAndFeel.getControlShadow();
                controlDarkShadow = controlInk;
            }
        } else {
            if (model.isPressed() && model.isArmed()) {
                controlInkDark = controlHighlight = MetalLookAndFeel.getPrimaryControlShadow();
                controlDarkShadow = controlInk;
            }
        }
        // For size 16, ctr is 8, so the short stroke drawn later runs from (8,10) to (10,8).
        int ctr = size / 2;
        g.translate(x, y);
        // background color
        g.setColor(control);
        g.fillRect(0, 0, size, size);
        // highlight
        g.setColor(controlHighlight);
        // For size 16 the highlight is a 10x10 square at (3,3), leaving a 3-pixel band of
        // background for the rim.
        g.fillRect(3, 3, size - 6, size - 6);
        // rim
        g.setColor(controlInk);
        g.drawRect(1, 1, size - 3, size - 3);
        g.drawRect(2, 2, size - 5, size - 5);
        g.setColor(controlInkLight);
        g.drawRect(2, 2, size - 3, size - 3);
        g.setColor(controlDarkShadow);
        g.drawRect(2, 2, size - 4, size - 4);
        g.drawLine(3, size - 3, 3, size - 3);
        g.drawLine(size - 3, 3, size - 3, 3);
        // 'x' drawing
        g.setColor(controlInk);
        g.drawLine(4, 5, 5, 4);
        // For size 16 this runs from (4,10) to (10,4), an ink edge along the upper side of the
        // anti-diagonal.
        g.drawLine(4, size - 6, size - 6, 4);
        g.setColor(controlInkDark);
        g.drawLine(6, size - 5, size - 5, 6);
        g.drawLine(ctr, ctr + 2, ctr + 2, ctr);
        g.drawLine(size - 5, size - 5, size - 4, size - 5);
        g.drawLine(size - 5, size - 4, size - 5, size - 4);
        g.setColor(controlDarkShadow);
        // For size 16 this draws the main diagonal from (5,5) to (10,10). The next two lines,
        // shifted one pixel right and down, thicken it into a 3-pixel stroke.
        g.drawLine(5, 5, size - 6, size - 6);
        g.drawLine(6, 5, size - 5, size - 6);
        g.drawLine(5, 6, size - 6, size - 5);
        // For size 16 the anti-diagonal runs from (5,11) to (11,5), with a parallel line below it
        // for thickness.
        g.drawLine(5, size - 5, size - 5, 5);
        g.drawLine(5, size - 6, size - 6, 5);
        // Restores the caller's origin so later painting with the same Graphics is not offset.
        g.translate(-x, -y);
    }

    /** @return width of icon */
    public final int getIconWidth() {
        return size;
    }

    /** @return height if icon */
    public final int getIconHeight() {
        return size;
    }

}
