/*
 * Mouse listener that records the press point in the control panel's dragStart field, which
 * ResizeDragListener later reads as the origin of each drag; a release does nothing.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class DragStartListener extends MouseAdapter {
    private ComponentFactory controlPanel;

    DragStartListener(ComponentFactory controlPanel) {
        super();
        this.controlPanel = controlPanel;
    }

    @Override
    public final void mousePressed(MouseEvent event) {
    	this.controlPanel.dragStart = event.getPoint();
    }

    @Override
    public final void mouseReleased(MouseEvent event) {
    }

}
