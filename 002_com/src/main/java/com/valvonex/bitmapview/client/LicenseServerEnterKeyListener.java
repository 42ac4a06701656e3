package com.valvonex.bitmapview.client;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

final class LicenseServerEnterKeyListener implements KeyListener {
    
    private LicenseServerDialog dialog;
    
    
    /**Constructor. */
    LicenseServerEnterKeyListener(LicenseServerDialog dialog) {
        this.dialog = dialog;
    }
    
     /**
     * Handler for the key pressed event.
     */      
    @Override
    public final void keyPressed(KeyEvent e) {
        // Listen only for the enter key.
        if(e.getKeyCode() == KeyEvent.VK_ENTER) {
            dialog.okButton.doClick();
        }
    }
    
    /**
     * Handler for the key released event.
     */      
    @Override
    public final void keyReleased(KeyEvent e) {
    }

    /**
     * Handler for the key typed event.
     */      
    @Override
    public final void keyTyped(KeyEvent e) {
    }

    
}
