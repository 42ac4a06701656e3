/*
 * Opens the side panel's context menu on mouse release when the event is a popup trigger or when
 * meta was down at press or release. Unlike ButtonMouseListener, it has no hold-time rule and no
 * enabled check.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

final class ControlPanelPopupTriggerListener extends MouseAdapter
{
	private Date d0;
	private boolean metaPressed = false;
	private ComponentFactory controlPanel;

	ControlPanelPopupTriggerListener(ComponentFactory controlPanel){
		this.controlPanel = controlPanel;
	}
	// record pressed times
	public final void mousePressed(MouseEvent e) {
		d0 = new Date();
		metaPressed  = e.isMetaDown();
	}

	// perform action when mouse is released
	public final void mouseReleased(MouseEvent e) {
		Date d1 = new Date();
		metaPressed |= e.isMetaDown();
		boolean show = e.isPopupTrigger() || metaPressed;
		if (show)
			this.controlPanel.showContextMenu( e);
	}


}
