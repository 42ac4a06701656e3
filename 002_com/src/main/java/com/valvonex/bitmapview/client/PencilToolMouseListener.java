/*
 * Tool mouse handler that selects the caliper on a press; on a drag it shows the caliper menu for
 * the event and then selects the caliper again.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;

final class PencilToolMouseListener extends MouseHandler2 {
    private ToolPanel canvas;

    PencilToolMouseListener(ToolPanel canvas) {
        super();
        this.canvas = canvas;
    }

    @Override
    public final void mousePressed(MouseEvent event) {
    	this.canvas.selectCaliper();
    }

    @Override
    public final void mouseDragged(MouseEvent event) {
    	this.canvas.showCaliperMenu(event);
    	this.canvas.selectCaliper();
    }

}
