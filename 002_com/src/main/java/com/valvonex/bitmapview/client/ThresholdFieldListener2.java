package com.valvonex.bitmapview.client;

final class ThresholdFieldListener2 extends EventHandler {
    private DiffPanel panel;

    ThresholdFieldListener2(final DiffPanel panel) {
        super();
        this.panel = panel;
    }

    @Override
    public final void handle(final SelectAllTextField field) {
        panel.commitEdits();
    }
}
