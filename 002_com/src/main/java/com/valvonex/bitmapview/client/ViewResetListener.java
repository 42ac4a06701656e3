/*
 * Forwards every action from its source to the toolbar panel's onFlipAction handler.
 */
package com.valvonex.bitmapview.client;

final class ViewResetListener implements java.awt.event.ActionListener {
	private ToolbarPanel owner;
	
	ViewResetListener(ToolbarPanel _owner) {
		this.owner = _owner;
	}
	
	@Override
	public final void actionPerformed(java.awt.event.ActionEvent _evt) {
		owner.onFlipAction();
	}
}
