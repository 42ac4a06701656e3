/*
 * On each view change, hands the new state's color mask to the options panel's revision handler.
 */
package com.valvonex.bitmapview.client;

final class PageSelectListener extends ViewListener {

    private CadViewOptionsPanel panel;

    PageSelectListener(CadViewOptionsPanel panel) {
        this.panel = panel;
    }

    public final void onViewChanged(PageState state) {
        this.panel.onRevisionChanged(state.colorMask);
    }
}
