package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.plaf.basic.BasicInternalFrameTitlePane;
import javax.swing.plaf.basic.BasicInternalFrameUI;

/**
 * Internal frame decoration whose title bar takes its colours from a palette,
 * so that an annotation frame shows the colour of its annotation.
 */
final class BitmapFrameUI extends BasicInternalFrameUI {
    private ColorPalette palette;

    BitmapFrameUI(JInternalFrame frame, ColorPalette palette) {
        super(frame);
        this.palette = palette;
    }

    @Override
    protected JComponent createNorthPane(JInternalFrame frame) {
        titlePane = new BasicInternalFrameTitlePane(frame) {
            @Override
            public void paintComponent(Graphics g) {
                Color background = palette.getBackgroundColor();
                Color text = palette.getTextColor();
                if (background != null) {
                    selectedTitleColor = background;
                    notSelectedTitleColor = background;
                }
                if (text != null) {
                    selectedTextColor = text;
                    notSelectedTextColor = text;
                }
                super.paintComponent(g);
            }
        };
        return titlePane;
    }
}
