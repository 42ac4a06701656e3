package com.valvonex.bitmapview.client;

/**
 * Adapter for when we need to update annotation tab
 */
final class ViewEventAdapter extends ViewAdjuster
{
	// Fields
	private AnnotationToolbar owner;

	// Constructor/destructor
	/**
	 * Create adapter
	 */
	ViewEventAdapter(AnnotationToolbar toolbar)
	{
		owner = toolbar;
	}

	/**
	 * Apply changes for view event
	 */
	@Override
	public final void apply(boolean updateLocation)
	{
		// True updates button states only; false refreshes the annotation count only.
		if (updateLocation)
			owner.updateButtonStates();
		else
			owner.refreshAnnotationCount();
	}

	/**
	 * Apply changes for view event
	 */
	@Override
	public final void apply(int newSortMode, int newDateSortMode)
	{
		// Apply all changes at once
		owner.setSortMode(newSortMode);
		// The date sort mode is applied after the sort mode.
		owner.setDateSortMode(newDateSortMode);
	}

	/**
	 * Apply changes for view event
	 */
	@Override
	public final void apply(int newDateSortMode)
	{
		owner.setDateSortMode(newDateSortMode);
	}

	/**
	 * Apply changes for view event
	 */
	@Override
	public final void setLevel(int mode)
	{
		// Update group mode
		owner.setGroupMode(mode);
	}

	/**
	 * Apply changes for view event
	 */
	@Override
	public final void apply(boolean newShowOnOpen, boolean newShowApproved, boolean newColorizeAuthors,
				boolean newGroupByAuthor, boolean updateLocation)
	{
		// All flags are ignored here; only the annotation count is refreshed.
		owner.refreshAnnotationCount();
	}

}
