/*
 * Turns a screen menu pick into either a display change on the annotation source or a flip of
 * integer setting 35. The picked JMenuItem's action command must parse as an integer, and errors
 * thrown inside the branch are shown against the tool panel.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * Routes screen menu picks: positive values select the document display
 * (decremented to a 0-based index); any other value toggles setting 35.
 */
final class ScreenItemListener implements ActionListener {
    private ToolPanel window;
    private AnnotationSource document;
    private PreferenceStore prefs;

    ScreenItemListener(ToolPanel window, AnnotationSource document, PreferenceStore prefs) {
        this.window = window;
        this.document = document;
        this.prefs = prefs;
    }

    @Override
    public final void actionPerformed(ActionEvent a) {

        JMenuItem menuitem = (JMenuItem) a.getSource();
        String item = menuitem.getActionCommand();
        // Parsing happens outside the try, so a non-numeric command is not reported through the
        // error dialog.
        int itemnum = new Integer(item);

        try {
            if (itemnum > 0) //document
            {
                // Command values are 1-based here: a command of "3" gives display index 2, and "1"
                // gives 0.
                int value = itemnum - 1; //start with 0
                // setDefaultView is only called when the index differs from the current display,
                // so picking the display already shown does nothing.
                if (value != document.getDisplayIndex()) {
                    document.setDefaultView(value);
                }
            } else //tools
            {
                // Commands of 0 or below land here; a read of 0 writes 1, any other read writes 0.
                int toggle = prefs.getOrPutInt(35, 1) == 0 ? 1 : 0; //toggle
                prefs.setIntSetting(35, toggle);
            }
        } catch(Throwable e1)
        {
            UiUtils.showError(window, Messages.getMessage("ScreenError"), e1);
        }
    }
}
