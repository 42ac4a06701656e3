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
    	ToolPanel.handleToolPress(this.canvas);
    }

    @Override
    public final void mouseDragged(MouseEvent event) {
    	ToolPanel.handlePanDrag(this.canvas, event);
    }

    @Override
    public final void mouseReleased(MouseEvent event) {
    	ToolPanel.handleToolRelease(this.canvas, event);
    }
}
