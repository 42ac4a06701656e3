package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;

final class TextToolMouseListener extends MouseHandler2 {
    private ToolPanel canvas;

    TextToolMouseListener(ToolPanel canvas) {
        super();
        this.canvas = canvas;
    }

    @Override
    public final void mousePressed(MouseEvent event) {
    	ToolPanel.handleTextPress(this.canvas, event);
    }

    @Override
    public final void mouseDragged(MouseEvent event) {
    	ToolPanel.handleToolDrag(this.canvas, event);
    }

    @Override
    public final void mouseReleased(MouseEvent event) {
    	ToolPanel.handleTextRelease(this.canvas, event);
    }

}
