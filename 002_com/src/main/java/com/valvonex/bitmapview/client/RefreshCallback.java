package com.valvonex.bitmapview.client;

/**
 * Helper for annotation list
 */
final class RefreshCallback implements UpdateListener
{
	// Fields
	private AnnotationToolbar owner;



	/**
	 * Listener for when annotation list needs updating
	 */
	RefreshCallback(AnnotationToolbar toolbar)
	{
		owner = toolbar;
	}

	/**
	 * Refresh the annotation list
	 */
	@Override
	public final void onUpdate(Object originator)
	{
		// The originator is ignored; every update resyncs the toolbar's tool selection.
		owner.syncToolSelection();
	}
}
