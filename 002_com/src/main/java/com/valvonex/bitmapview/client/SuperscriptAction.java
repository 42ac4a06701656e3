package com.valvonex.bitmapview.client;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Toggles the superscript style of the selected annotation text.
 */
public final class SuperscriptAction extends TextStyleToggleAction {

    protected SuperscriptAction(AnnotationFrame2 owner) {
        super("font-superscript", owner);
    }

    boolean isSet(AttributeSet attributes) {
        return StyleConstants.isSuperscript(attributes);
    }

    void set(MutableAttributeSet attributes, boolean on) {
        StyleConstants.setSuperscript(attributes, on);
    }
}
