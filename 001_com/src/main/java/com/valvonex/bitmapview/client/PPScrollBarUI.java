/*
 * Custom Metal scroll bar look that paints the thumb with a tiled texture inside a border line.
 * The static createUI factory gives the component a fixed background and returns a new UI
 * instance. The constructor loads the texture for each instance, and paintThumb uses it together
 * with the track and border colors held in fields.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalScrollBarUI;

public class PPScrollBarUI extends MetalScrollBarUI
{
	Color trackColor;
	Color borderColor;
	TexturePaint thumbTexture = null;
	/**
	 * A plain Color copied from the RGB value is not a UIResource, so Swing's default color
	 * installation leaves this background in place.
	 */
	static Color defaultBackground = new Color( PPMetalTheme.getSurfaceGray().getRGB() );
	 
    public static ComponentUI createUI(JComponent c) 
    {
    	c.setBackground( defaultBackground );
		return new PPScrollBarUI();
    }
    
    public PPScrollBarUI()
    {
    	this( PPMetalTheme.getPaleGray(), PPMetalTheme.getSlateGray() );
    }

    public PPScrollBarUI(Color trackColor, Color borderColor) 
    {
		this.trackColor = trackColor;
		this.borderColor = borderColor;
		try
		{
			URL url = this.getClass().getResource( "images/ThumbTexture4.png" );
			// The 4x4 anchor rectangle makes the image repeat every 4 pixels. If loading fails,
			// thumbTexture stays null and the thumb is filled with trackColor instead.
			thumbTexture = new TexturePaint( ImageIO.read( url ), new Rectangle2D.Double(0, 0, 4, 4) );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

    static boolean isLeftToRight2(Component c) 
    {
		return c.getComponentOrientation().isLeftToRight();
	}

    /**
     * Render the thumb filled with the thumb texture and framed by the border color
     */
    @Override
    protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) 
    {
    	// This checks the enabled state, so a disabled scroll bar gets no thumb drawn at all.
    	boolean hasFocus = c.isEnabled();
    	if ( hasFocus == false )
    		return;

    	boolean leftToRight = isLeftToRight2( c );

    	// Draw in coordinates relative to the thumb's corner; the final translate undoes this.
    	g.translate( thumbBounds.x, thumbBounds.y );
    	if ( scrollbar.getOrientation() == JScrollBar.VERTICAL ) 
		{
    		if ( isFreeStanding == false )
    		{
	    		// When not freestanding, the thumb is widened to cover the edge: by 2 pixels
	    		// left-to-right, or by 1 with a 1-pixel shift left for right-to-left. For example,
	    		// a 15-wide thumb becomes 17, so the fill covers x 1 to 15 and the border sits at
	    		// x 0 and 16.
	    		if ( leftToRight == false )
	    		{
	    			thumbBounds.width += 1;
	    			g.translate( -1, 0 );
	    		}
	    		else 
	    		{
	    			thumbBounds.width += 2;
	    		}
    		}
    		else 
    		{
    			thumbBounds.width -= 1;
    		}
			
			g.setColor( trackColor );
			if ( thumbTexture != null )
				((Graphics2D)g).setPaint( thumbTexture );
			g.fillRect( 1, 1, thumbBounds.width - 2, thumbBounds.height - 2 );
			g.setColor( borderColor );
			g.drawRect( 0, 0, thumbBounds.width - 1, thumbBounds.height - 1 );

			// thumbBounds is the caller's rectangle, so each width change made before drawing is
			// reversed here.
			if ( isFreeStanding == false )
			{
	    		if ( leftToRight == false )
	    		{
					thumbBounds.width -= 1;
	    			g.translate( 1, 0 );
	    		}
	    		else 
	    		{
	    			thumbBounds.width -= 2;
	    		}
			}
			else 
				thumbBounds.width += 1;
		}
		else 
		{ // HORIZONTAL                    
    		if ( isFreeStanding == false )
    			thumbBounds.height += 2;
    		else
    			thumbBounds.height -= 1;
    		
			g.setColor( trackColor );
			if ( thumbTexture != null )
				((Graphics2D)g).setPaint( thumbTexture );
			g.fillRect( 1, 1, thumbBounds.width - 2, thumbBounds.height - 2 );
			g.setColor( borderColor );
			g.drawRect( 0, 0, thumbBounds.width - 1, thumbBounds.height - 1 );
			
    		if ( isFreeStanding == false )
    			thumbBounds.height -= 2;
    		else 
    			thumbBounds.height += 1;
		}
		
    	g.translate( -thumbBounds.x, -thumbBounds.y );
    }
}
