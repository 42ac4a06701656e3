/*
 * Tool mouse handler that routes events to the tool panel: a press selects the screen tool, a drag
 * shows the screen menu for that event, and a release passes the event to the screen double-click
 * handler.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;

final class EllipseToolMouseListener extends MouseHandler2 {
    private ToolPanel canvas;

    EllipseToolMouseListener(ToolPanel canvas) {
        super();
        this.canvas = canvas;
    }

    @Override
    public final void mousePressed(MouseEvent event) {
    	this.canvas.selectScreen();
    }

    @Override
    public final void mouseDragged(MouseEvent event) {
    	this.canvas.showScreenMenu(event);
    }

    @Override
    public final void mouseReleased(MouseEvent event) {
    	this.canvas.handleScreenDoubleClick(event);
    }

}
