package com.valvonex.bitmapview.client;

/**
 * Updates the approval panel on view events
 */
final class PageSelectionAdapter extends ViewAdjuster
{
	// Fields
	private ApprovalPanel owner;

	// Constructor/destructor
	/**
	 * Create adapter
	 */
	PageSelectionAdapter(ApprovalPanel panel)
	{
		owner = panel;
	}

	/**
	 * Apply changes for view event
	 */
	@Override
	public final void apply(boolean updatePageControlsOnly)
	{
		// Page-control-only events leave review state and permission untouched.
		if (updatePageControlsOnly)
			return;
		// State and permission are taken from the viewer before populate uses them.
		owner.reviewState = owner.viewer.session;
		owner.permission = owner.viewer.getToolMode();
		owner.populate();
	}

	/**
	 * Apply changes for view event
	 */
	@Override
	public final void setIndex(int permission)
	{
		// Permission is always stored, but the panel is repopulated only when the mode category
		// changes.
		boolean modeChanged = (ToolModes.toCategory(owner.permission) != ToolModes.toCategory(permission));
		owner.permission = permission;
		if (modeChanged)
			owner.populate();
	}

	/**
	 * Apply changes for view event
	 */
	@Override
	public final void apply()
	{
		owner.populate();
		owner.repaint();
	}

}
