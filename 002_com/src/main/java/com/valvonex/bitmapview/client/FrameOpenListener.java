package com.valvonex.bitmapview.client;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;



final class FrameOpenListener extends InternalFrameAdapter {


    private DiffAdjustFrame frame;


    /**
     * Listener for internal frame open/close.
     */
    FrameOpenListener(DiffAdjustFrame frame) {

        this.frame = frame;
    }


    /**
     * Reset open flag when frame is opened.
     */
    @Override
    public final void internalFrameOpened(InternalFrameEvent e) {
        // Closing events keep the adapter's empty default, so this listener never clears the flag.
        frame.open = true;
    }


}
