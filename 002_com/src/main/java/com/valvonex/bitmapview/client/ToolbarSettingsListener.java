/*
 * View adjuster that TransformToolbar registers on its document; each apply call makes the toolbar
 * reload the current page and redraw its buttons.
 */
package com.valvonex.bitmapview.client;

final class ToolbarSettingsListener extends ViewAdjuster {
    private TransformToolbar toolbar;

    ToolbarSettingsListener(TransformToolbar toolbar) {
        super();
        this.toolbar = toolbar;
    }

    @Override
    public final void apply(boolean flag) {
        this.toolbar.refresh();
    }
}
