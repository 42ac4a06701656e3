package com.valvonex.bitmapview.client;

/**
 * Shows or hides the preview panel of the toolbar when its setting changes.
 */
final class PreviewSettingListener implements UpdateListener {
    private ToolbarPanel controller;

    PreviewSettingListener(ToolbarPanel controller) {
        this.controller = controller;
    }

    @Override
    public final void onUpdate(Object value) {
        try {
            controller.updatePreview();
        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
        }
    }
}
