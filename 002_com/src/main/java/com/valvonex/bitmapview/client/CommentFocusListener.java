/*
 * Moves focus on to the approval panel's comment pane whenever the component this listener is
 * attached to gains focus.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class CommentFocusListener extends FocusAdapter {

    CommentFocusListener(ApprovalPanel panel) {
        super();
        owner = panel;
    }

    @Override
    public void focusGained(FocusEvent e) {
        owner.commentPane.requestFocus();
    }

    private ApprovalPanel owner;
}
