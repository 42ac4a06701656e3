package com.valvonex.bitmapview.client;

/**
 * Marks the panel as out of date and redraws it.
 */
final class RedrawListener implements UnitsChangeListener
{
    private BitmapViewPanel owner;

    RedrawListener(BitmapViewPanel t) {
        owner = t;
    }

    @Override
    public final void onChange() {
        // Labels are refreshed before the row buttons on each units change.
        owner.updateLabels(false);
        owner.updateRowButtons();
    }
}
