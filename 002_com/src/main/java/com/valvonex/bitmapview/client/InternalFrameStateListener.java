/*
 * Maps internal frame events onto the annotation frame: closing clears its lock, activation is
 * forwarded, and deactivation hides its panels and saves pending changes.
 */
package com.valvonex.bitmapview.client;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

final class InternalFrameStateListener extends InternalFrameAdapter {

    private AnnotationFrame2 owner;

    InternalFrameStateListener(AnnotationFrame2 owner) {
        this.owner = owner;
    }

    public final void internalFrameClosing(InternalFrameEvent event) {
        this.owner.clearLock();
    }

    public final void internalFrameActivated(InternalFrameEvent event) {
        this.owner.onFrameActivated();
    }

    public final void internalFrameDeactivated(InternalFrameEvent event) {
        this.owner.setPanelsVisible(false);
        // While the shared ignoreSelection flag is set, deactivation only hides the panels and
        // skips the save.
        if (AnnotationFrame2.ignoreSelection) {
            return;
        }
        this.owner.saveIfChanged();
    }
}
