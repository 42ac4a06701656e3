/*
 * Resizes the layers list during a drag: the new height is the scroll's current height plus the
 * vertical distance from the press point, and never less than 21.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class ScrollBarDragListener extends MouseMotionAdapter {

    private CadViewOptionsPanel panel;

    ScrollBarDragListener(CadViewOptionsPanel panel) {
        this.panel = panel;
    }

    public final void mouseDragged(MouseEvent event) {
        // E.g. a press at y 10, a drag to y 40 and a height of 100 give 130.
        int height = Math.max(21, event.getPoint().y - this.panel.dragStart.y + this.panel.layersScroll.getSize().height);
        this.panel.setLayersHeight(height, false);
    }
}
