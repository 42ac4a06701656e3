package com.valvonex.bitmapview.client;

import javax.swing.JLabel;

/**
 * Right-aligned label with the fixed size used for the values of the status bar.
 */
final class FixedSizeLabel extends JLabel {
    private StatusBar bar;

    public FixedSizeLabel(StatusBar bar) {
        // Equal minimum, preferred and maximum sizes keep BoxLayout from stretching or shrinking
        // the value columns.
        setMaximumSize(StatusBar.LABEL_SIZE);
        setMinimumSize(StatusBar.LABEL_SIZE);
        setPreferredSize(StatusBar.LABEL_SIZE);
        setHorizontalAlignment(JLabel.RIGHT);
        setFont(Theme.getLabelFont());
        setText(" ");
    }
}
