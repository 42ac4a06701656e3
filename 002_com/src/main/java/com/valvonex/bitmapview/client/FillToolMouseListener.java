/*
 * Tool mouse handler that routes events to the tool panel: a press selects the barcode tool, a
 * drag shows the second readout menu, and a release passes the event to the barcode double-click
 * handler.
 */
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
    	this.canvas.selectBarcode();
    }

    @Override
    public final void mouseDragged(MouseEvent event) {
    	this.canvas.showSecondReadoutMenu(event);
    }

    @Override
    public final void mouseReleased(MouseEvent event) {
    	this.canvas.handleBarcodeDoubleClick(event);
    }

}
