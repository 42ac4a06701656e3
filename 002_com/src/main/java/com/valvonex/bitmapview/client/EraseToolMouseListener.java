/*
 * Tool mouse handler that routes events to the tool panel: a press selects braille, a drag shows
 * the language menu for that event, and a release passes the event to the braille double-click
 * handler.
 */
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
    	this.canvas.selectBraille();
    }

    @Override
    public final void mouseDragged(MouseEvent event) {
    	this.canvas.showLanguageMenu(event);
    }

    @Override
    public final void mouseReleased(MouseEvent event) {
    	this.canvas.handleBrailleDoubleClick(event);
    }

}
