package com.valvonex.bitmapview.client;

import java.awt.event.ComponentAdapter;

import javax.swing.JDesktopPane;
import javax.swing.JLayeredPane;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.MouseInputAdapter;

import com.valvonex.core.Log;

/**
 * Adds the frame and its glass panel to the desktop when opened and removes
 * them again when closed.
 */
final class ModalFrameListener extends InternalFrameAdapter {

	final ModalInternalFrame frame;
	final JDesktopPane desktop;
	private ComponentAdapter resizeListener = null;
	private MouseInputAdapter dragListener;

	/**
	 * Creates the listener for the given frame.
	 *
	 * @param	mf the frame
	 * @param	dp the desktop pane
	 * @param	dl the glass panel's mouse listener
	 */
	ModalFrameListener(ModalInternalFrame mf, JDesktopPane dp, MouseInputAdapter dl) {
		this.frame = mf;
		this.desktop = dp;
		dragListener = dl;
	}

	@Override
	public final void internalFrameOpened(InternalFrameEvent ie) {
                // The glass panel goes in PALETTE_LAYER, below the frame's MODAL_LAYER, so it
                // covers the desktop but stays under the frame. Adding the frame to the desktop
                // also takes it out of the glass panel it was put in by the constructor.
                desktop.add(((ModalInternalFrame)frame).glassPanel, JLayeredPane.PALETTE_LAYER);
                desktop.add(frame, JLayeredPane.MODAL_LAYER);
		((ModalInternalFrame)frame).glassPanel.setVisible(true);
		if(Log.enabled) {
			Log.log("ModalInternalFrame: MODALITY ON");
		}
		// A new resize listener is made on each open and removed in internalFrameClosed; the field
		// holds only the latest one.
		resizeListener = new ModalResizeListener(this);
		desktop.addComponentListener(resizeListener);
	}

	@Override
	public final void internalFrameClosing(InternalFrameEvent ie) {
		// closeFrame disposes the frame, which fires internalFrameClosed and runs the cleanup
		// below.
		frame.closeFrame(ie);
	}

	/**
	 * Undoes everything internalFrameOpened added, including the resize listener.
	 */
	@Override
	public final void internalFrameClosed(InternalFrameEvent ie) {
		((ModalInternalFrame)frame).glassPanel.removeMouseListener(dragListener);
		((ModalInternalFrame)frame).glassPanel.removeMouseMotionListener(dragListener);
		((ModalInternalFrame)frame).glassPanel.setVisible(false);
		if(Log.enabled) {
			Log.log("ModalInternalFrame: MODALITY OFF");
		}
		desktop.remove(((ModalInternalFrame)frame).glassPanel);
		desktop.remove(frame);
		desktop.removeComponentListener(resizeListener);
	}
}
