/*
 * Holds one page view's settings for a bitmap view: a rectangle (position plus size), a
 * resolution, a channel bit mask, display, halftone, seamless, background and layer options, and a
 * private list of color channels. The state round-trips through a flat tag string: toXml writes it
 * and the reading constructor parses it back through a MarkupReader. toUrlParams turns it into
 * '&'-prefixed request parameters, and most values that equal their defaults are left out.
 * isEquivalent decides whether another state's result can be reused: first by comparing settings
 * and channels, then by rectangle overlap or containment.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;
import com.valvonex.core.DoubleRect;
import com.valvonex.core.MarkupReader;

public final class PageState
{
	/**
	 * The rectangle is stored as origin plus extent; getRect reports it as corners (posX, posY) to
	 * (posX + sizeX, posY + sizeY).
	 */
	double sizeX;
	double sizeY;
	double posX;
	double posY;
	/**
	 * Pixels per unit, per axis; getPixelWidth is ceil(sizeX * resX), so sizeX 2.5 at resX 100
	 * gives 250 and 2.501 gives 251. Only resX goes into the URL, as "res".
	 */
	double resX;
	double resY;
	/**
	 * One bit per channel, chosen by the channel's savedIndex. reset sets it to -1, which turns on
	 * all 64 bits.
	 */
	long colorMask;
	boolean negate;

	/**
	 * When true, channel order is reversed both in the seq parameter and in channelsDiffer; it is
	 * written as the "vfb" tag.
	 */
	boolean virtualFrameBuffer;

	Color overprintColor;
	ViewTransform viewTransform = new ViewTransform();

	/**
	 * Chooses which channel kinds getEffectiveColorMask drops. Modes 10 and 11 are sent to the
	 * server as dmode 0 and 1.
	 */
	int displayMode;
	double displayLevel;

	//These are only used for halftone
	int dcm;
	/**
	 * Stays null until setChannels receives a non-null vector; every loop over it checks for null
	 * first.
	 */
	Vector channels = null;
	int singleSepBlack;

	//Value for seamless check checkbox
	boolean seamlessCheck = false;
	boolean seamlessOverlap = false;

	//Halftone colours
	Color[] halftoneColors = new Color[2];
	/**
	 * reset copies these into halftoneColors, and toUrlParams sends an "hc" parameter only for an
	 * entry that differs from its default. Both arrays are indexed together, so they must keep the
	 * same length.
	 */
	static final Color[] DEFAULT_HALFTONE_COLORS = new Color[] {
		Color.blue,
		Color.red
	};
	Color backgroundColor;
	boolean enableBackground;

	/**
	 * When null and seamless checking is on, toUrlParams uses the rectangle its caller passes
	 * instead.
	 */
	DoubleRect seamBox = null;

	int colorMatching;

	PageMargins layerSettings = null;

	/**
	 * Sets only the defaults that differ from Java field defaults; geometry, channels and flags
	 * stay zero, false or null. Both constructors run this first, so readXml only has to override
	 * the tags that are actually present.
	 */
	private void reset()
	{
		overprintColor = Color.white;
		viewTransform.mode = 0;
		enableBackground = false;
		backgroundColor = Color.white;
		for( int i = 0; i < halftoneColors.length; i++ ) {
			halftoneColors[i] = DEFAULT_HALFTONE_COLORS[i];
		}
		colorMask = -1;
		displayLevel = 0;
		dcm = 0;
	}

	public PageState()
	{
		reset();
	}

	/**
	 * Channels must be installed, in saved order and with their modifications cleared, before
	 * readXml runs, because "ch" tags are copied onto existing channels by position.
	 */
	public PageState( final Vector newChannels, final MarkupReader reader ) throws IOException
	{
		reset();
		setChannels( newChannels, true );
		readXml( reader );
	}

	/**
	 * A null newChannels keeps this state's own channels. Channels are rebuilt without reset, so
	 * their modifications and current index carry over. Color references are shared, which works
	 * because java.awt.Color is immutable.
	 */
	public final PageState copy(final Vector newChannels)
	{
		final PageState copy;

		copy = new PageState();

		copy.sizeX = sizeX;
		copy.sizeY = sizeY;
		copy.posX = posX;
		copy.posY = posY;
		copy.resX = resX;
		copy.resY = resY;

		copy.colorMask = colorMask;
		copy.negate = negate;
		copy.virtualFrameBuffer = virtualFrameBuffer;

		copy.overprintColor = overprintColor;
		copy.viewTransform.copyFrom( viewTransform );
		// Guards against an instance whose array length differs from the one a new PageState
		// allocates.
		if( copy.halftoneColors.length != halftoneColors.length )
			copy.halftoneColors = new Color[halftoneColors.length];

		for( int i = 0; i < halftoneColors.length; i++ ) {
			copy.halftoneColors[i] = halftoneColors[i];
		}
		copy.displayMode = displayMode;
		copy.displayLevel = displayLevel;
		copy.dcm = dcm;

		copy.setChannels( newChannels != null? newChannels: channels, false );

		copy.singleSepBlack = singleSepBlack;

		copy.seamlessCheck = seamlessCheck;
		copy.seamlessOverlap = seamlessOverlap;
		copy.seamBox = DoubleRect.copyOf( seamBox );

		copy.enableBackground = enableBackground;
		copy.backgroundColor = backgroundColor;

		copy.colorMatching = colorMatching;

		copy.layerSettings = layerSettings != null? layerSettings.copy(): null;

		return copy;
	}

	/**
	 * Starts from colorMask and adjusts per channel. Modes 0 and 10 clear the bit of each kind 1
	 * or 3 channel; modes 1 and 11 clear kinds 0 and 2. Any other mode gives a kind 2 or 3 channel
	 * all of its mask bits once any one of them is already set. Example: colorMask -1, mode 0, and
	 * one kind-1 channel at savedIndex 3 gives -1 & ~8 = -9.
	 */
	public final long getEffectiveColorMask()
	{
		long mask = colorMask;
		for( int i = 0; channels != null && i < channels.size(); i++ )
		{
			final ColorChannel channel;
			channel = new ColorChannel( (ColorChannel)channels.get( i ) );
			switch( displayMode )
			{
				case 0:
				case 10:
					if( channel.kind == 1 || channel.kind == 3 )
						mask &= ~(1L << channel.savedIndex);
					break;
				case 1:
				case 11:
					if( channel.kind == 0 || channel.kind == 2 )
						mask &= ~(1L << channel.savedIndex);
					break;
				default:
					if( (channel.kind == 2 
						|| channel.kind == 3)
						&& (mask & channel.mask) != 0 )
						mask |= channel.mask;
			}
		}
		return mask;
	}

	/**
	 * A null vector leaves the current list untouched. With reset true, each rebuilt channel is
	 * cleared and its index is restored to savedIndex.
	 */
	private void setChannels( final Vector newChannels, final boolean reset )
	{
		if( newChannels == null )
			return;
		channels = new Vector( newChannels.size() );
		for( int i = 0; i < newChannels.size(); i++ )
		{
			final ColorChannel channel;
			channel = new ColorChannel( (ColorChannel)newChannels.get( i ) );
			if( reset )
			{
				channel.reset();
				channel.index = channel.savedIndex;
			}
			channels.add( channel );
		}
	}

	/**
	 * Tag names match those readXml accepts. Colors are written as getRGB ints; on reading, new
	 * Color(int) ignores the alpha byte.
	 */
	public final String toXml()
	{
		final StringBuffer buffer;

		buffer = new StringBuffer();
		
		buffer.append( "<sizex>" + sizeX + "</sizex>" );
		buffer.append( "<sizey>" + sizeY + "</sizey>" );
		buffer.append( "<posx>" + posX + "</posx>" );
		buffer.append( "<posy>" + posY + "</posy>" );
		buffer.append( "<resx>" + resX + "</resx>" );
		buffer.append( "<resy>" + resY + "</resy>" );
		buffer.append( "<negate>" + (negate? "1": "0") + "</negate>" );
		buffer.append( "<vfb>" + (virtualFrameBuffer? "1": "0") + "</vfb>" );
		buffer.append( "<colormask>" + colorMask + "</colormask>" );

		buffer.append( "<seamlesscheck>" + (seamlessCheck? "1": "0") + "</seamlesscheck>" );
		buffer.append( "<seamlessoverlap>" + (seamlessOverlap? "1": "0") + "</seamlessoverlap>" );
		if( seamBox != null )
		{
			buffer.append( "<seambox>" );
			buffer.append( "<min>" );
			buffer.append( "<x>" + seamBox.min.x + "</x>" );
			buffer.append( "<y>" + seamBox.min.y + "</y>" );
			buffer.append( "</min><max>" );
			buffer.append( "<x>" + seamBox.max.x + "</x>" );
			buffer.append( "<y>" + seamBox.max.y + "</y>" );
			buffer.append( "</max>" );
			buffer.append( "</seambox>" );
		}

		buffer.append( "<opc>" + overprintColor.getRGB() + "</opc>" );
		buffer.append( "<viewx>" + viewTransform.toQueryString() + "</viewx>" );
		for( int i = 0; i < halftoneColors.length; i++ ) {
			buffer.append( "<hc" + i + ">" + halftoneColors[i].getRGB() + "</hc" + i + ">" );
		}

		buffer.append( "<dmode>" + displayMode + "</dmode>" );
		buffer.append( "<dlevel>" + displayLevel + "</dlevel>" );
		buffer.append( "<dcm>" + dcm + "</dcm>" );
		buffer.append( "<ebgc>" + (enableBackground? 1: 0) + "</ebgc>" );
		buffer.append( "<ibgc>" + backgroundColor.getRGB() + "</ibgc>" );
		buffer.append( "<ssb>" + singleSepBlack + "</ssb>" );
		buffer.append( "<cm>" + colorMatching + "</cm>" );
		// Only channels that are modified or moved from their saved position are written. readXml
		// matches them back to existing channels by savedIndex.
		for( int i = 0; channels != null && i < channels.size(); i++ )
		{
			final ColorChannel channel;
			channel = (ColorChannel)channels.get( i );
			if( channel.isModified() || channel.index != channel.savedIndex )
				buffer.append( channel.toXml() );
		}

		if( layerSettings != null )
			buffer.append("<layersettings>").append(layerSettings.toXml()).append("</layersettings>");

		return buffer.toString();
	}

	/**
	 * Every parameter starts with '&', so the caller can append the result to an existing query.
	 * The rectangle is sent as its two corners, x1/y1 and x2/y2.
	 */
	public final String toUrlParams(int tileWidth, DoubleRect vr) throws UnsupportedEncodingException
	{
		final StringBuffer buffer;
		
		buffer = new StringBuffer( "" );

		buffer.append( "&x1=" + posX + "&y1=" + posY + "&x2=" + (posX + sizeX) + "&y2=" + 
			(posY + sizeY) + "&res=" + resX + "&color=" + getEffectiveColorMask() );
		if( tileWidth != 1 )
			buffer.append( "&colormodel=" + tileWidth );
		if (colorMatching != 0)
			buffer.append( "&colormatching=" + colorMatching );
		if( seamlessCheck )
		{
			DoubleRect r = seamBox;
			// With no stored seam box, vr supplies the seam rectangle, so vr must be non-null
			// whenever seamlessCheck is set and seamBox is null.
			if( r == null )
				r = vr;
			buffer.append( "&seamless=1&mx1=" + r.min.x + "&mx2=" + r.max.x + 
				"&my1=" + r.min.y + "&my2=" + r.max.y );
			if( seamlessOverlap )
				buffer.append( "&seamoverlap=1" );
		}
		if( negate )
			buffer.append( "&negate=1" );
		if( singleSepBlack != 1 )
			buffer.append( "&singlesepblack=" + singleSepBlack );
		if( !overprintColor.equals( Color.white ) )
		{
			int oc;
			// Packed as blue << 16 + green << 8 + red, the reverse of getRGB's byte order. Pure
			// red (255,0,0) gives 255; pure blue gives 16711680.
			oc = (overprintColor.getBlue() << 16) + (overprintColor.getGreen() << 8 ) +
				overprintColor.getRed();
			buffer.append( "&overprint=" + oc );
		}
		if( viewTransform.mode != 0 )
		{
			final ViewTransform vt = viewTransform;
			final StringBuffer vtBuffer = new StringBuffer( "" );
			if( vt.mode != 0 )
			{
				vtBuffer.append( "&vxm=" + vt.mode );
				// Each transform mode adds its own extra values: fvd for modes 2 to 4, fdp and
				// range for mode 3, regerr and regind for mode 5, tac for mode 1, pcol for mode 2,
				// a packed color and adisp for modes 1 and 4, and scrmsk for mode 6.
				if( vt.mode == 2 || vt.mode == 3 || vt.mode == 4 )
					vtBuffer.append( "&fvd=" + vt.fvd );
				if( vt.mode == 3 )
				{
					vtBuffer.append( "&fdp=" + vt.fdp );
					vtBuffer.append( "&range=" + vt.range );
				}
				if( vt.mode == 5 )
				{
					vtBuffer.append( "&regerr=" + vt.regerr );
					vtBuffer.append( "&regind=" + vt.regind );
				}
				if( vt.mode == 1 )
					vtBuffer.append( "&tac=" + vt.tac );
				if( vt.mode == 2 )
					vtBuffer.append( "&pcol=" + vt.pcol );
				if( vt.mode == 1 || vt.mode == 4 )
				{
					final Color hc = vt.getColor();
					final int rgb = (hc.getBlue() << 16) + (hc.getGreen() << 8) + hc.getRed();
					vtBuffer.append( "&rgbh=" + rgb );
					vtBuffer.append( "&adisp=" + vt.adisp );
				}
				if( vt.mode == 6 )
					vtBuffer.append( "&scrmsk=" + vt.scrmsk );
			}
			buffer.append( vtBuffer.toString() );
		}
		// getBackgroundColor returns white while the background is disabled, so a stored but
		// disabled color adds no parameter.
		if( !getBackgroundColor().equals( Color.white ) )
		{
			int bgc;

			bgc = (backgroundColor.getBlue() << 16) + (backgroundColor.getGreen() << 8) + backgroundColor.getRed();

			buffer.append( "&background=" + bgc );	
		}
		for( int i = 0; i < halftoneColors.length; i++ )
		{
			if( !halftoneColors[i].equals( DEFAULT_HALFTONE_COLORS[i] ) )
			{
				int color;
				color = (halftoneColors[i].getBlue() << 16) + (halftoneColors[i].getGreen() << 8) +
					halftoneColors[i].getRed();
				buffer.append( "&hc" + i + "=" + color );
			}
		}
		// Internal modes map onto server modes: 10 to 0, 11 to 1, 9 to 7, and 8 to 7 plus dor=6.
		// Mode 0 and standard modes send nothing.
		if( displayMode == 10 )
			buffer.append( "&dmode=0" );
		else if( displayMode == 11 )
			buffer.append( "&dmode=1" );
		else if( displayMode == 9 )
			buffer.append( "&dmode=7" );
		else if( displayMode == 8 )
			buffer.append( "&dmode=7&dor=6" );	
		else if( displayMode != 0 && !ToolModes.isStandard( displayMode ) )
			buffer.append( "&dmode=" + displayMode );
		if( displayLevel != 0 )
			buffer.append( "&dlevel=" + displayLevel );
		// For color space 3, the type is rebuilt with 1 when no kind 0 or 1 separation is visible,
		// and with 2 otherwise.
		if( DiffPanel.colorSpaceOf( dcm ) == 3 )
		{
			final int dmode;
			dmode = hasNoVisibleSeparations()? 1: 2;
			buffer.append( "&dtype=" + DiffPanel.withColorSpace( dcm, dmode ) );
		}
		else if( dcm != 0 )
			buffer.append( "&dtype=" + dcm );

		String str;
		str = getColDefString();
		if( str != null )
			buffer.append( "&coldef=" + str ); 
		str = getSeqString();
		if( str != null )
			buffer.append( "&seq=" + str );

		// Layer masks go out only for modes that support layers, and only when at least one margin
		// is not -1.
		if( ToolModes.supportsLayers(displayMode) && layerSettings != null &&
				(layerSettings.getInnerMargin() != -1 || layerSettings.getDataMargin() != -1))
			buffer.append("&lmask=").append(layerSettings.getInnerMargin())
				.append("&plmask=").append(layerSettings.getDataMargin());

		return buffer.toString();
	}

	/**
	 * Returns true when no kind 0 or 1 channel has its savedIndex bit set in the effective mask.
	 * It also returns true when there are no channels.
	 */
	private boolean hasNoVisibleSeparations()
	{
		final long mask = getEffectiveColorMask();
	
		for( int i = 0; channels != null && i < channels.size(); i++ )
		{
			final ColorChannel chan = new ColorChannel( (ColorChannel)channels.get( i ) );
			if( ((mask & (1L << chan.savedIndex)) != 0) && 
				(chan.kind == 0 || chan.kind == 1) )
				return false;
		}
		return true;
	}

	/**
	 * Reads r, g and b child tags in any order. A missing component stays 0. It stops at a token
	 * of type 1 or at any closing tag and leaves that token for the caller.
	 */
	private static Color readColor( final MarkupReader reader ) throws IOException
	{
		int r = 0, g = 0, b = 0;
		while( true )
			switch( reader.tokenType )
			{
				case 1:
					return new Color( r, g, b );
				case 3:
					if( reader.isClosing )
						return new Color( r, g, b );
					final String str;
					str = reader.tagName;
					reader.next();
					if( str.equals( "r" ) )
						r = reader.readInt();
					else if( str.equals( "g" ) )
						g = reader.readInt();
					else if( str.equals( "b" ) )
						b = reader.readInt();
					// Consumes the rest of the child element, so an unknown child tag is skipped
					// along with its content.
					reader.skipToEndTag( str );
					reader.next();
					break;
				default:
					reader.next();
			}
	}

	private static ViewTransform readViewTransform( final MarkupReader reader ) throws
		IOException
	{
		final ViewTransform viewTransform;
		viewTransform = new ViewTransform();
		viewTransform.parseXml( reader );
		return viewTransform;
	}

	/**
	 * Dispatches on each tag name and then skips to that tag's end, so unknown tags are ignored
	 * whole. It returns at the enclosing closing tag without consuming it. seamBox is cleared
	 * first, so a missing "seambox" tag means no box.
	 */
	private void readXml( final MarkupReader reader ) throws IOException
	{
		String str;
		int index;
		seamBox = null;
		while( true )
			switch( reader.tokenType )
			{
				case 1:
					return;
				case 3:
					if( reader.isClosing )
						return;
					str = reader.tagName;
					reader.next();
					if( str.equals( "sizex" ) )
						sizeX = reader.readDouble();
					else if( str.equals( "sizey" ) )
						sizeY = reader.readDouble();
					else if( str.equals( "posx" ) )
						posX = reader.readDouble();
					else if( str.equals( "posy" ) )
						posY = reader.readDouble();
					else if( str.equals( "resx" ) )
						resX = reader.readDouble();
					else if( str.equals( "resy" ) )
						resY = reader.readDouble();
					else if( str.equals( "negate" ) )
						negate = Integer.parseInt( reader.readText() ) != 0;
					else if( str.equals( "vfb" ) )
						virtualFrameBuffer = Integer.parseInt( reader.readText() ) != 0;
					else if( str.equals( "colormask" ) )
						colorMask = Long.parseLong( reader.readText() );
					else if( str.equals( "overprintcolor" ) )
						overprintColor = readColor( reader );
					else if( str.equals( "opc" ) )
						overprintColor = new Color( reader.readInt() );
					else if( str.equals( "viewx" ) )
						viewTransform.copyFrom( readViewTransform( reader ) );
					else if( str.startsWith( "hc" ) )
					{
						// The text after "hc" is parsed as the array index; indices at or above
						// the array length are skipped.
						index = Integer.parseInt( str.substring( 2 ) );
						if( index < halftoneColors.length )
							halftoneColors[index] = new Color( reader.readInt() );
					}
					else if( str.equals( "dmode" ) )
						displayMode = reader.readInt();
					else if( str.equals( "dlevel" ) )
						displayLevel = reader.readDouble();
					else if( str.equals( "dcm" ) )
						dcm = reader.readInt();
					else if( str.equals( "ebgc" ) )
						enableBackground = reader.readInt() != 0;
					else if( str.equals( "ibgc" ) )
						backgroundColor = new Color( reader.readInt() );
					else if( str.equals( "ssb" ) )
						singleSepBlack = reader.readInt();
					else if( str.equals( "cm" ) )
						colorMatching = reader.readInt();	
					else if( str.equals( "seamlesscheck" ) )
						seamlessCheck = reader.readInt() != 0;
					else if( str.equals( "seamlessoverlap" ) )
						seamlessOverlap = reader.readInt() != 0;
					else if( str.equals( "seambox" ) )
						seamBox = reader.readRange();
					else if( str.equals( "ch" ) )
					{
						final ColorChannel chan;
						chan = ColorChannel.readFrom( reader );
						// The read channel is applied to the list entry at position savedIndex. It
						// is dropped when there are no channels or the list is too short.
						if( channels != null && channels.size() > chan.savedIndex )
							((ColorChannel)channels.get( chan.savedIndex )).copyFrom( chan );
					} else if (str.equals("layersettings"))
					{
						layerSettings = new PageMargins(reader);
					}
					reader.skipToEndTag( str );
					reader.next();
					break;
				default:
					reader.next();
			}
	}

	public final DoubleRect getRect()
	{
		return new DoubleRect( posX, posY, posX + sizeX, posY + sizeY );
	}

	/**
	 * The inverse of getRect: min becomes the position and max minus min becomes the size.
	 */
	public final void setRect( final DoubleRect rect )
	{
		posX = rect.min.x;
		posY = rect.min.y;
		sizeX = rect.max.x - posX;
		sizeY = rect.max.y - posY;
	}

	public final int getPixelWidth()
	{
		return (int)Math.ceil( sizeX * resX );
	}

	public final int getPixelHeight()
	{
		return (int)Math.ceil( sizeY * resY );
	}

	/**
	 * Strict comparisons, so rectangles that only share an edge do not overlap: 0..10 against
	 * 10..20 gives 10 > 10, which is false.
	 */
	private boolean overlaps( final PageState state )
	{
		if( posX < state.posX + state.sizeX && posX + sizeX > state.posX &&
			posY < state.posY + state.sizeY && posY + sizeY > state.posY )
			return true;
		else
			return false;
	}

	/**
	 * Inclusive comparisons, so two equal rectangles each contain the other.
	 */
	public final boolean contains( final PageState state )
	{
		if( posX <= state.posX && posX + sizeX >= state.posX + state.sizeX &&
			posY <= state.posY && posY + sizeY >= state.posY + state.sizeY )
			return true;
		else
			return false;
	}

	/**
	 * Each side moves outward only, so the result covers both the old rectangle and clip. For
	 * example, 5..15 with clip 0..20 becomes posX 0, sizeX 15, then sizeX 20.
	 */
	public final void clipTo( final DoubleRect clip )
	{
		if( posX > clip.min.x )
		{
			sizeX += posX - clip.min.x;
			posX = clip.min.x;
		}	
		if( posY > clip.min.y )
		{
			sizeY += posY - clip.min.y;	
			posY = clip.min.y;
		}
		if( posX + sizeX < clip.max.x )
			sizeX = clip.max.x - posX;
		if( posY + sizeY < clip.max.y )
			sizeY = clip.max.y - posY;
	}

	/**
	 * Filters with the raw colorMask, not the effective mask.
	 */
	private Vector getFilteredChannels()
	{
		if( channels == null )
			return null;
		return AnnotationSource.filterChannels( channels, colorMask,
			displayMode, true, true );
	}

	/**
	 * Compares filtered channel lists, using virtualFrameBuffer as each side's reverse flag.
	 */
	private boolean differsFrom( final PageState state )
	{
		final PageState ps1 = this;
		final PageState ps2 = state;

		final Vector l1;
		final Vector l2;

		l1 = ps1.getFilteredChannels();
		l2 = ps2.getFilteredChannels();

		final int singleSepBlack1;
		final int singleSepBlack2;

		singleSepBlack1 = ps1.singleSepBlack;
		singleSepBlack2 = ps2.singleSepBlack;

		final boolean reverse1;
		final boolean reverse2;

		reverse1 = ps1.virtualFrameBuffer;
		reverse2 = ps2.virtualFrameBuffer;
		
		return channelsDiffer( l1, l2, singleSepBlack1, singleSepBlack2, reverse1, reverse2 );
	}

	private boolean layerSettingsDiffer(PageState envTs)
	{
		if(PageMargins.isSameRange(envTs.layerSettings, this.layerSettings))
			return false;
		return true;
	}

	/**
	 * Builds a new vector; the argument is left in its original order.
	 */
	static Vector reverse( final Vector list )
	{
		final Vector reversed = new Vector( list.size() );
		for( int i = list.size() - 1; i >= 0; i-- )
			reversed.add( list.get( i ) );
		return reversed;
	}

	/**
	 * Both lists null counts as equal; exactly one null, or different sizes, counts as different.
	 * A single-channel list also differs when singleSepBlack differs. Walking list1 from last to
	 * first, each channel needs a match in list2 with the same RGB and savedIndex. Non-opaque
	 * channels only need to be present. If either channel of a pair is opaque, both must sit at
	 * the same position, their opacity may differ only at position 0, and every earlier list1
	 * channel must match somewhere before j in list2.
	 */
	private static boolean channelsDiffer( final Vector channels1, final Vector channels2,
		final int singleSepBlack1, final int singleSepBlack2, final boolean reverse1, 
		final boolean reverse2 )
	{
		final Vector l1 = channels1;
		final Vector l2 = channels2;
		if( l1 != null && l2 != null )
		{
			if( l1.size() != l2.size() )
				return true;
			if( l1.size() == 1 && singleSepBlack1 != singleSepBlack2 )
				return true;
			
			final Vector list1;
			final Vector list2;
			list1 = reverse1? reverse( l1 ): l1;
			list2 = reverse2? reverse( l2 ): l2;

			for( int i = list1.size() - 1; i >= 0; i-- )
			{
				final ColorChannel chan1 = (ColorChannel)list1.get( i );
				int j;
				for( j = 0; j < list2.size(); j++ )
					if( ((ColorChannel)list2.get( j )).color.getRGB() ==
						chan1.color.getRGB() && ((ColorChannel)list2.get( j )).savedIndex ==
						chan1.savedIndex )
						break;
				if( j == list2.size() )
					return true;
				final ColorChannel chan2 = (ColorChannel)list2.get( j );
				if( chan1.opaque || chan2.opaque )
				{
					if( chan2.opaque != chan1.opaque && i != 0 )
						return true;
					if( i != j )
						return true;

					for( int i2 = i - 1; i2 >= 0; i2-- )
					{
						final ColorChannel chan3 = (ColorChannel)list1.get( i2 );
						int j2;
						for( j2 = j - 1; j2 >= 0; j2-- )
							if( ((ColorChannel)list2.get( j2 )).color.getRGB() ==
								chan3.color.getRGB() && ((ColorChannel)list2.get( j2 )).savedIndex ==
								chan3.savedIndex )
								break;
						if( j2 == -1 )
							return true;
					}
				}
			}
		}
		else
		{
			if( (l1 == null) == (l2 == null) )
				return false;
			else
				return true;
		}
		return false;
	}

	/**
	 * Emits the identity positions up to each moved channel, followed by that channel's index.
	 * Indices [0,2,1] give "0,2", then "0,2,1". A list with every channel in place returns null.
	 * With reverse set, each index is mapped to size - 1 - index.
	 */
	public static String buildSeqString( final Vector channels, final boolean  reverse )
	{
		String seq = null;
		int from = 0;
		for( int i = 0; channels != null && i < channels.size(); i++ )
		{
			final ColorChannel channel;
			final int index;

			channel = (ColorChannel)channels.get( i );
			index = reverse? channels.size() - 1 - channel.index: channel.index;
			if( index == i )
				continue;
			for( int j = from; j <= i; j++ )
				seq = (seq == null? "": seq + ",") + Integer.toString( (j == i)? index: j );
			from = i + 1;
		}
		return seq;
	}

	/**
	 * Collects encoded keys of modified channels, or of every channel when running as an
	 * application without a compare request. Returns null when none qualify.
	 */
	public static String buildColDefString (final Vector channels) throws UnsupportedEncodingException
	{
		String colDef = null;
		for (int i=0; channels != null && i < channels.size(); i++)
		{
			final ColorChannel channel;

			channel = (ColorChannel)channels.get( i );
			if (channel.isModified() || (MainApplet.isRunningAsApplication() && !MainApplet.compareRequested))//set colname if running as application
			{
				if ( colDef == null )
					colDef = channel.getEncodedKey();
				else
					colDef += "," + channel.getEncodedKey();
			}
		}
		return colDef;		
	}

	private String getSeqString()
	{
		return buildSeqString( channels, virtualFrameBuffer );
	}

	private String getColDefString() throws UnsupportedEncodingException
	{
		return buildColDefString(channels);
	}

	/**
	 * Rounds the origin down and the far edge up to whole pixels, so the new rectangle covers the
	 * old one. At resX 10, posX 0.25 and sizeX 1.0 become 0.2 and ceil(10.5) / 10 = 1.1. Nothing
	 * changes while either resolution is 0.
	 */
	public final void snapToGrid()
	{
		if( resX != 0 && resY != 0 )
		{
			final double maxX, maxY;
			maxX = posX + sizeX;
			maxY = posY + sizeY;
			posX = Math.floor( posX * resX ) / resX;
			posY = Math.floor( posY * resY ) / resY;
			sizeX = Math.ceil( (maxX - posX) * resX ) / resX;
			sizeY = Math.ceil( (maxY - posY) * resY ) / resY;
		}
	}

	@Override
	public final String toString()
	{
		return "Pos: " + posX + "," + posY + ". Size: " + sizeX + "," + sizeY +
			(resX != 0? ". Res: " + resX + "," + resY: "");
	}

	/**
	 * A length mismatch alone counts as different.
	 */
	public final boolean halftoneDiffers( final Color[] colors )
	{
		if( colors.length != halftoneColors.length )
			return true;
		for( int i = 0; i < halftoneColors.length; i++ )
			if( !halftoneColors[i].equals( colors[i] ) )
				return true;
		return false;
	}

	public final Color getBackgroundColor()
	{
		if( enableBackground )
			return backgroundColor;
		else
			return Color.white;
	}

	/**
	 * Cheap field comparisons run first. Display modes are compatible when equal, both halftone,
	 * or a standard/layer pairing. Halftone colors, level, dcm and color matching are compared
	 * only when the argument's mode uses halftone.
	 */
	public final boolean isEquivalent( final PageState state, final boolean forCrop )
	{
		if( 
				this.getEffectiveColorMask() != state.getEffectiveColorMask() ||
				this.negate != state.negate ||
				this.seamlessCheck != state.seamlessCheck ||
				(this.seamlessCheck
					&& (this.seamlessOverlap != state.seamlessOverlap ||
						!DoubleRect.equalsNullable( this.seamBox, state.seamBox )) ) ||
				!this.overprintColor.equals( state.overprintColor ) ||
				!this.viewTransform.sameAs( state.viewTransform ) ||
				!this.getBackgroundColor().equals( state.getBackgroundColor() ) ||
				!// if these don't match, we cannot re-use
					( this.displayMode == state.displayMode ||
					( ToolModes.isStandard(this.displayMode) && ToolModes.supportsLayers(state.displayMode) ) ||
					( ToolModes.supportsLayers(this.displayMode) && ToolModes.isStandard(state.displayMode) ) ||
					( ToolModes.supportsLayers(this.displayMode) && ToolModes.supportsLayers(state.displayMode) ) ||
					( ToolModes.isHalftone(state.displayMode) && ToolModes.isHalftone
						(this.displayMode) ) ) ||
				(ToolModes.usesHalftone(state.displayMode) && this.halftoneDiffers
					( state.halftoneColors )) ||
				(ToolModes.usesHalftone(state.displayMode) && (this.displayLevel !=
					state.displayLevel || this.dcm != state.dcm )) ||
				(ToolModes.usesHalftone(state.displayMode)
					&& !(this.colorMatching == state.colorMatching))
		)
			return false;

		final boolean ccDiffer, layerDiffer;

		ccDiffer = this.differsFrom( state );
		layerDiffer = this.layerSettingsDiffer(state);

		if( ccDiffer || layerDiffer )
			return false;

		// For cropping, the other state must contain this rectangle at the same horizontal
		// resolution; otherwise any overlap is enough.
		if( forCrop && state.contains( this ) && resX == state.resX )
			return true;
		else if( forCrop )
			return false;	
		else if( this.overlaps( state ) )
			return true;
		else	
			return false;
	}
}
