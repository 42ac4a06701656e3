/*
 * Handles the split popup's items. It reads the item's number from its action command, updates the
 * controller's margin style or margins flag, then switches to split mode 5 inside a busy section.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

final class SplitMenuListener implements ActionListener {
	private DiffModeBar owner;
	private AnnotationSource controller;

	SplitMenuListener(DiffModeBar owner, AnnotationSource controller) {
		this.owner = owner;
		this.controller = controller;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		JMenuItem menuItem = (JMenuItem)e.getSource();
		String s = menuItem.getActionCommand();
		int i = new Integer(s).intValue();
		try {
			controller.setBusy(true);
			// 0 to 2 pick a style, and 3 toggles margins; any other number only switches the mode.
			if (i < owner.splitLabels.length) {
				controller.setMarginStyle(i);
			}
			else if (i == owner.splitLabels.length) {
				controller.setMarginsOn(!controller.isMarginsOn());
			}
			owner.applyMode(5);
		}
		catch (Throwable e1) {
			UiUtils.showError(
					owner, Messages.getMessage("DiffSplitError"), e1);
		}
		finally {
			controller.setBusy(false);
		}
	}
}
