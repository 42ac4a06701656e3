/*
 * Swing action that undoes the last edit through the owner frame's undo manager and then refreshes
 * both undo and redo state. updateUndoState also marks the current editable annotation modified
 * when an undo is available and it reports no changes, so undoing past a save leaves it flagged
 * for saving again.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.undo.CannotUndoException;

import com.valvonex.core.Log;

/**
* Undo the last change in the annotation text.
*
*/
public final class UndoAction extends AbstractAction {
        /**
         * The frame whose undoManager, annotations, index, navigating flag and undo button this
         * action reads and updates.
         */
        private AnnotationFrame2 owner;
    
        protected UndoAction(AnnotationFrame2 owner) {
            super();

            this.owner = owner;
        }

        public final void actionPerformed(ActionEvent evt) {
            try {
                if (owner.undoManager.canUndo()) {
                    owner.undoManager.undo();
                    // The character count is refreshed because the undone edit changed the text.
                    owner.updateCharCount();
                }
            }
            catch (CannotUndoException e) {
                System.out.println("Unable to undo: " + e);
                e.printStackTrace();
            }

            // Both states are refreshed even when nothing was undone, since an undo changes what
            // redo can do.
            updateUndoState();
            owner.redoAction.updateUndoState();
        }

        public final void updateUndoState() {
            // While the owner is navigating no annotation is marked modified; the button is still
            // updated below.
            if (owner.undoManager.canUndo() && !owner.navigating){
                Annotation annotation = null;
                
                // With a list the current annotation is chosen by owner.index, otherwise the
                // single owner.annotation is used.
                if (owner.annotations != null) {
                    annotation = (Annotation) owner.annotations.get(owner.index);
                }
                else {
                    annotation = owner.annotation;
                }
                
                if (annotation != null && annotation.isEditable()) {
                    //if undoing the save should bring the annotation back to modified
                    //then make sure it's no longer marked as saved
                    if (!annotation.hasChanges(true)){
                        if (Log.enabled) Log.log("Annotation modified: undo enabled");
                        
                        try {
                            annotation.markModified();
                        }
                        catch (Exception e) {
                            System.out.println("Unable to set annotation " +
                                "to modified: " + e);
                            e.printStackTrace();
                        }
                    }
                }
            }
        
            // Runs on every path, so the button follows canUndo whether or not an annotation was
            // marked.
            owner.undoButton.setEnabled(owner.undoManager.canUndo());
        }
    }
