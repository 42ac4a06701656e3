/*
 * Forwards a button action to the channel editor's onNext, ignoring the event. The editor is fixed
 * at construction.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class NextActionListener implements ActionListener {
    private ChannelEditor editor;

    NextActionListener(ChannelEditor editor) {
        this.editor = editor;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
    	editor.onNext();
    }
}
