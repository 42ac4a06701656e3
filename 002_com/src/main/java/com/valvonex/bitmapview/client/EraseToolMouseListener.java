package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;

final class EraseToolMouseListener extends MouseHandler2 {
    private ToolPanel canvas;

    EraseToolMouseListener(ToolPanel canvas) {
        super();
        this.canvas = canvas;
    }

    @Override
    public final void mousePressed(MouseEvent event) {
    	ToolPanel.handleErasePress(this.canvas, event);
    }

    @Override
    public final void mouseDragged(MouseEvent event) {
    	ToolPanel.handleEraseDrag(this.canvas, event);
    }

    @Override
    public final void mouseReleased(MouseEvent event) {
    	ToolPanel.handleEraseRelease(this.canvas, event);
    }

}
