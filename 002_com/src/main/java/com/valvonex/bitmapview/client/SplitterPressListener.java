/*
 * On press, records the point the drag listener measures from, and a double click resets the
 * classes list height to 0. On release, commits the scroll's current height.
 */
package com.valvonex.bitmapview.client;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class SplitterPressListener extends MouseAdapter {

    private CadViewOptionsPanel panel;

    SplitterPressListener(CadViewOptionsPanel panel) {
        this.panel = panel;
    }

    public final void mousePressed(MouseEvent event) {
        this.panel.dragStart = event.getPoint();
        if (event.getClickCount() > 1) {
            this.panel.setClassesHeight(0, true);
        }

    }

    public final void mouseReleased(MouseEvent event) {
        Dimension size = this.panel.classesScroll.getSize();
        // true marks this as the final height, unlike the false sent on each drag step.
        this.panel.setClassesHeight(size.height, true);
    }
}
