package com.valvonex.bitmapview.client;

import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.metal.MetalSplitPaneUI;

/**
 * Provides themed components for MetalSplitPanes.
 *
 * Makes use of ThemedSplitPaneDivider for the divider.
 */
public class PPSplitPaneUI extends MetalSplitPaneUI {

	private static ComponentUI createSplitUI() {
		return new PPSplitPaneUI();
	}

	// creates the themed divider
    public BasicSplitPaneDivider createDefaultDivider() {
        return new ThemedSplitPaneDivider(this);
    }
}
