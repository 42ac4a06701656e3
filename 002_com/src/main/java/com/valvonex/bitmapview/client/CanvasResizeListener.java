/*
 * Reacts to the canvas being hidden or shown. Hiding sets blinkOn, which ends a BlinkThread loop.
 * Showing, in any mode except 0 and 3, installs a copy of the view state zoomed to the visible
 * area.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Vector;

final class CanvasResizeListener extends ComponentAdapter {
    private BitmapCanvas view;

    // Constructor
    CanvasResizeListener(BitmapCanvas view) {
        this.view = view;
    }

    @Override
    public final void componentHidden(ComponentEvent e) {
        view.blinkOn = true;
    }

    @Override
    public final void componentShown(ComponentEvent e) {
        try {
            if ((view.mode != 3) && (view.mode != 0)) {
                if ((view.viewState.getView() != null) && (view.viewState.currentView != null)) {
                    OutlineStyle vso = view.viewState;
                    OutlineStyle vsn = vso.copy((Vector)null);
                    vsn.zoomToVisible(false);
                    view.setViewState(vsn, false, false, false);
                }
            }
        } catch (Throwable exc) {
            // Any failure is printed and swallowed, so event dispatch carries on.
            exc.printStackTrace();
        }
    }
}
