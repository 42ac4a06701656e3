/*
 * Tool mouse handler that selects barcode text on a press, shows the same second readout menu as
 * the fill tool on a drag, and passes releases to the barcode-text double-click handler.
 */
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
    	this.canvas.selectBarcodeText();
    }

    @Override
    public final void mouseDragged(MouseEvent event) {
    	this.canvas.showSecondReadoutMenu(event);
    }

    @Override
    public final void mouseReleased(MouseEvent event) {
    	this.canvas.handleBarcodeTextDoubleClick(event);
    }

}
