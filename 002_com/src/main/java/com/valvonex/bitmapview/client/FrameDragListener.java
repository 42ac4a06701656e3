package com.valvonex.bitmapview.client;

import javax.swing.event.MouseInputAdapter;

/**
 * Mouse listener installed on the glass panel of a modal frame.
 */
final class FrameDragListener extends MouseInputAdapter {
	/**
	 * One instance serves as both the mouse and the motion listener of the glass panel.
	 */
	private ModalInternalFrame frame;

	/**
	 * Creates a new drag listener.
	 *
	 * @param	frame parent frame
	 */
	FrameDragListener(ModalInternalFrame frame) {
	}

}
