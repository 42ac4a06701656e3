/*
 * Opens the dialog's menu on mouse release when the meta modifier was down at press or at release,
 * or when the platform reports the release as a popup trigger.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

final class PopupTriggerListener extends MouseAdapter {
    PopupTriggerListener(FileBackStageDialog dialog) {
        super();
        owner = dialog;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        new Date();
        // Each press overwrites the flag, so a release only sees the meta state of its own press.
        metaDown = e.isMetaDown();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        Date mouseUp = new Date();
        // The press-time state counts too, because on some platforms isPopupTrigger is true only
        // for the press event and not for the release.
        metaDown = metaDown || e.isMetaDown();
        boolean popupTrigger = metaDown || e.isPopupTrigger();
        if ( popupTrigger ) {
            owner.showMenu(e);
        }
    }

    private boolean metaDown = false;
    private Date pressTime; 
    private FileBackStageDialog owner;
}
