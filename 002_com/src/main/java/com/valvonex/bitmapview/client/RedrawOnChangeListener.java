package com.valvonex.bitmapview.client;

/**
 * This class updates the panel toolbox when the underlying data has changed.
 *
 **/
 
final class RedrawOnChangeListener implements UpdateListener
{
	private ToolsPanel owner;
	
	RedrawOnChangeListener(ToolsPanel owner)
{
	this.owner = owner;
}

/**
 * The changed entity is ignored; any update refreshes the whole panel.
 */
@Override
public final void onUpdate(Object entity)
{
	owner.updateVisibility();
}
}
