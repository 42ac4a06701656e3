/*
 * Keeps the readout dialog's page offset in step with user drags, and sets its button row when it
 * is shown. Each move stamps lastMoveTime and converts the frame location to viewer space. If that
 * point differs from lastPosition, the listener stores the matching page point and repaints the
 * viewer.
 */
package com.valvonex.bitmapview.client;

import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Date;

import com.valvonex.core.Log;

final class ReadoutComponentListener extends ComponentAdapter {
	private ReadoutDialog dialog;

	ReadoutComponentListener(ReadoutDialog dialog) {
		super();
		this.dialog = dialog;
	}

	@Override
	public final void componentMoved(ComponentEvent ce) {
		Point v, o, where;
		dialog.lastMoveTime = new Date();
		where = dialog.getLocation();
		// In non-zero window mode the location is relative to the desktop, so it is shifted into
		// viewer space.
		if (dialog.viewer.document.getWindowMode() != 0) {
			o = dialog.viewer.desktop.getLocationOnScreen();
			v = dialog.viewer.getLocationOnScreen();
			where.translate(o.x - v.x, o.y - v.y);
		}
		// Moves are ignored while lastPosition is null.
		if ((!where.equals(dialog.lastPosition)) && (dialog.lastPosition != null)) {
			if (Log.enabled) {
				Log.log("Readout dialog position is now " + where + " before: " + dialog.lastPosition);
			}
			if (!dialog.offset.equals(dialog.viewer.viewState.toPage(where))) {
				dialog.offset = dialog.viewer.viewState.toPage(where);
				if (dialog.viewer != null) {
					dialog.viewer.repaint();
				}

			}
		}
	}

	@Override
	public final void componentResized(ComponentEvent ce) {
	}

	@Override
	public final void componentShown(ComponentEvent ce) {
		int aB = dialog.viewer.document.getToolMode();
		boolean flag = dialog.viewer.settings.showToolbar && !dialog.viewer.settings.isSuspended() && (aB == 0 || aB == 9);
		dialog.buttonPanel.setVisible(flag);
	}
}
