/*
 * Listens to menu items whose action command is an integer and passes that integer to the
 * annotation source's handleMenuAction when it is zero or more, so "3" forwards 3 and "-1" does
 * nothing.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

final class CaliperMenuListener implements ActionListener {
    private AnnotationSource document;
    private ToolPanel canvas;

    CaliperMenuListener(ToolPanel canvas, AnnotationSource document) {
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
