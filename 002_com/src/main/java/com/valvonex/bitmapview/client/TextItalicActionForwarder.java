/*
 * Applies the Swing italic toggle to the approval panel's comment pane. It fires the event again
 * with that pane as its source, which StyledEditorKit actions use to find their editor.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class TextItalicActionForwarder implements ActionListener {
    TextItalicActionForwarder(ApprovalPanel panel) {
        owner = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        new javax.swing.text.StyledEditorKit.ItalicAction().actionPerformed(new ActionEvent(owner.commentPane, e.getID(), e.getActionCommand()));
    }

    private ApprovalPanel owner;
}
