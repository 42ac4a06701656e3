package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

/**
 * Toggles the subscript style of the selected annotation text.
 */
public final class SubscriptAction extends StyledEditorKit.StyledTextAction {
    private AnnotationFrame2 owner;

    protected SubscriptAction(AnnotationFrame2 owner) {
        super("font-subscript");
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e) {
        JEditorPane editor = getEditor(e);
        if (editor == null) {
            editor = owner.textPane;
        }
        if (editor != null && editor.isEditable()) {
            StyledEditorKit kit = getStyledEditorKit(editor);
            MutableAttributeSet attributes = kit.getInputAttributes();
            boolean subscript = !StyleConstants.isSubscript(attributes);
            SimpleAttributeSet changed = new SimpleAttributeSet();
            StyleConstants.setSubscript(changed, subscript);
            setCharacterAttributes(editor, changed, false);
        }
    }
}
