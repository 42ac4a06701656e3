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
    	ToolPanel.handleEllipsePress(this.canvas, event);
    }

    @Override
    public final void mouseDragged(MouseEvent event) {
    	ToolPanel.handleEllipseDrag(this.canvas, event);
    }

    @Override
    public final void mouseReleased(MouseEvent event) {
    	ToolPanel.handleEllipseRelease(this.canvas, event);
    }

}
