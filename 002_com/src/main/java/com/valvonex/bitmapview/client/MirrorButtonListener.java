/*
 * Action listener that passes each press to the toolbar's toggleMirror, which flips the mirror
 * flag, redraws the button and then notifies the document.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MirrorButtonListener implements ActionListener {
    private TransformToolbar toolbar;

    MirrorButtonListener(TransformToolbar toolbar) {
        super();
        this.toolbar = toolbar;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        this.toolbar.toggleMirror();
    }

}
