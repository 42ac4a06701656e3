/*
 * Keeps the header panel's file combo in step with the view. An index change repaints the combo
 * and updates the controls, and apply(false) reselects the current page. A new source refreshes
 * the list and selects that source if it is not already selected.
 */
package com.valvonex.bitmapview.client;

final class PlayerListener extends ViewAdjuster {
	private FileHeaderPanel owner; 
	
	PlayerListener(FileHeaderPanel parent) {
		super();
		this.owner = parent;
	}

	@Override
	public final void setIndex(final int newPageIndex) {
		owner.fileCombo.repaint();
		owner.updateControls();
	}
	
	@Override
	public final void apply(boolean value) {
		if (!value) {
			owner.selectCurrentPage();
		}
	}
	
	@Override
	public final void apply(final ImageSource newSource) {
		owner.refreshFileList();
		if (owner.fileCombo.getSelectedItem() != newSource) {
			owner.fileCombo.setSelectedItem(newSource);
		}
	}
}
