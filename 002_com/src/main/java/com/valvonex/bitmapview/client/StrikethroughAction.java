package com.valvonex.bitmapview.client;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Toggles the strikethrough style of the selected annotation text.
 */
public final class StrikethroughAction extends TextStyleToggleAction {

    protected StrikethroughAction(AnnotationFrame2 owner) {
        super("font-strikethrough", owner);
    }

    boolean isSet(AttributeSet attributes) {
        return StyleConstants.isStrikeThrough(attributes);
    }

    void set(MutableAttributeSet attributes, boolean on) {
        StyleConstants.setStrikeThrough(attributes, on);
    }
}
