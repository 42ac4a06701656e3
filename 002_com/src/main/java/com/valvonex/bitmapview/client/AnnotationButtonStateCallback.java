package com.valvonex.bitmapview.client;

/**
 * Helper for annotation list
 */
final class AnnotationButtonStateCallback implements UpdateListener
{
	// Fields
	private AnnotationToolbar owner;



	/**
	 * Listener for when annotation list needs updating
	 */
	AnnotationButtonStateCallback(AnnotationToolbar toolbar)
	{
		owner = toolbar;
	}

	/**
	 * Update the button states
	 */
	@Override
	public final void onUpdate(Object originator)
	{
		owner.updateButtonStates();
	}
}
