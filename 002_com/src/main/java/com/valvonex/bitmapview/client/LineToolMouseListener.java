/*
 * Tool mouse handler that selects the ruler on a press and shows the ruler menu for the event on a
 * drag; release is not overridden here.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;

final class LineToolMouseListener extends MouseHandler2 {
    private ToolPanel canvas;

    LineToolMouseListener(ToolPanel canvas) {
        super();
        this.canvas = canvas;
    }

    @Override
    public final void mousePressed(MouseEvent event) {
    	this.canvas.selectRuler();
    }

    @Override
    public final void mouseDragged(MouseEvent event) {
    	this.canvas.showRulerMenu(event);
    }

}
