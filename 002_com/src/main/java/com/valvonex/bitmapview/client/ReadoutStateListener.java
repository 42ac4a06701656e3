/*
 * On each setIndex callback from the annotation source, re-evaluates whether the dialog's button
 * row shows: toolbar on, settings not suspended, and tool mode 0 or 9.
 */
package com.valvonex.bitmapview.client;

final class ReadoutStateListener extends ViewAdjuster {
	private ReadoutDialog dialog;

	ReadoutStateListener(ReadoutDialog dialog) {
		super();
		this.dialog = dialog;
	}

	@Override
	public final void setIndex(int index) {
		int aB = dialog.viewer.document.getToolMode();
		boolean flag = dialog.viewer.settings.showToolbar && !dialog.viewer.settings.isSuspended() && (aB == 0 || aB == 9);
		dialog.buttonPanel.setVisible(flag);
	}
}
