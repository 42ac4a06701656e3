package com.valvonex.bitmapview.client;

import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

// Textbox class that selects its contents on focus, and supports a callback
// that is called when the field loses focus or Enter is pressed
public final class SelectOnFocusTextField extends JTextField {
    
    /**
     * One Insets object for all instances: 2 pixels on the left.
     */
    static Insets margin = new Insets(0, 2, 0, 0);
    /**
     * Optional; while null, commits are ignored.
     */
    NumberFieldListener commitListener = null;
    
    public SelectOnFocusTextField() {
        setMargin(margin);
        addFocusListener(new FocusAdapter() {
            public final void focusGained(FocusEvent e) {
                selectAllText((JTextField) e.getSource());
            }
            public final void focusLost(FocusEvent e) {
                if (commitListener != null)
                    commitListener.fieldCommitted(SelectOnFocusTextField.this);
            }
        });
        addKeyListener(new KeyAdapter() {
            public final void keyPressed(KeyEvent e) {
                int code = e.getKeyCode();
                // Enter commits and then reselects the text so the next keystroke replaces it. A
                // later focus loss commits again, so the listener may run twice for one edit.
                if (code == KeyEvent.VK_ENTER) {
                    if (commitListener != null)
                        commitListener.fieldCommitted(SelectOnFocusTextField.this);
                    selectAllText((JTextField) e.getSource());
                }
            }
        });
    }
    
    // set the callback used by the class
    public final void setCommitListener(NumberFieldListener listener) {
        commitListener = listener;
    }
    
    // select the entire contents of the field
    public final void selectContents() {
        selectAllText(this);
    }
    
    // static helper routine to select all text in the supplied field
    private static void selectAllText(JTextField field) {
        // Selects from 0 to the text length, so an empty field gives an empty selection.
        field.setSelectionStart(0);
        field.setSelectionEnd(field.getText().length());
    }
    
}
