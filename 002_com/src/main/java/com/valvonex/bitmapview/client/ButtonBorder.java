package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.metal.MetalComboBoxButton;

/**
 * Class used for Button borders
 */
public class ButtonBorder extends AbstractBorder implements UIResource {
    private static Insets defaultInsets = new Insets(3, 3, 3, 3);
    private static Insets textInsets = new Insets(5, 8, 5, 8);

    /** Default Constructor */
    public ButtonBorder() {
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
    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        ButtonModel model = null;
        boolean hasText = false;

        if (c instanceof AbstractButton) {
            model = ((AbstractButton) c).getModel();
            hasText = ((AbstractButton) c).getText() != null && ((AbstractButton) c).getText().length() > 0;
        }

        // The local names do not match the Theme getters: borderColor paints the pressed state,
        // pressedColor the selected state and disabledColor the focus ring.
        ColorUIResource borderColor = Theme.getButtonPressedColor();
        ColorUIResource rolloverColor = Theme.getButtonRolloverColor();
        ColorUIResource pressedColor = Theme.getButtonSelectedColor();
        ColorUIResource enabledColor = Theme.getButtonDefaultColor();
        ColorUIResource disabledColor = Theme.getButtonFocusColor();

        // Combo box buttons and buttons with text use the pressed colour for the resting outline.
        // The combo button's outline is also drawn one pixel shorter.
        if (c instanceof MetalComboBoxButton) {
            enabledColor = Theme.getButtonPressedColor();
            h--;
        } else if (hasText) {
            enabledColor = Theme.getButtonPressedColor();
        }

        // Disabled components get no outline. Pressed wins over rollover, which wins over
        // selected. drawRect covers w pixels when given w - 1.
        if (c.isEnabled()) {
            if (model.isPressed()) {
                g.setColor(borderColor);
                g.drawRect(x, y, w - 1, h - 1);
            } else if (model.isRollover()) {
                g.setColor(rolloverColor);
                g.drawRect(x, y, w - 1, h - 1);
            } else if (model.isSelected()) {
                g.setColor(pressedColor);
                g.drawRect(x, y, w - 1, h - 1);
            } else {
                g.setColor(enabledColor);
                g.drawRect(x, y, w - 1, h - 1);
            }
        }

        // The inner ring is two pixels inside the outline, leaving a one-pixel gap. For x = 0 and
        // w = 40 the outline spans columns 0 to 39 and the ring spans 2 to 37.
        if (c.isFocusOwner() && (model.isPressed() || model.isSelected())) {
            g.setColor(disabledColor);
            g.drawRect(x + 2, y + 2, w - 5, h - 5);
        }
    }

    /**
     * Accessor method to retieve the insets. This is the same as calling
     * <code>getBorderInsets(c,null);</code>
     *
     * @param c Component we need insets for
     * @return Insets
     */
    public Insets getBorderInsets(Component c) {
        return getBorderInsets(c, null);
    }

    /**
     * Accessor method to retieve the insets. This is the same as calling
     * <code>getBorderInsets(c,insets);</code>
     *
     * @param c Component we need insets for
     * @param insets Outparm insets
     * @return Insets
     */
    public Insets getBorderInsets(Component c, Insets insets) {
        // Buttons with non-empty text get insets of 5 vertically and 8 horizontally. Everything
        // else gets 3 on all sides.
        Insets borderInsets = defaultInsets;

        if (c != null && c instanceof AbstractButton) {
            String txt = ((AbstractButton) c).getText();
            if (txt != null && txt.length() > 0) {
                borderInsets = textInsets;
            }
        }

        // A fresh object is made when none is passed in, so the static defaults are only read,
        // never written.
        if (insets == null) {
            insets = new Insets(0, 0, 0, 0);
        }

        insets.bottom = borderInsets.bottom;
        insets.left = borderInsets.left;
        insets.right = borderInsets.right;
        insets.top = borderInsets.top;

        return insets;
    }
}
