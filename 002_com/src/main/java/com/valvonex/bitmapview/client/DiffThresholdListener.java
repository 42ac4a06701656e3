/*
 * Viewer listener that keeps the diff panel in step with the viewer. A new scale mode or threshold
 * is unpacked into the panel's fields and shown. Leaving diff mode or changing index triggers a
 * full reload.
 */
package com.valvonex.bitmapview.client;

final class DiffThresholdListener extends ViewAdjuster {
    private DiffPanel panel;

    DiffThresholdListener(final DiffPanel panel) {
        super();
        this.panel = panel;
    }

    @Override
    public final void apply(final int scaleMode, final double scale) {
        // apply changes to panel
        if (panel.threshold != scale || panel.packCurrent() != scaleMode) {
            panel.threshold = scale;
            panel.colorSpace = DiffPanel.colorSpaceOf(scaleMode);
            panel.enhance = DiffPanel.enhanceOf(scaleMode);
            panel.filter = DiffPanel.filterOf(scaleMode);
            panel.hsv = DiffPanel.hsvOf(scaleMode);
            panel.refreshControls();
        }
    }

    @Override
    public final void apply(final boolean diffMode) {
        if (!diffMode) {
            panel.reload();
        }
    }

    @Override
    public final void setIndex(final int index) {
        // reload settings from the viewer
        panel.reload();
    }
}
