/*
 * Turns mouse gestures on enabled components into handler calls: every click goes to onClick, and
 * each release goes to either onAltTap or onTap. mousePressed records the time and meta state that
 * mouseReleased reads, so a press must come before its release.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JComponent;

final class ButtonMouseListener extends MouseAdapter {
	private Date d0 = null;
	private boolean metaPressed = false;
	private MouseHandler2  onClickHandler;
	private MouseHandler2  handler;
	ButtonMouseListener(MouseHandler2  handler) {
		this.onClickHandler  = this.handler = handler;
	}
	// forward clicks on enabled buttons
	public final void mouseClicked(MouseEvent e) {
		JComponent button = (JComponent) e.getSource();
		if  (   ! button.isEnabled()  ) return;
		onClickHandler.onClick(e);
	}
	// record pressed times
	public final void mousePressed(MouseEvent e) {
		JComponent button = (JComponent) e.getSource();
		if  (   ! button.isEnabled()  ) return;
		d0 = new Date();
		metaPressed  = e.isMetaDown();
	}

	// perform action when mouse is released
	public final void mouseReleased(MouseEvent e) {
		JComponent button = (JComponent) e.getSource();
		if  (   ! button.isEnabled()  ) return;
		Date d1 = new Date();
		metaPressed |= e.isMetaDown();
		// An alt tap happens when the platform reports a popup trigger, when meta was down at
		// press or release, or when the button was held over 500 ms; for example, a 700 ms hold
		// calls onAltTap.
		boolean show = e.isPopupTrigger() || metaPressed  || d1.getTime() - d0.getTime() > 500;
		if (show)
			onClickHandler.onAltTap(e);
		else
			onClickHandler.onTap(e);
	}

}
