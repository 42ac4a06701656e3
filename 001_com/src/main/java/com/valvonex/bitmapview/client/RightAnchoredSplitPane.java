package com.valvonex.bitmapview.client;

import javax.swing.JSplitPane;

/** Subclass of JSplitSpane which allows to keep the distance of the divider from the
  * right instead of from the left of the pane as (should be) done in Swing. 
  */
final class RightAnchoredSplitPane extends JSplitPane
{
    public int distanceFromRight = 0;
    
    private boolean layoutDone = false;
    
    public final void setDistanceFromRight( int distance )
    {
        distanceFromRight = distance;
        // Converts the distance into a left-based location. With width 500, no inset, a divider of
        // 5 and a distance of 100, the location is 395.
        setDividerLocation( getWidth() - getInsets().right - getDividerSize() - distanceFromRight );
    }
    
    public final int getDistanceFromRight()
    {
        // Recomputed from the current location, so the value follows a drag once this getter is
        // called.
        distanceFromRight = getWidth() - getInsets().right - getDividerSize() - getDividerLocation();
        
        return distanceFromRight;
    }
    
    /**
     * constrain divider to 30 pixel from left
     */
    @Override
    public final int getMinimumDividerLocation()
    {
    	return 30;
    }
    
    /**
     * constrain divider to 30 pixel from right
     */
    @Override
    public final int getMaximumDividerLocation()
    {
    	return getWidth() - getInsets().right - getDividerSize() - 30;
    }
    
    /**
     * constrain divider to 30 pixel from left or right once doLayout() has been called
     */
    @Override
    public final void setDividerLocation( int location )
    {
    	// Clamping starts only after the first layout. Before that the width may be 0, which makes
    	// the maximum negative: 0 - 5 - 30 = -35.
    	if ( layoutDone == true )
    	{
	    	int min = getMinimumDividerLocation();
	    	int max = getMaximumDividerLocation();
	    	if ( location < min )
	    		location = min;
	    	if ( location > max )
	    		location = max;
	    	// A negative result only comes from a negative maximum, when the pane is narrower than
	    	// the divider plus 30; the call is then ignored.
	    	if ( location < 0 )
	    		return;
    	}
    	super.setDividerLocation( location );
    }

    @Override
    public final void doLayout()
    {
        // Every layout moves the divider back to the stored distanceFromRight, so the right side
        // keeps its width on resize. Only the setter and getter update that distance.
        setDividerLocation( getWidth() - getInsets().right - getDividerSize() - distanceFromRight );
        // Set after the call above, so the first placement is not clamped.
        layoutDone = true;
        super.doLayout();
    }
}
