/*
 * Forwards every action from its source to the toolbar panel's onViewBackAction handler.
 */
package com.valvonex.bitmapview.client;

final class ViewToggleListener implements java.awt.event.ActionListener {
	private ToolbarPanel owner;
	
	ViewToggleListener(ToolbarPanel _owner) {
		this.owner = _owner;
	}
	
	@Override
	public final void actionPerformed(java.awt.event.ActionEvent _evt) {
		owner.onViewBackAction();
	}
}
