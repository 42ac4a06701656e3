/*
 * Mouse listener that, on a click, applies one-to-one zoom on the tool panel and then hides the
 * popup menu it was constructed with.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

final class PopupDismissListener extends MouseAdapter {
    private JPopupMenu popupMenu;
    private ToolPanel canvas;

    PopupDismissListener(ToolPanel canvas, JPopupMenu popupMenu) {
        super();
        this.canvas = canvas;
        this.popupMenu = popupMenu;
    }

    @Override
    public final void mouseClicked(MouseEvent event) {
    	this.canvas.applyZoomOneToOne();
        this.popupMenu.setVisible(false);
    }
}
