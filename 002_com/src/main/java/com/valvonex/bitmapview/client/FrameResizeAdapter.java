/*
 * When a resize shows that a frame remembered as maximized is no longer maximized in both
 * directions, restores the frame to its stored normal size, centers it on the screen and clears
 * the flag.
 */
package com.valvonex.bitmapview.client;

import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JFrame;

final class FrameResizeAdapter extends ComponentAdapter {

    private PreferenceStore layoutState;
    private JFrame frame;
    private Dimension screenSize;

    FrameResizeAdapter(PreferenceStore settings, JFrame frame, Dimension screenSize) {
        super();
        layoutState = settings;
        this.frame = frame;
        this.screenSize = screenSize;
    }

    public final void componentResized(ComponentEvent event) {
        // Mask 6 is Frame.MAXIMIZED_BOTH. With a 1920x1080 screen and an 800x600 stored size, the
        // frame lands at (560, 240). Clearing the flag stops later resizes from repeating this.
        if (layoutState.isMaximized() && (frame.getExtendedState() & 6) != 6) {
            frame.setSize(layoutState.getWindowSize());
            frame.setLocation(
                    (screenSize.width - frame.getSize().width) / 2,
                    (screenSize.height - frame.getSize().height) / 2);
            layoutState.setMaximized(false);
        }
    }

}
