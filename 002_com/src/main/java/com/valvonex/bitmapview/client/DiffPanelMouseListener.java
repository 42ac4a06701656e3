/*
 * Opens the diff panel's context menu on mouse release when the release is a popup trigger or the
 * meta button was down at press or release.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class DiffPanelMouseListener extends MouseAdapter {
    private DiffPanel panel;
    private boolean metaDown = false;

    /**
    * Shows the panel's context menu on a popup trigger or meta click.
    */
    DiffPanelMouseListener(final DiffPanel panel) {
        super();
        this.panel = panel;
    }

    @Override
    public final void mousePressed(final MouseEvent evt) {
        // Each press resets the remembered meta state, and the release ORs its own state in, so
        // meta on either event counts.
        metaDown = evt.isMetaDown();
    }

    @Override
    public final void mouseReleased(final MouseEvent evt) {
        metaDown |= evt.isMetaDown();

        boolean isPopupTrigger = (evt.isPopupTrigger() || metaDown);

        if (isPopupTrigger) {
            panel.showContextMenu(evt);
        }
    }
}
