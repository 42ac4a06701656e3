package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;

final class RectToolMouseListener extends MouseHandler2 {
    private ToolPanel canvas;

    RectToolMouseListener(ToolPanel canvas) {
        super();
        this.canvas = canvas;
    }

    @Override
    public final void mousePressed(MouseEvent event) {
    	ToolPanel.handleRectPress(this.canvas, event);
    }

    @Override
    public final void mouseDragged(MouseEvent event) {
    	ToolPanel.handleRectDrag(this.canvas, event);
    }

    @Override
    public final void mouseReleased(MouseEvent event) {
    	ToolPanel.handleRectRelease(this.canvas, event);
    }
}
