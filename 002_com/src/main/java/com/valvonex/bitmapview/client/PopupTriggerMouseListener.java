package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Tells the panel on mouse release whether the click counts as a popup
 * trigger; meta down on press or on release counts as one too.
 */
final class PopupTriggerMouseListener extends MouseAdapter {
    private AnnotationFrame2 panel;
    //meta down seen on press or release is treated as popup trigger
    private boolean metaDown = false;

    PopupTriggerMouseListener(AnnotationFrame2 panel) {
        this.panel = panel;
    }

    @Override
    public final void mousePressed(MouseEvent evt) {
        // Overwritten on each press, so a meta seen during an earlier click does not carry into
        // the next one.
        metaDown = evt.isMetaDown();
    }

    @Override
    public final void mouseReleased(MouseEvent evt) {
        // The OR keeps a meta seen on press, even if the button is released without it.
        metaDown |= evt.isMetaDown();
        boolean popupTrigger = evt.isPopupTrigger() || metaDown;
        panel.createAnnotation(popupTrigger);
    }

}
