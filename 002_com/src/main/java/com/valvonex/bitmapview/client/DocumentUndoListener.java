package com.valvonex.bitmapview.client;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

/**
 * Records the edits of the annotation text for undo and redo.
 */
final class DocumentUndoListener implements UndoableEditListener {
    private AnnotationFrame2 owner;

    DocumentUndoListener(AnnotationFrame2 owner) {
        this.owner = owner;
    }

    @Override
    public final void undoableEditHappened(UndoableEditEvent e) {
        owner.undoManager.addEdit(e.getEdit());
        owner.undoAction.updateUndoState();
        owner.redoAction.updateUndoState();
    }
}
