package com.valvonex.bitmapview.client;

/**
 * Refreshes the owner's controls on every update.
 */
final class OwnerCallbackListener implements UpdateListener
{
    private FilePanel owner;

    OwnerCallbackListener(FilePanel o) {
        owner = o;
    }

    @Override
    public final void onUpdate(Object value) {
        // The update value is ignored, and every update refreshes the tools toggle.
        owner.updateToolsToggle();
    }
}
