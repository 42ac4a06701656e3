/*
 * Tool mouse handler that selects the color picker on a press, shows the readout menu on a drag,
 * and passes releases to the percent double-click handler.
 */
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
    	this.canvas.selectColorPicker();
    }

    @Override
    public final void mouseDragged(MouseEvent event) {
    	this.canvas.showReadoutMenu(event);
    }

    @Override
    public final void mouseReleased(MouseEvent event) {
    	this.canvas.handlePercentDoubleClick(event);
    }
}
