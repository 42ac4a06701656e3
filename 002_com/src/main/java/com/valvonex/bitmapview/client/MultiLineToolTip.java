package com.valvonex.bitmapview.client;

import javax.swing.JToolTip;

/**
 * Class to display multi-line  ToolTip
 */

public final class MultiLineToolTip extends JToolTip {

    public MultiLineToolTip() {
        // updateUI, as run on a look-and-feel change, would replace this UI with the default
        // tooltip UI.
        setUI(new MultiLineToolTipUI());
    }
}
