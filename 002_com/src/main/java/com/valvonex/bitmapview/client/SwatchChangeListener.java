package com.valvonex.bitmapview.client;

final class SwatchChangeListener extends EventHandler {

    private ChannelEditor editor;

    SwatchChangeListener(ChannelEditor editor) {
        super();
        this.editor = editor;
    }

    @Override
    public final void handle(SelectAllTextField event) {
        ChannelEditor.onViewEvent(editor, event);
        editor.updateButtons();
    }
}
