package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * Applies a "marked" mode when selected from the mode menu.
 */
final class ModeMenuListener implements ActionListener {
	private AnnotationSource controller;
	private ImageSource target;

	/**
	 * @param   controller The module context.
	 * @param   target The page for which the mode is applied.
	 */
	ModeMenuListener(AnnotationSource controller, ImageSource target) {
		this.controller = controller;
		this.target = target;
	}

	/**
	 * Changes the mode for the associated page (stored in the menuitems
	 * actionCommand property).
	 * @param   event The menu item that was selected.
	 */
	@Override
	public final void actionPerformed(ActionEvent event) {
		JMenuItem item = (JMenuItem)event.getSource();
		String command = item.getActionCommand();
		// Throws NumberFormatException for a non-numeric command; this is outside the try, so no
		// dialog appears.
		int mode = new Integer(command).intValue();

		try {
			// 0 gives (false, false), 1 (true, false), 2 (true, true), 3 (false, true); other
			// values are ignored.
			if (mode >= 0 && mode <= 3) {
				controller.applyMode(mode == 1 || mode == 2,
						mode == 2 || mode == 3,
						target);
			}
		} catch (java.lang.Throwable e) {
			UiUtils.showError((Component)event.getSource(), Messages.getMessage("MarkedError"), e);
		}
	}
}
