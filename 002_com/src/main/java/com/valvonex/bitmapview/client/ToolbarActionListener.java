/*
 * Calls the toolbar's toggleHideAll on every action from its source and ignores the event's
 * contents.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ToolbarActionListener implements ActionListener {

    private AnnotationToolbar owner;

    ToolbarActionListener(AnnotationToolbar owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent event) {
        this.owner.toggleHideAll();
    }
}
