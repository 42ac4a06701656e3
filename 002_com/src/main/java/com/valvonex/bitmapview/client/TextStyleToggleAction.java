package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledEditorKit;

/**
 * Toggles one character style of the selected annotation text.
 */
abstract class TextStyleToggleAction extends StyledEditorKit.StyledTextAction {
    private AnnotationFrame2 owner;

    TextStyleToggleAction(String name, AnnotationFrame2 owner) {
        super(name);
        this.owner = owner;
    }

    /** Whether the style is set in these attributes. */
    abstract boolean isSet(AttributeSet attributes);

    /** Sets or clears the style in these attributes. */
    abstract void set(MutableAttributeSet attributes, boolean on);

    public final void actionPerformed(ActionEvent e) {
        JEditorPane editor = getEditor(e);
        if (editor == null) {
            editor = owner.textPane;
        }
        if (editor != null && editor.isEditable()) {
            StyledEditorKit kit = getStyledEditorKit(editor);
            MutableAttributeSet attributes = kit.getInputAttributes();
            SimpleAttributeSet changed = new SimpleAttributeSet();
            set(changed, !isSet(attributes));
            setCharacterAttributes(editor, changed, false);
        }
    }
}
