package com.valvonex.bitmapview.client;



final class ThresholdFieldListener extends EventHandler {


    private DiffAdjustFrame frame;


    ThresholdFieldListener(DiffAdjustFrame f) {
        frame = f;
    }


    /**
     * Apply the threshold when the field fires its event.
     */
    @Override
    public final void handle(SelectAllTextField e) {
        frame.applyThreshold();
    }
}
