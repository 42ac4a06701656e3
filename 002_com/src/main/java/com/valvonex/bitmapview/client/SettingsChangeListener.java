/*
 * Routes view adjustments to the options panel: a visibility flag makes it resync from the
 * document, and a full view state is applied as its settings.
 */
package com.valvonex.bitmapview.client;

import java.io.IOException;
import java.net.URISyntaxException;

import com.valvonex.core.MessageException;

final class SettingsChangeListener extends ViewAdjuster {

    private CadViewOptionsPanel panel;

    SettingsChangeListener(CadViewOptionsPanel panel) {
        this.panel = panel;
    }

    public final void apply(boolean visible) throws MessageException, IOException, InterruptedException, URISyntaxException {
        this.panel.syncFromDocument(visible);
    }

    public final void apply(ViewState state) throws MessageException, IOException, InterruptedException, URISyntaxException {
        this.panel.applySettings(state);
    }

    /**
     * The index value is not used; every call triggers the same list refresh.
     */
    public final void setIndex(int index) {
        this.panel.refreshLists();
    }
}
