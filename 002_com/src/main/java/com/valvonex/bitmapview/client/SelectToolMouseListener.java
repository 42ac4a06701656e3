/*
 * Tool mouse handler that selects zoom on a press, shows the zoom menu on a drag, and passes
 * releases to the zoom double-click handler.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;

final class SelectToolMouseListener extends MouseHandler2 {
    private ToolPanel canvas;

    SelectToolMouseListener(ToolPanel canvas) {
        super();
        this.canvas = canvas;
    }

    @Override
    public final void mousePressed(MouseEvent event) {
    	this.canvas.selectZoom();
    }

    @Override
    public final void mouseDragged(MouseEvent event) {
    	this.canvas.showZoomMenu(event);
    }

    @Override
    public final void mouseReleased(MouseEvent event) {
    	this.canvas.handleZoomDoubleClick(event);
    }

}
