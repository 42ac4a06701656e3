package com.valvonex.bitmapview.client;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Toggles the subscript style of the selected annotation text.
 */
public final class SubscriptAction extends TextStyleToggleAction {

    protected SubscriptAction(AnnotationFrame2 owner) {
        super("font-subscript", owner);
    }

    boolean isSet(AttributeSet attributes) {
        return StyleConstants.isSubscript(attributes);
    }

    void set(MutableAttributeSet attributes, boolean on) {
        StyleConstants.setSubscript(attributes, on);
    }
}
