package com.valvonex.bitmapview.client;

/**
 * Follows the main view: keeps its selection and refreshes the frames when the colour mask changes.
 */
final class DocumentStateListener extends ViewListener
{
	private MainWindow2 owner;

	DocumentStateListener(MainWindow2 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onSourceChanged(Stroke2 newSource)
	{
		owner.selection = newSource;
	}

	@Override
	public final void onViewChanged(PageState newView)
	{
		if (newView.colorMask != owner.stamp)
		{
			owner.stamp = newView.colorMask;
			owner.updateFrameVisibility();
		}
	}
}
