/*
 * View adjuster that answers both apply and setIndex by rerunning the control panel's visibility
 * update; the flag and the index are ignored.
 */
package com.valvonex.bitmapview.client;

final class RefreshListener extends ViewAdjuster {
    private ComponentFactory controlPanel;

    RefreshListener(ComponentFactory controlPanel) {
        super();
        this.controlPanel = controlPanel;
    }

    @Override
    public final void apply(boolean flag) {
        this.controlPanel.updateVisibility();
    }

    @Override
    public final void setIndex(int index) {
        this.controlPanel.updateVisibility();
    }
}
