/*
 * Split pane that holds its right component at a fixed width: each layout resets the divider from
 * the stored right margin, and once the first layout has run, divider moves are kept 30 pixels
 * from either edge.
 */
package com.valvonex.bitmapview.client;

import javax.swing.JSplitPane;

final class MarginSplitPane extends JSplitPane 
    {
	private int rightMargin = 0;
	private boolean 	layoutDone = false;
	private int extraSpacing;

	public final void setRightMargin(int desiredRightMargin) 
	{
            rightMargin = desiredRightMargin;
            setDividerLocation(getWidth()-getInsets().right-getDividerSize()-rightMargin);
	}

	public final int getRightMargin() 
	{
		// Stores the margin read back from the divider, so the next doLayout keeps the divider
		// where it now is.
		rightMargin = getWidth()-getInsets().right-getDividerSize()-getDividerLocation();
		return(rightMargin);
	}

	@Override
	public final int getMinimumDividerLocation()
	{
		return(30);
	}

	@Override
	public final int getMaximumDividerLocation()
	{
		return(getWidth()-getInsets().right-getDividerSize()-30);
	}

	@Override
	public final void setDividerLocation(int location)
	{
		if (layoutDone == true) 
		{
                    int 	minLoc = getMinimumDividerLocation();
                    int 	maxLoc = getMaximumDividerLocation();

                    if (location < minLoc)
                        location = minLoc;

                    if (location > maxLoc)
                        location = maxLoc;


                    // Happens when the pane is very narrow: at width 20 with no insets and a
                    // 5-pixel divider, maxLoc is -15.
                    if (location < 0)
                        return;
		}

		super.setDividerLocation(location);
	}

	@Override
	public final void doLayout() 
	{
            setDividerLocation(getWidth()-getInsets().right-getDividerSize()-rightMargin);
            layoutDone = true;

            super.doLayout();

	}
}
