package com.valvonex.bitmapview.client;

/**
 * Resyncs the tool panel's toggle selection on every update.
 */
final class RefreshCallback2 implements UpdateListener {
    private ToolPanel window;

    RefreshCallback2(ToolPanel window) {
        this.window = window;
    }

    @Override
    public final void onUpdate(Object source) {
        window.syncToggleSelection();
    }
}
