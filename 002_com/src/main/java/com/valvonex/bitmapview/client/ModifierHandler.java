/*
 * Refreshes the canvas's flags on each update notification; the initiator argument is not used.
 */
package com.valvonex.bitmapview.client;

final class ModifierHandler implements UpdateListener {
    private BitmapCanvas view;

    // Constructor
    ModifierHandler(BitmapCanvas view) {
        this.view = view;
    }

    @Override
    public final void onUpdate(Object initiator) {
        view.updateFlags();
    }
}
