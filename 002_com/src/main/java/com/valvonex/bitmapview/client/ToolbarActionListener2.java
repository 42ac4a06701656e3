package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ToolbarActionListener2 implements ActionListener {
    private AnnotationFrame2 editor;

    ToolbarActionListener2(AnnotationFrame2 editor) {
        super();
        this.editor = editor;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
    	this.editor.goPrevious();
    }
}
