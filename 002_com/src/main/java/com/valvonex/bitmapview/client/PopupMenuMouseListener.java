package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

/**
 * Shows the action popup of the tools panel when the mouse is released after a popup trigger or a press with the
 * meta (right) button.
 **/
final class PopupMenuMouseListener extends MouseAdapter {

private boolean metaDown = false;
private Date pressTime;
private ToolsPanel target;

PopupMenuMouseListener(ToolsPanel target) {
this.target = target;
}


@Override
public final void mousePressed(MouseEvent e) {
new Date();
metaDown = e.isMetaDown();
}

@Override
public final void mouseReleased(MouseEvent e) {
new Date();
// The meta state from the press is kept, so a right-button press counts even when the release
// reports no meta.
metaDown |= e.isMetaDown();

// isPopupTrigger is checked on release because platforms differ on which event triggers a popup.
boolean forRealThisTime = (e.isPopupTrigger() || metaDown);

if (forRealThisTime) {
target.showActionPopup(e);
}
}
}
