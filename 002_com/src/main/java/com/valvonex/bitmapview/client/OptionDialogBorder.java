package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

/**
 * Three-pixel border for internal frames, tinted by message type when the content pane is a
 * JOptionPane.
 */
public final class OptionDialogBorder extends AbstractBorder implements UIResource {
    public OptionDialogBorder() {
    }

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
        if (insets == null) {
            insets = new Insets(3, 3, 3, 3);
        }

        insets.top = 3;
        insets.left = 3;
        insets.bottom = 3;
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
        // c must be a JInternalFrame.
        JInternalFrame frame = (JInternalFrame) c;

        // The primary dark shadow stays in use for any other content, for information and plain
        // messages, and whenever the defaults hold no colour for the key.
        g.setColor(EskoLookAndFeel.getPrimaryControlDarkShadow());
        if (frame.getContentPane() instanceof JOptionPane) {
            JOptionPane jp = (JOptionPane) frame.getContentPane();
            int jpType = jp.getMessageType();
            Color msgColor = null;
            // Colours come from the current look and feel's defaults, under the
            // OptionPane.*Dialog.border.background keys.
            UIDefaults uid = UIManager.getLookAndFeelDefaults();

            if (jpType == JOptionPane.QUESTION_MESSAGE) {
                msgColor = uid.getColor("OptionPane.questionDialog.border.background");
                if (msgColor != null) {
                    g.setColor(msgColor);
                }
            }
            // The question test stands apart from this chain. Message types are distinct, so at
            // most one colour is applied.
            if (jpType == JOptionPane.WARNING_MESSAGE) {
                msgColor = uid.getColor("OptionPane.warningDialog.border.background");
                if (msgColor != null) {
                    g.setColor(msgColor);
                }
            } else if (jpType == JOptionPane.ERROR_MESSAGE) {
                msgColor = uid.getColor("OptionPane.errorDialog.border.background");
                if (msgColor != null) {
                    g.setColor(msgColor);
                }
            }
        }

        // Four strips, each three pixels deep.
        g.fillRect(x, y, w, 3);
        g.fillRect(x, y, 3, h);
        g.fillRect(x + w - 3, y, 3, h);
        g.fillRect(x, y + h - 3, w, 3);

        // Painting the four corner pixels in the control colour rounds the corners by one pixel.
        g.setColor(EskoLookAndFeel.getControl());
        g.fillRect(x, y, 1, 1);
        g.fillRect(x + w - 1, y, 1, 1);
        g.fillRect(x + w - 1, y + h - 1, 1, 1);
        g.fillRect(x, y + h - 1, 1, 1);

    }
}
