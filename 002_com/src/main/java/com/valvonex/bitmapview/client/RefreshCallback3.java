/*
 * Update listener that ignores the passed value and reruns the control panel's visibility update,
 * but only once the panel's viewer field is non-null.
 */
package com.valvonex.bitmapview.client;

final class RefreshCallback3 implements UpdateListener {
    private ComponentFactory controlPanel;

    RefreshCallback3(ComponentFactory controlPanel) {
        super();
        this.controlPanel = controlPanel;
    }

    @Override
    public final void onUpdate(Object value) {
        if (this.controlPanel.viewer != null)
            this.controlPanel.updateVisibility();
    }
}
