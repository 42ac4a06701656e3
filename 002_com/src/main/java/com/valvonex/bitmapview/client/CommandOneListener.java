/*
 * Action listener that runs the tool panel's fit-page zoom action each time its source fires; it
 * holds no state of its own.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CommandOneListener implements ActionListener {
    private ToolPanel canvas;

    CommandOneListener(ToolPanel canvas) {
        super();
        this.canvas = canvas;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
    	this.canvas.zoomFitPageAction();
    }

}
