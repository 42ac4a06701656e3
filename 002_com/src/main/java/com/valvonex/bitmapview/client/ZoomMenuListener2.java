package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

final class ZoomMenuListener2 implements ActionListener {
    private AnnotationSource document;
    private ToolPanel canvas;

    ZoomMenuListener2(ToolPanel canvas, AnnotationSource document) {
        super();
        this.document = document;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        JMenuItem source = (JMenuItem) event.getSource();
        int zoom;

        if ((zoom = new Integer(source.getActionCommand()).intValue()) >= 0) {
            document.handleMenuAction(zoom);
        }

    }
}
