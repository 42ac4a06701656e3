/*
 * Resizes the control panel's navigator while the mouse is dragged, measuring the vertical offset
 * from the point DragStartListener stored at press time, so that press must come first. The
 * navigator is hidden and shown again after each resize.
 */
package com.valvonex.bitmapview.client;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class ResizeDragListener extends MouseMotionAdapter {
    private ComponentFactory controlPanel;

    ResizeDragListener(ComponentFactory controlPanel) {
        super();
        this.controlPanel = controlPanel;
    }

    @Override
    public final void mouseDragged(MouseEvent event) {
        int delta = event.getPoint().y - this.controlPanel.dragStart.y;
        Dimension size;
        // The height never drops below 10; for example, a navigator 150 high dragged 30 pixels up
        // gives max(10, -30 + 150) = 120.
        int height = Math.max(10, delta + (size = this.controlPanel.navigator.getSize()).height);
        this.controlPanel.navigator.setMaximumSize(new Dimension(1000, height));
        this.controlPanel.navigator.setSize(new Dimension(size.width, height));

        try {
            // The preview is a square whose side is the smaller dimension minus one, for example
            // width 200 and height 120 give 119, and that side is stored under both keys 109 and
            // 110.
            int previewSize = Math.min(size.width - 1, height - 1);
            this.controlPanel.navigator.setViewSize(new Dimension(previewSize, previewSize));
            this.controlPanel.settings.setIntSetting(109, previewSize);
            this.controlPanel.settings.setIntSetting(110, previewSize);
        } catch (Throwable err) {
            err.printStackTrace();
        }

        this.controlPanel.navigator.setVisible(false);
        this.controlPanel.navigator.setVisible(true);
    }
}
