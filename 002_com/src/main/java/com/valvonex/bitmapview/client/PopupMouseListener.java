/*
 * When a mouse release completes a popup gesture on a layer toggle box, pushes that box's channel
 * mask onto the view panel's selection.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class PopupMouseListener extends MouseAdapter {

    private boolean metaDown = false;
    private BitmapViewPanel owner;

    PopupMouseListener(BitmapViewPanel owner) {
        this.owner = owner;
    }

    public final void mousePressed(MouseEvent event) {
        this.metaDown = event.isMetaDown();
    }

    public final void mouseReleased(MouseEvent event) {
        // The meta state from the press is combined with the release, so a press with meta and a
        // release without it still counts as a popup.
        this.metaDown |= event.isMetaDown();
        boolean isPopup = false;
        if (event.isPopupTrigger() || this.metaDown) {
            isPopup = true;
        }

        if (isPopup) {
            // The event source must be a LayerToggleBox, whose channel supplies the mask.
            ColorChannel channel = ((LayerToggleBox) event.getSource()).node;

            try {
                this.owner.pushSelection(channel.mask);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

        }
    }
}
