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
    	ToolPanel.handleSelectPress(this.canvas, event);
    }

    @Override
    public final void mouseDragged(MouseEvent event) {
    	ToolPanel.handleSelectDrag(this.canvas, event);
    }

    @Override
    public final void mouseReleased(MouseEvent event) {
    	ToolPanel.handleToolRelease(this.canvas, event);
    }

}
