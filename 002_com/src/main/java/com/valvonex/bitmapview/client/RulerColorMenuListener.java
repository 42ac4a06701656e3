/*
 * Turns a ruler menu item's integer action command into either a document ruler color or a
 * preference value, shifting each range so that it starts at zero. A command that is not a number
 * throws before the try block and is not caught here; failures inside the try are shown in an
 * error dialog over the tool panel.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

final class RulerColorMenuListener implements ActionListener {
    private PreferenceStore preferences;
    private AnnotationSource document;
    private ToolPanel canvas;

    RulerColorMenuListener(ToolPanel canvas, AnnotationSource document, PreferenceStore preferences) {
        super();
        
        this.canvas = canvas;
        this.document = document;
        this.preferences = preferences;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        JMenuItem source = (JMenuItem) event.getSource();
        int command = new Integer(source.getActionCommand()).intValue();

        try {
            // Commands from 8 set the document's ruler color, 5 to 7 and below 5 store preference values
            if (command >= 8) {
                // Command 8 maps to color index 0, 9 to 1, and so on.
                document.setRulerColor(command - 8);
            } else if (command >= 5) {
                // Commands 5, 6 and 7 store 0, 1 and 2 under key 25.
                this.preferences.setIntSetting(25, command - 5);
            } else {
                // Every command below 5, including negative ones, is stored unchanged under key
                // 16.
                this.preferences.setIntSetting(16, command);
            }
        } catch (Throwable err) {
            UiUtils.showError(canvas, Messages.getMessage("RulerDisplayColorError"), err);
        }
    }
}
