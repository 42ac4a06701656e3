package com.valvonex.core;

import com.valvonex.bitmapview.client.SlotState;

import java.util.Vector;

import javax.swing.text.SimpleAttributeSet;

public final class Element2 extends Node2
{
	/**
	 * Searches direct children only and returns the first match, or null. Parsed tag names are
	 * lowercase, so pass a lowercase name.
	 */
	public final Element2 findChild( String tagToFind )
	{
		for ( java.util.Enumeration<?> myEnum = children.elements();
			  myEnum.hasMoreElements();
			  ) {
			Node2 child;
			if (    ( child = (Node2)myEnum.nextElement() ) instanceof Element2
			     && ((Element2)child).tagName.equals( tagToFind ) )
				return (Element2)child;
		}
		return null;
	}

	/**
	 * Returns null, not an empty vector, when no direct child matches.
	 */
	public final Vector findChildren( String tagToFind )
	{
		Vector found = null;
		for ( java.util.Enumeration<?> myEnum = children.elements();
			  myEnum.hasMoreElements();
			  ) {
			Node2 child;
			// Skip non-Element objects.
			if (    ( child = (Node2)myEnum.nextElement() ) instanceof Element2
			     && ((Element2)child).tagName.equals( tagToFind ) ) {
				// Init the vector on demand.
				if ( found == null )
					found = new Vector<Object>();
				found.add( child );
			}
		}
		return found;
	}

	@Override
	public final String toHtml
	()
	{
		StringBuffer sb = new StringBuffer();

		// Append tag name.
		sb.append( "<" + tagName );

		// Append tag attributes.
		for ( java.util.Enumeration<?> myEnum = attributes.getAttributeNames();
			  myEnum.hasMoreElements();
			  ) {
			Object key = myEnum.nextElement();
			Object value = attributes.getAttribute( key );
			sb.append( " " + key + "=\"" + TextNode.escape( String.valueOf( value ) ) + "\"" );
		}

		// Render tag children.
		if ( children.size() == 0 ) {
			sb.append( "></" + tagName + ">" );
		} else {
			sb.append( ">" );
			StringBuffer sbChildren = new StringBuffer();
			for ( java.util.Enumeration<?> myEnum = children.elements();
				  myEnum.hasMoreElements();
				  ) {
				Node2 child = (Node2)myEnum.nextElement();
				sbChildren.append( child.toHtml() );
			}
			if ( tagName.equals( "p" ) )
				// Strip leading and trailing whitespaces from paragraphs.
				sb.append( sbChildren.toString().trim() );
			else
				// Leave all whitespaces untouched
				sb.append( sbChildren.toString() );

			sb.append( "</" + tagName + ">" );
		}

		return sb.toString();
	}

	/**
	 * Appends to sb, or to a new buffer when it is null, and returns everything the buffer holds,
	 * not just this element. s is used directly for p and br with children, so it must not be null
	 * there.
	 */
	@Override
	public final String render
	( StringBuffer sb, SlotState s )
	{
		if ( sb == null )
			sb = new StringBuffer();

		// Append tag name.
		sb.append( "<" + tagName );

		// Append tag attributes.
		for ( java.util.Enumeration<?> myEnum = attributes.getAttributeNames();
			  myEnum.hasMoreElements();
			  ) {
			Object key = myEnum.nextElement();
			Object value = attributes.getAttribute( key );
			sb.append( " " + key + "=\"" + TextNode.escape( String.valueOf( value ) ) + "\"" );
		}

		// Render tag children.
		if ( children.size() == 0 ) {
			sb.append( "></" + tagName + ">" );
		} else {
			sb.append( ">" );

			// Other tags render their children straight into sb. p and br collect them separately
			// so a paragraph can be trimmed before it is appended.
			StringBuffer sbChildren = sb;
			if ( tagName.equals( "p" ) || tagName.equals( "br" ) ) {
				// Line-breaking state restarts at both the start and the end of each p or br.
				s.selectedIndex = -1;
				s.useCount = 0;
				sbChildren = new StringBuffer();
			}
			for ( java.util.Enumeration<?> myEnum = children.elements();
				  myEnum.hasMoreElements();
				  ) {
				Node2 child = (Node2)myEnum.nextElement();
				child.render( sbChildren, s );
			}

			// Reset the line state after a paragraph or line break.
			if ( tagName.equals( "p" ) || tagName.equals( "br" ) ) {
				s.selectedIndex = -1;
				s.useCount = 0;
				if ( tagName.equals( "p" ) )
					// Strip leading and trailing whitespaces from paragraphs.
					sb.append( sbChildren.toString().trim() );
				else
					// Leave all whitespaces untouched.
					sb.append( sbChildren.toString() );
			}

			// Only a br with children omits its end tag; a childless br was already closed above.
			if ( !tagName.equals( "br" ) )
				sb.append( "</" + tagName + ">" );
		}

		return sb.toString();
	}

	/**
	 * Return this Element's text as displayed by a browser.
	 * Example: "A<a href='test.html'>b</a>c" will return "abc"
	 *
	 */
	@Override
	public final String getText()
	{
		StringBuffer sb = new StringBuffer();
		for ( java.util.Enumeration<?> myEnum = children.elements();
			  myEnum.hasMoreElements();
			  ) {
			Node2 child = (Node2)myEnum.nextElement();
			sb.append( child.getText() );
		}
		// Strip leading and trailing whitespaces from paragraphs.
		if ( tagName.equals( "p" ) )
			return sb.toString().trim() + " ";
		else
			return sb.toString();
	}

	public String tagName;
	public SimpleAttributeSet attributes;
	// To avoid null checks, children is an allocated Vector.
	public Vector children = new Vector<Object>();

	public Element2( String name )
	{
		tagName = name;
		attributes = new SimpleAttributeSet();
	}


	/** Parses the current start tag and, unless it is closing or
	 *  empty, all of its content up to the closing tag.
	 *
	 * @param reader the reader positioned on the start tag
	 */
	public Element2( MarkupReader reader ) throws java.io.IOException
	{
		// Attributes must be read before the empty-tag check, because a trailing "/" word sets
		// isEmptyTag while they are read.
		tagName = reader.tagName;
		attributes = reader.readAttributes();
		// A closing or self-closing tag has no content. The reader moves past it and the element
		// stays childless.
		if ( reader.isClosing || reader.isEmptyTag ) {
			reader.next();
			return;
		}
		reader.next();
		// Ends at end of input, at a comment, or at any closing tag whatever its name; that
		// closing tag is consumed.
		loop : while ( true ) {
			Node2 child = null;
			switch ( reader.tokenType ) {
			case 1: // end of input
				break loop;
			case 2: // text
			case 4: // newline
			case 5: // space
				// TextNode and a nested Element2 consume their own tokens and leave the reader on
				// the next one.
				child = new TextNode( reader );
				break;
			case 3: // tag
				if ( reader.isClosing ) {
					reader.next();
					break loop;
				}
				child = new Element2( reader );
				break;
			case 6: // comment
				reader.next();
				// A comment ends the content of this element.
				break loop;
			default:
				break;
			}
			if ( child != null )
				children.add( child );
		}
	}
}
