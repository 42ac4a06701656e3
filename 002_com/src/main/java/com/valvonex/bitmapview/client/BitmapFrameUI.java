package com.valvonex.bitmapview.client;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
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
        titlePane = new AIClosure(palette, frame);
        return titlePane;
    }
}
