package com.valvonex.bitmapview.client;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Hides and shows the tools container again whenever the component
 * is resized.
 */
final class ResizeRefreshListener extends ComponentAdapter {
    private ToolsPanel viewer;

    ResizeRefreshListener(ToolsPanel viewer) {this.viewer = viewer;}

    @Override
    public final void componentResized(ComponentEvent evt) {
        // Both calls are needed: setVisible(true) on a container that is already visible does
        // nothing.
        viewer.toolsContainer.setVisible(false);
        viewer.toolsContainer.setVisible(true);
    }
}
