/*
 * Metal split pane look whose static createUI factory returns a new instance and whose divider is
 * a ThemedSplitPaneDivider tied to this UI.
 */
package com.valvonex.bitmapview.client;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.metal.MetalSplitPaneUI;

public class PPSplitPaneUI extends MetalSplitPaneUI
{
    public static ComponentUI createUI(JComponent x) {
        return new PPSplitPaneUI();
    }

    @Override
    public BasicSplitPaneDivider createDefaultDivider()
    {
        return new ThemedSplitPaneDivider( this );
    }
}
