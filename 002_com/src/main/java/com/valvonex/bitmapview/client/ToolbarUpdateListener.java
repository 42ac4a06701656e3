/*
 * Refreshes the dialog's toolbar state on every update notification and ignores the data passed
 * with it.
 */
package com.valvonex.bitmapview.client;

final class ToolbarUpdateListener implements UpdateListener {

    ToolbarUpdateListener(FileBackStageDialog dialog) {
        super();
        owner = dialog;
    }

    @Override
    public void onUpdate(Object data) {
        owner.updateToolbarState();
    }

    private FileBackStageDialog owner;
}
