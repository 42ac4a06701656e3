/*
 * Action listener that tells the annotation editor to go to the previous entry each time its
 * source fires; it holds no other state.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PreviousAnnotationListener implements ActionListener {
    private AnnotationFrame2 editor;

    PreviousAnnotationListener(AnnotationFrame2 editor) {
        super();
        this.editor = editor;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
    	this.editor.goPrevious();
    }
}
