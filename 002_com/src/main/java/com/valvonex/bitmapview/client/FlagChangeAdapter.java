package com.valvonex.bitmapview.client;

/**
 * Refreshes the tool panel's enabled state when applied.
 */
final class FlagChangeAdapter extends ViewAdjuster {
    private ToolPanel window;

    FlagChangeAdapter(ToolPanel window) {
        this.window = window;
    }

    /**
     * Refreshes on every apply call, whatever the flag value.
     */
    @Override
    public final void apply(boolean clean) {
        window.updateEnabledState();
    }
}
