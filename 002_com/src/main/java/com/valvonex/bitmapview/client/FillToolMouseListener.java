package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;

final class FillToolMouseListener extends MouseHandler2 {
    private ToolPanel canvas;

    FillToolMouseListener(ToolPanel canvas) {
        super();
        this.canvas = canvas;
    }

    @Override
    public final void mousePressed(MouseEvent event) {
    	ToolPanel.handleFillPress(this.canvas, event);
    }

    @Override
    public final void mouseDragged(MouseEvent event) {
    	ToolPanel.handleToolDrag(this.canvas, event);
    }

    @Override
    public final void mouseReleased(MouseEvent event) {
    	ToolPanel.handleFillRelease(this.canvas, event);
    }

}
