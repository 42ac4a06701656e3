package com.valvonex.core;

import com.valvonex.bitmapview.client.SlotState;

public final class TextNode extends Node2
{
    @Override
    public final String getText
    ()
    {
        // Remove control characters except TAB.
        StringBuffer sb = new StringBuffer( text );
        // Walks backwards so replacing one character by two or by none never shifts positions
        // still to be visited; "\r\n" becomes four spaces.
        for ( int i = sb.length() - 1;  i >= 0; --i ) {
            switch ( sb.charAt( i ) ) {
            case '\r':
            case '\n':
                // Linebreaks are replaced by two spaces.
                sb.replace( i, i + 1, "  " );
                break;
            default:
                // Remove control characters, keep all other.
                if ( sb.charAt( i ) < ' ' && sb.charAt( i ) != '\t' )
                    sb.replace( i, i + 1, "" );
            }
        }
        // Finished.
        return sb.toString();
    }

    // Escapes HTML special characters and characters above 127.
    public static String escape( String s )
    {
        return escapeAppend( null, s, false, null );
    }

    public static String escapeKeepSpaces( String s, boolean keepSpaces )
    {
        return escapeAppend( null, s, true, null );
    }

    private static String escapeInto
    ( StringBuffer sb, String s, SlotState state )
    {
        return escapeAppend( sb, s, false, state );
    }

    /**
     * Appends to sb, or to a new buffer when it is null, and returns all of its content. Single
     * quotes are not escaped. Characters above 127 become decimal references, such as "&#233;" for
     * 'é', and a surrogate pair gives one reference per half.
     */
    public static String escapeAppend
    ( StringBuffer sb, String s, boolean keepSpaces, SlotState state )
    {
        if ( sb == null )
            sb = new StringBuffer();

        for ( int i = 0; i < s.length(); ++i ) {
            char c = s.charAt( i );
            switch ( c ) {
            case '&':
                sb.append( "&amp;" );
                break;
            case '<':
                sb.append( "&lt;" );
                break;
            case '>':
                sb.append( "&gt;" );
                break;
            case '"':
                sb.append( "&quot;" );
                break;
            case ' ':
                sb.append( keepSpaces ? "&nbsp;" : " " );
                break;
            default:
                if ( c > 127 ) {
                    // Numeric character reference.
                    sb.append( new String( "&#" + (int)c + ";" ) );
                } else
                if ( c >= ' ' || c == '\t' || c == '\n' || c == '\r' ) {
                    // Other control characters are dropped.
                    sb.append( c );
                }
            }
            // selectedIndex is the buffer position just after the last whitespace. It indexes the
            // whole shared buffer, so Element2 resets it to -1 between lines.
            if ( state != null ) {
                // Turn newlines into <br> if enabled, else remember
                // whitespace as a break opportunity.
                if ( state.enabled && c == '\n' ) {
                    sb.append( "<br>" );
                    state.useCount = 0;
                    state.selectedIndex = -1;
                } else
                if ( Character.isWhitespace( c ) )
                    state.selectedIndex = sb.length();

                // Break the line once the limit is reached.
                if ( state.useCount >= state.slotType ) {
                    // Break at the last whitespace if there is one, else at the end.
                    if ( state.selectedIndex != -1
                         && state.selectedIndex < sb.length() ) {
                        // Characters already written after the break point count toward the next
                        // line. This counts output characters, so "&amp;" counts as five. When the
                        // whitespace was the character just written, selectedIndex equals the
                        // length and the hard break below is used.
                        state.useCount = sb.length() - state.selectedIndex;
                        sb.insert( state.selectedIndex, "<br>" );
                    } else {
                        // No spaces; just pump out a HARD linebreak.
                        sb.append( "<br>" );
                        state.useCount = 0;
                    }
                    // Forget the break opportunity.
                    state.selectedIndex = -1;
                } else {
                    if ( Character.isWhitespace( c ) )
                        state.selectedIndex = sb.length();
                    // The counter grows by one per source character, before escaping.
                    ++state.useCount;
                }
            }
        }
        return sb.toString();
    }

	@Override
	public final String toHtml
	()
	{
		// No line breaking here; that needs render with a state.
		return escape( text );
	}

	@Override
	public final String render
	( StringBuffer sb, SlotState s )
	{
		return escapeInto( sb, text, s );
	}

	public String text;

	public TextNode( String text )
	{
		this.text = text;
	}

	/**
	 * Collects consecutive text, space and newline tokens and drops comments between them. Stops
	 * on a tag or at end of input, with the reader left there. Entities arrive already decoded, so
	 * text holds plain characters and toHtml escapes them again.
	 */
	public TextNode( MarkupReader reader ) throws java.io.IOException
	{
		StringBuffer sb = new StringBuffer();
		loop : while ( true ) {
			switch ( reader.tokenType ) {
			case 1: // end of input
			case 3: // tag
				// This is the end of a consecution of TEXT and/or SPACE and/or NEWLINES
				break loop;
			case 2: // text
			case 4: // newline
			case 5: // space
				sb.append( reader.buffer.toString() );
				break;
			default:
				break;
			}
			reader.next();
		}
		text = sb.toString();
	}
}
