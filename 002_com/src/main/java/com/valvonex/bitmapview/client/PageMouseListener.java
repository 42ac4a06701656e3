/*
 * A click navigates through annotations using the toolbar's current sortIndex, with Shift passed
 * as a flag. A popup trigger opens the toolbar's sort menu instead.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

final class PageMouseListener extends MouseHandler2 {

    private AnnotationToolbar owner;

    PageMouseListener(AnnotationToolbar owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(MouseEvent event) {
        this.owner.navigateAnnotation(this.owner.sortIndex, (event.getModifiers() & InputEvent.SHIFT_MASK) != 0);
    }

    @Override
    public final void onPopup(MouseEvent event) {
        this.owner.showSortMenu();
    }
}
