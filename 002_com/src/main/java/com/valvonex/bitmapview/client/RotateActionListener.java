/*
 * Forwards each action event unchanged to the toolbar panel's rotate handler.
 */
package com.valvonex.bitmapview.client;

final class RotateActionListener implements java.awt.event.ActionListener {
	private ToolbarPanel owner;
	
	RotateActionListener(ToolbarPanel _owner) {
		this.owner = _owner;
	}
	
	@Override
	public final void actionPerformed(java.awt.event.ActionEvent _evt) {
		owner.onRotateAction(_evt);
	}
}
