/*
 * Forwards a button action to the channel editor's onPrevious, ignoring the event. The editor is
 * fixed at construction.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PreviousActionListener implements ActionListener {
    private ChannelEditor editor;

    PreviousActionListener(ChannelEditor editor) {
        this.editor = editor;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
    	editor.onPrevious();
    }

}
