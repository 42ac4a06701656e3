/*
 * Ties the main panel's repaint-pending flag to window focus: activation sets it true and
 * deactivation sets it false, with each change logged. The panel is reached through the applet of
 * the viewer instance given at construction.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import com.valvonex.core.Log;

final class ViewerWindowListener extends WindowAdapter {
	private ScopePilotViewer.ScopeViewerInstance instance;

	ViewerWindowListener(ScopePilotViewer.ScopeViewerInstance instance) {
		super();
		this.instance = instance;
	}

	@Override
	public final void windowDeactivated(WindowEvent e) {
		instance.applet.mainPanel.setRepaintPending(false);
		Log.log("PV_IViewer windowDeactivated");
	}

	@Override
	public final void windowActivated(WindowEvent e) {
		instance.applet.mainPanel.setRepaintPending(true);
		Log.log("PV_IViewer windowActivated");
	}
}
