/*
 * On each mouse press, records in the panel's dragging flag whether Ctrl was held; the layer table
 * model reads that flag to show only the clicked layer.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ModifierPressListener extends MouseAdapter {

    private CadViewOptionsPanel panel;

    ModifierPressListener(CadViewOptionsPanel panel) {
        this.panel = panel;
    }

    public final void mousePressed(MouseEvent event) {
        this.panel.dragging = (event.getModifiers() & InputEvent.CTRL_MASK) != 0;
    }
}
