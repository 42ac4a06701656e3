package com.valvonex.bitmapview.client;

import java.awt.Point;



final class DiffAdjustListener extends ViewAdjuster {


    private DiffAdjustFrame frame;


    /**
     * Set up listener for the given frame.
     */

    DiffAdjustListener(DiffAdjustFrame f) {

        frame = f;
    }


    /**
     * Update the frame to the new filter and threshold values.
     */
    @Override
    public final void apply(int newMode, double newScale) {
        if (frame.threshold != newScale || frame.filterIndex != newMode) {
            frame.threshold = newScale;
            frame.filterIndex = newMode;
            frame.updateFields();
        }
    }


    @Override
    public final void apply(boolean reverse) {
        frame.keepWithinDesktop((Point) null);

        if (!reverse)
            frame.refresh();
    }


    @Override
    public final void setIndex(int i) {
        frame.refresh();
    }
}
