package com.valvonex.bitmapview.client;

/**
 * Resyncs the tool panel's toggle selection on every update.
 */
final class ToolToggleSyncCallback implements UpdateListener {
    private ToolPanel window;

    ToolToggleSyncCallback(ToolPanel window) {
        this.window = window;
    }

    @Override
    public final void onUpdate(Object source) {
        window.syncToggleSelection();
    }
}
