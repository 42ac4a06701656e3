/*
 * Tool mouse handler that applies one-to-one zoom on a press, shows the context menu on a drag,
 * and sends releases to the same zoom double-click handler used by SelectToolMouseListener.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;

final class PanToolMouseListener extends MouseHandler2 {
    private ToolPanel canvas;

    PanToolMouseListener(ToolPanel canvas) {
        super();
        this.canvas = canvas;
    }

    @Override
    public final void mousePressed(MouseEvent event) {
    	this.canvas.applyZoomOneToOne();
    }

    @Override
    public final void mouseDragged(MouseEvent event) {
    	this.canvas.showContextMenu(event);
    }

    @Override
    public final void mouseReleased(MouseEvent event) {
    	this.canvas.handleZoomDoubleClick(event);
    }
}
