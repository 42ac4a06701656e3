package com.valvonex.core;

import com.valvonex.bitmapview.client.SlotState;

public abstract class Node2 
{
	public abstract String toHtml
	();

	public abstract String render
	( StringBuffer buffer, SlotState s );

	/**
	 * Return this Node's text as displayed by a browser.
	 * Example: "A<a href='test.html'>b</a>c" will return "abc"
	 *
	 * @return  the text without markup
	 */
	public abstract String getText
	();

	// Reads up to the next start tag and parses that element.
	public static Element2 findNextElement
	( MarkupReader reader ) throws java.io.IOException
	{
		// Advances before looking, so the token the reader is on is never returned. Text,
		// comments, closing tags, declarations and invalid tags are skipped; null means end of
		// input.
		reader.next();
		do {
			switch ( reader.tokenType ) 
			{
			case 1: // end of input
				return null;
			case 3: // tag
				if ( reader.isClosing
				     || reader.tagType != 2 /* element tag */ )
					// Skip over non-element tags
					break;
				return new Element2( reader );
			}
		} while ( reader.next() == true );

		return null;
	}

}
