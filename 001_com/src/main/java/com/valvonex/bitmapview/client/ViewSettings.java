/*
 * Holds the display state of a view, such as rotation, mirroring, margins, colors, annotation
 * options and the current view, and converts it to and from a flat sequence of markup tags. toXml
 * writes each persisted field as its own tag. The MarkupReader constructor reads them back through
 * parseFields, and any field whose tag is absent keeps its initial value. Booleans are stored as 1
 * or 0 and colors as packed RGB integers.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.MarkupReader;

import java.awt.Color;
import java.io.IOException;
import java.util.Vector;

class ViewSettings
{
    // state
    //

    // current page and view
    //
	int pageIndex = 0;
    /**
     * Rebuilt from the currentview tag by BitmapSettings, which receives the areas vector passed
     * to the parsing constructor.
     */
    BitmapSettings currentView = null;
    
    // current rotation
    //
    int rotation = 0;
    
    // split count
    //
    int splitCount = 0;

    // dsm level
    //
    int dsmLevel = 4;
    
    // whether mirroring is on
    //
    boolean mirror = false;
    
    // whether seamlines are displayed
    //
    boolean seamlines = true;

    // settings/options
    //

    // whether margins are displayed
    //
    boolean margins = true;
    
    // annotation mode
    //
    int annotationMode = 1;
    
    // annotation source
    //
    int annotationSource = 0;
    
    // margins mode
    //
    int marginsMode = 0;
    
    // cad settings
    //
    ViewSettings2 cadSettings = null;

    // color settings
    //

    Color whiteBackgroundColor = null;
    Color stampBackgroundColor = null;
    Color marginColor = null;
    Color marginColorDark = null;
    
    // expand mask
    //
    long expandMask = 0L;
    
    /*
     * xml marshaling
     */
    
    public final String toXml()
    {
    	// No enclosing element is written around these tags, and parseFields returns at the end of
    	// whatever element surrounds them.
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append( "<expandmask>" + expandMask + "</expandmask>" );
    	sb.append( "<mirror>" + ( mirror ? "1" : "0" ) + "</mirror>" );
    	sb.append( "<rotation>" + rotation + "</rotation>" );
    	sb.append( "<splc>" + splitCount + "</splc>" );
    	sb.append( "<dsm>" + dsmLevel + "</dsm>" );
    	sb.append( "<seamlines>" + ( seamlines ? "1" : "0" ) + "</seamlines>" );
    	sb.append( "<margins>" + ( margins ? "1" : "0" ) + "</margins>" );
    	sb.append( "<marginsmode>" + marginsMode + "</marginsmode>" );
    	// getRGB packs alpha into the top byte, so opaque red is written as -65536; reading it
    	// back with new Color(int) ignores alpha, so every color comes back opaque. All four
    	// colors, currentView and cadSettings are dereferenced below, so they must be set before
    	// toXml is called.
    	sb.append( "<wbgc>" + whiteBackgroundColor.getRGB() + "</wbgc>" );
    	sb.append( "<stbc>" + stampBackgroundColor.getRGB() + "</stbc>" );
    	sb.append( "<mrgc>" + marginColor.getRGB() + "</mrgc>" );
    	sb.append( "<mrgcd>" + marginColorDark.getRGB() + "</mrgcd>" );
    	sb.append( "<currentview>" + currentView.toXml() + "</currentview>" );
    	sb.append( "<cadsettings>" + cadSettings.toXml() + "</cadsettings>" );
    	sb.append( "<amode>" + annotationMode + "</amode>" );
    	sb.append( "<asource>" + annotationSource + "</asource>" );

    	return sb.toString();
    }
    
    /**
     * reads the settings tags from the given reader until the enclosing end tag
     */
    private void parseFields( Vector areas, MarkupReader mr ) throws IOException
    {
        // Loops until reader type 1, marked as an end tag, or a closing tag is seen; each pass
        // either handles one start tag or advances the reader by one item.
        while ( true )
            switch ( mr.type ) {
            case 1: // end tag
                return;
            case 3: // start tag
                if ( mr.closing )
                    return;                
                String tagName = mr.name;            
                // Step past the start tag so the read calls see the element's content; for
                // example, <mirror>1</mirror> reads 1 and sets mirror to true.
                mr.next();
                if ( tagName.equals( "expandmask" ) )
                    expandMask = mr.readLong();
                else if ( tagName.equals( "mirror" ) )
                    mirror = ( 0 != mr.readInt() );
                else if ( tagName.equals( "seamlines" ) )
                    seamlines = ( 0 != mr.readInt() );
                else if ( tagName.equals( "margins" ) )
                    margins = ( 0 != mr.readInt() );
                else if ( tagName.equals( "marginsmode" ) )
                    marginsMode = mr.readInt();
                else if ( tagName.equals( "rotation" ) )
                    rotation = mr.readInt();
                else if ( tagName.equals( "splc" ) )
                    splitCount = mr.readInt();
                else if ( tagName.equals( "dsm" ) )
                    dsmLevel = mr.readInt();
                else if ( tagName.equals( "wbgc" ) )
                	whiteBackgroundColor = new Color( mr.readInt() );
                else if ( tagName.equals( "stbc" ) )
                	stampBackgroundColor = new Color( mr.readInt() );
                else if ( tagName.equals( "mrgc" ) )
                	marginColor = new Color( mr.readInt() );
                else if ( tagName.equals( "mrgcd" ) )
                	marginColorDark = new Color( mr.readInt() );
                else if ( tagName.equals( "currentview" ) )
                	currentView = new BitmapSettings( areas, mr );
                else if ( tagName.equals( "cadsettings" ) )
                	cadSettings = new ViewSettings2( mr );
                else if ( tagName.equals( "amode" ) )
                	annotationMode = mr.readInt();
                else if ( tagName.equals( "asource" ) )
                	annotationSource = mr.readInt();
                // Consume the rest of the element, which also skips any unknown tag entirely, then
                // fall through to default to move past its end tag.
                mr.skipToEndTag( tagName );
            default:
                mr.next();
            }
    }   

    ViewSettings( Vector areas, MarkupReader mr ) throws IOException
    {
        parseFields( areas, mr );
    }

    /**
     * Leaves every field at its declared initial value.
     */
    ViewSettings()
    {
    }
}
