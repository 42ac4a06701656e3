package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

/**
 * Toggles the superscript style of the selected annotation text.
 */
public final class SuperscriptAction extends StyledEditorKit.StyledTextAction {
    private AnnotationFrame2 owner;

    protected SuperscriptAction(AnnotationFrame2 owner) {
        super("font-superscript");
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
            boolean superscript = !StyleConstants.isSuperscript(attributes);
            SimpleAttributeSet changed = new SimpleAttributeSet();
            StyleConstants.setSuperscript(changed, superscript);
            setCharacterAttributes(editor, changed, false);
        }
    }
}
