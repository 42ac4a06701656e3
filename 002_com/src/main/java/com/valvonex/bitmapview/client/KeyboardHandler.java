/*
 * Reconfigures the canvas's function keys on each update notification, whoever initiated it.
 */
package com.valvonex.bitmapview.client;

final class KeyboardHandler implements UpdateListener {
    private BitmapCanvas view;

    // Constructor
    KeyboardHandler(BitmapCanvas view) {
        this.view = view;
    }

    @Override
    public final void onUpdate(Object initiator) {
        view.configFunctionKeys();
    }
}
