/*
 * On each action, logs the color currently held by ChannelEditor's shared static color chooser,
 * but only while Log.enabled is set. It reads nothing from the event.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.valvonex.core.Log;

final class ChosenColorLogger implements ActionListener {
    private ChannelEditor editor;

    ChosenColorLogger(ChannelEditor editor) {
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        if (Log.enabled) {
            Log.log("Chosen color: " + ChannelEditor.colorChooser.getColor().toString());
        }
    }
}
