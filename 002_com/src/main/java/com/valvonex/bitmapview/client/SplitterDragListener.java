/*
 * Resizes the classes list during a drag: the new height is the scroll's current height plus the
 * vertical distance from the press point, and never less than 21.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class SplitterDragListener extends MouseMotionAdapter {

    private CadViewOptionsPanel panel;

    SplitterDragListener(CadViewOptionsPanel panel) {
        this.panel = panel;
    }

    public final void mouseDragged(MouseEvent event) {
        // E.g. a press at y 5, a drag to y 25 and a height of 60 give 80.
        int height = Math.max(21, event.getPoint().y - this.panel.dragStart.y + this.panel.classesScroll.getSize().height);
        this.panel.setClassesHeight(height, false);
    }
}
