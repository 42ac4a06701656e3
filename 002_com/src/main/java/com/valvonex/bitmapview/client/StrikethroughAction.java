package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

/**
 * Toggles the strikethrough style of the selected annotation text.
 */
public final class StrikethroughAction extends StyledEditorKit.StyledTextAction {
    private AnnotationFrame2 owner;

    protected StrikethroughAction(AnnotationFrame2 owner) {
        super("font-strikethrough");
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
            boolean strikethrough = !StyleConstants.isStrikeThrough(attributes);
            SimpleAttributeSet changed = new SimpleAttributeSet();
            StyleConstants.setStrikeThrough(changed, strikethrough);
            setCharacterAttributes(editor, changed, false);
        }
    }
}
