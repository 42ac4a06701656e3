package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.UIResource;

/**
 * Border for menus and menu items. It paints only for selected menus, and for items either armed
 * or not.
 */
public final class MenuBorder extends AbstractBorder implements UIResource {
    /** Default Consctructor */
    public MenuBorder() {
    }

    private static Insets borderInsets = new Insets(1, 1, 1, 1);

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
        ColorUIResource primaryControlDarkShadow = EskoLookAndFeel.getPrimaryControlDarkShadow();
        ColorUIResource primaryControlHighlight = EskoLookAndFeel.getPrimaryControlHighlight();

        // JMenu extends JMenuItem, so it must be tested first or menus would take the item branch.
        if (c instanceof JMenu) {
            JMenu item = (JMenu) c;
            if (item.isSelected()) {
                // Selected menu: dark left, top and second-to-last column, with a highlight on the
                // last column. The bottom is left open.
                g.setColor(primaryControlDarkShadow);
                g.drawLine(x, y, x, y + h);
                g.drawLine(x, y, x + w, y);
                g.drawLine(x + w - 2, y + 1, x + w - 2, y + h);
                g.setColor(primaryControlHighlight);
                g.drawLine(x + w - 1, y + 1, x + w - 1, y + h);
            }
        } else if (c instanceof JMenuItem) {
            JMenuItem item = (JMenuItem) c;
            // An armed item gets a dark top and a light bottom. Otherwise only a light line on the
            // left edge is drawn.
            if (item.isArmed() == true) {

                g.setColor(primaryControlDarkShadow);
                g.drawLine(x, y, x + w, y);
                g.setColor(primaryControlHighlight);
                g.drawLine(x, y + h - 1, x + w, y + h - 1);
            } else {
                g.setColor(primaryControlHighlight);
                g.drawLine(x, y, x, y + h);
            }

        }
    }

    /**
     * Accessor method to retieve the insets. This is the same as calling
     * <code>getBorderInsets(c,null);</code>
     *
     * @param c Component to get insets for
     * @return Insets insets
     */
    public final Insets getBorderInsets(Component c) {
        // Returns the shared static instance, so callers must not modify it.
        return borderInsets;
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
        // insets must not be null here.
        insets.left = borderInsets.left;
        insets.top = borderInsets.top;
        insets.bottom = borderInsets.bottom;
        insets.right = borderInsets.right;
        return insets;
    }
}
