package com.valvonex.bitmapview.client;

final class PlayerListener extends ViewAdjuster {
	private FileHeaderPanel owner; 
	
	PlayerListener(FileHeaderPanel parent) {
		super();
		this.owner = parent;
	}

	@Override
	public final void onPageChanged(final int newPageIndex) {
		owner.sourceCombo.repaint();
		owner.updateView();
	}
	
	@Override
	public final void onVisibilityChanged(boolean value) {
		if (!value) {
			FileHeaderPanel.resetView(owner);
		}
	}
	
	@Override
	public final void onSourceChanged(final ImageSource newSource) {
		owner.refreshSources();
		if (owner.sourceCombo.getSelectedItem() != newSource) {
			owner.sourceCombo.setSelectedItem(newSource);
		}
	}
}
