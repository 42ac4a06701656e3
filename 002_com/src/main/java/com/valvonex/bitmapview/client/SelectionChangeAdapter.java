package com.valvonex.bitmapview.client;

/**
 * Passes selection changes of the canvas on to the status bar.
 */
final class SelectionChangeAdapter extends ViewListener {
    private StatusBar bar;

    SelectionChangeAdapter(StatusBar bar) {
        this.bar = bar;
    }

    @Override
    public final void onSourceChanged(Stroke2 selection) {
        // Stored first because updateLabels reads bar.selection to fill the measurement fields.
        bar.selection = selection;

        bar.updateLabels();
    }
}
