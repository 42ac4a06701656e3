package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.undo.CannotRedoException;

/**
* Redo the last undone change in the annotation text.
*
*/
public final class RedoAction extends AbstractAction {
        private AnnotationFrame2 owner;
    
        protected RedoAction(AnnotationFrame2 owner) {
            super();

            this.owner = owner;
        }

        public final void actionPerformed(ActionEvent evt) {
            try {
                if (owner.undoManager.canRedo()) {
                    owner.undoManager.redo();
                    owner.updateCharCount();
                }
            }
            catch (CannotRedoException e) {
                System.out.println("Unable to redo: " + e);
                e.printStackTrace();
            }

            updateUndoState();
            owner.undoAction.updateUndoState();
        }

        public final void updateUndoState() {
            owner.redoButton.setEnabled(owner.undoManager.canRedo());
        }
    }
