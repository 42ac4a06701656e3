package com.valvonex.bitmapview.client;

import java.awt.event.ComponentAdapter;

import javax.swing.JDesktopPane;
import javax.swing.JLayeredPane;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import com.valvonex.core.Log;

/**
 * Adds the frame to the desktop when opened and removes it again when closed.
 */
final class SimpleModalFrameListener extends InternalFrameAdapter {

	final ModalInternalFrame frame;
	private JDesktopPane desktop;
	private ComponentAdapter resizeListener = null;

	/**
	 * Creates the listener for the given frame.
	 *
	 * @param	mf the frame
	 * @param	dp the desktop pane
	 */
	SimpleModalFrameListener(ModalInternalFrame mf, JDesktopPane dp) {
		this.frame = mf;
		this.desktop = dp;
	}

	@Override
	public final void internalFrameOpened(InternalFrameEvent ie) {
		// This variant has no glass panel; only the frame goes into MODAL_LAYER.
		desktop.add(frame, JLayeredPane.MODAL_LAYER);
		if(Log.enabled) {
			Log.log("ModalInternalFrame: OPENED");
		}
		// A new listener is made on each open; internalFrameClosed removes the latest one.
		resizeListener = new SimpleModalResizeListener(this);
		desktop.addComponentListener(resizeListener);
	}

	@Override
	public final void internalFrameClosing(InternalFrameEvent ie) {
		// closeFrame disposes the frame, which fires internalFrameClosed below.
		frame.closeFrame(ie);
	}

	@Override
	public final void internalFrameClosed(InternalFrameEvent ie) {
		if(Log.enabled) {
			Log.log("ModalInternalFrame: CLOSED");
		}
		desktop.remove(frame);
		desktop.removeComponentListener(resizeListener);
	}
}
