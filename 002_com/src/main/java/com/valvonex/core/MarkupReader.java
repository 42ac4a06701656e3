/*
 * Turns a character stream into markup tokens and reads typed values out of them. next() consumes
 * one token into buffer and sets tokenType, plus tagName, isClosing and isEmptyTag for tags,
 * always keeping the next unread character in lookahead. For a tag token, readAttributes walks the
 * same buffer from where parseTagHeader left bufferPos, so it must run before the next call to
 * next() clears it. readText and the number, point, range and hex readers consume tokens up to a
 * closing tag or end of input, passing nested elements with skipToEndTag and leaving that closing
 * tag current.
 */
package com.valvonex.core;

import java.awt.geom.Point2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;

import javax.swing.text.SimpleAttributeSet;

public final class MarkupReader
{
    /**
     * Moves bufferPos onto the next double quote or NUL character and stops there, and
     * skipAttributeValue then checks which one was reached.
     */
    private void skipToQuote()
    {
        while ( true ) {
            switch ( buffer.charAt( bufferPos ) ) {
            case '"':
            case 0:
                return;
            default:
                ++bufferPos;
            }
        }
    }

    /**
     * Advances bufferPos over one attribute word, stopping on whitespace, NUL or '>', which ends
     * every tag buffer. A double-quoted run is passed whole, so spaces inside it stay in the word.
     * A '/' counts only as the first character, so a lone "/" becomes a word of its own, and a
     * later '/' ends the word.
     */
    private void skipAttributeValue()
    {
        boolean first = true;
        while ( true ) {
            switch ( buffer.charAt( bufferPos ) ) {
            case ' ':
            case '\t':
            case '\r':
            case '\n':
            case 0:
            case '>':
                return;
            case '"':
                bufferPos++;
                skipToQuote();
                if ( buffer.charAt( bufferPos ) == 0 )
                    return;
                // step over the closing quote
                bufferPos++;
                break;
            case '\'':
                {
                    // a quoted value only right after '=', and only if it is closed
                    int close = buffer.indexOf( "'", bufferPos + 1 );
                    // Example: in `v='x y'>` at the first quote, the character before it is '='
                    // and close finds the second quote, so bufferPos lands after it. A quote with
                    // no partner is stepped over like any other character.
                    bufferPos = buffer.charAt( bufferPos - 1 ) == '=' && close > 0 ? close + 1 : bufferPos + 1;
                }
                break;
            case '/':
                if ( first )
                    bufferPos++;
                else
                    return;
                break;
            default:
                ++bufferPos;
            }
            first = false;
        }
    }

    /**
     * Returns null once bufferPos is past the buffer. Otherwise it skips whitespace and returns
     * the text up to where skipAttributeValue stops. That text is empty when '>' comes next, which
     * readAttribute treats as the end of the attributes.
     */
    private StringBuffer readWord()
    {
        if ( bufferPos >= buffer.length() )
            return null;
        // skip leading whitespaces
        while ( true ) {
            switch ( buffer.charAt( bufferPos ) ) {
            case ' ':
            case '\t':
            case '\r':
            case '\n':
                ++bufferPos;
                break;
            default:
                // end skip-loop
                {
                    int startPos = bufferPos;
                    // Attributes may have embedded whitespace inside quoted values.
                    skipAttributeValue();
                    int endPos = bufferPos;
                    return new StringBuffer( buffer.substring( startPos, endPos ) );
                }
            }
        }
    }

    //--------------------------------------------------------------------------
    // Unescape &#nnnn; etc.
    //--------------------------------------------------------------------------

    public static String unescape( final String s )
    {
        // Decodes &name; entities in a finished string, so "a&lt;b" becomes "a<b". Digits after
        // "#x" are read in base 16 and after "#" in base 10, then cast to char, which keeps only
        // the low 16 bits.
        StringBuffer buffer = new StringBuffer( s );
        StringBuffer result = new StringBuffer();
        int pos = 0;
        while ( pos < buffer.length() ) {
            char c = buffer.charAt( pos++ );
            if ( c == '&' && pos < buffer.length() ) {
                int endPos = pos;
                while ( endPos < buffer.length() && buffer.charAt( endPos ) != ';' )
                    endPos++;
                // pos still points just after the '&', so the rest of the string is then copied
                // char by char.
                if ( endPos == buffer.length() ) {
                    // No terminating semicolon, keep the ampersand as it is.
                    result.append( '&' );
                    continue;
                }
                String escapeCode = buffer.substring( pos, endPos );
                // skip the semicolon
                pos = endPos + 1;
                // Decipher the escape code.
                if ( escapeCode.charAt( 0 ) == '#' ) {
                    if ( escapeCode.charAt( 1 ) == 'x' )
                        // hexadecimal
                        result.append( (char)Integer.parseInt( escapeCode.substring( 2 ), 16 ) );
                    else
                        // decimal
                        result.append( (char)Integer.parseInt( escapeCode.substring( 1 ) ) );
                } else if ( escapeCode.equals( "amp" ) ) {
                    result.append( '&' );
                } else if ( escapeCode.equals( "quot" ) ) {
                    result.append( '"' );
                } else if ( escapeCode.equals( "apos" ) ) {
                    result.append( '\'' );
                } else if ( escapeCode.equals( "lt" ) ) {
                    result.append( '<' );
                } else if ( escapeCode.equals( "gt" ) ) {
                    result.append( '>' );
                } else
                    // Unknown entity.
                    result.append( '?' );
            } else
                // normal char
                result.append( c );
        }
        return result.toString();
    }

    /**
     * Splits the next word of the tag at its first '='. A value that starts with either quote
     * loses the character after '=' and the last character of the word, and only the value goes
     * through unescape. Example: `href="a&amp;b"` gives href and a&b, while `checked` gives an
     * empty value.
     */
    private HtmlAttribute readAttribute()
    {
        StringBuffer buffer;
        if ( (buffer = readWord()) == null )
            return null;
        int len;
        if ( (len = buffer.length()) == 0 )
            return null;
        // Extract possible equals sign and unquote value.
        for ( int i = 0; i < len; ++i )
            if ( (buffer.charAt( i ) == '=') ) {
                String name = buffer.substring( 0, i ).toString();
                String value;
                if ( buffer.charAt( i + 1 ) == '"' || buffer.charAt( i + 1 ) == '\'' )
                    value = buffer.substring( i + 2, len - 1 ).toString();
                else
                    value = buffer.substring( i + 1, len ).toString();
                return new HtmlAttribute( this, name, unescape( value ) );
            }
        return new HtmlAttribute( this, buffer.toString(), "" );
    }

    /**
     * Collects the attributes of the current tag until readAttribute returns null. A later
     * duplicate name replaces the earlier value in the SimpleAttributeSet. A standalone "/" word,
     * as in `<br />`, marks the tag empty and is not stored.
     */
    public final SimpleAttributeSet readAttributes()
    {
        SimpleAttributeSet result = new SimpleAttributeSet();
        HtmlAttribute attribute;
        while ( (attribute = readAttribute()) != null ) {
            // Poor-man's handling of self-closing tags.
            if ( attribute.name.equals( "/" ) ) {
                isEmptyTag = true;
                break;
            }
            result.addAttribute( attribute.name, attribute.value );
        }
        return result;
    }

    /**
     * Moves through tokens until it reaches a closing tag named tagToMatch or end of input, and
     * leaves that closer as the current token. With null, the current start tag supplies the name
     * and is stepped over first. Each nested start tag recurses, so its own closer cannot end the
     * outer call. Example: at `<a><a></a>x</a>` the inner call ends on the first `</a>` and the
     * outer call on the second.
     */
    public final void skipToEndTag( String tagToMatch ) throws IOException
    {
        if ( isEmptyTag )
            // No use skipping on empty tags, they are by definition already self closed.
            return;
        if ( tagToMatch == null ) {
            // Setup variables so that the next while-loop will skip to
            // the end of the current tag.
            tagToMatch = this.tagName;
            next();
        }
        // Skip until we get to the matching end tag.
        while ( true ) {
            switch ( this.tokenType ) {
            case 1: // TOKEN_END
                return;
            case 3: // TOKEN_TAG
                if ( this.isClosing ) {
                    if ( this.tagName.equals( tagToMatch ) )
                        return;
                } else
                    // Recurse into nested elements, skipping them up to
                    // their closing tags.
                    skipToEndTag( null );
            }
            next();
        }
    }

    /**
     * Joins text, space and newline tokens until a closing tag or end of input, skipping nested
     * elements along with their content. Example: `1<b>2</b>3</v>` returns "13" and leaves `</v>`
     * current.
     */
    public final String readText() throws IOException
    {
        StringBuffer result = new StringBuffer();
        while ( true ) {
            switch ( tokenType ) {
            case 2: // TOKEN_TEXT
            case 4: // TOKEN_NEWLINE
            case 5: // TOKEN_SPACE
                result.append( this.buffer.toString() );
                break;
            case 3: // TOKEN_TAG
                if ( isClosing ) {
                    return result.toString();
                }
                // Skip nested elements up to their closing tags.
                skipToEndTag( null );
                break;
            case 1: // TOKEN_END
                return result.toString();
            }
            next();
        }
    }

    public final int readInt() throws IOException
    {
        // Integer.parseInt takes no surrounding whitespace, so the element text must be only the
        // number.
        return Integer.parseInt( readText() );
    }

    public final long readLong() throws IOException
    {
        return Long.parseLong( readText() );
    }

    public final double readDouble() throws IOException
    {
        String text = readText();
        try {
            // Double.parseDouble ignores surrounding whitespace. If it fails, the retry turns
            // "2,5" into 2.5, and a second failure propagates.
            return Double.parseDouble( text );
        } catch ( NumberFormatException nfe ) {
            // Accept a comma as decimal separator.
            return Double.parseDouble( text.replace( ',', '.' ) );
        }
    }

    /**
     * Reads the children of an element whose start tag the caller has already passed, stopping at
     * the parent's closing tag or end of input. Example: `<x>1</x><y>2,5</y></p>` gives (1, 2.5)
     * and leaves `</p>` current. Children other than x and y are skipped.
     */
    public final Point2D.Double readPoint() throws IOException
    {
        Point2D.Double point = new Point2D.Double( 0, 0 );
        // Missing <x> or <y> elements leave the coordinate at zero.
        String name;
        while ( true ) {
            switch ( tokenType ) {
            case 1: // TOKEN_END
                return point;
            case 3: // TOKEN_TAG
                if ( isClosing )
                    return point;
                // Saved because the calls below parse further tags and replace tagName.
                name = this.tagName;
                next();
                if ( name.equals( "x" ) )
                    point.x = readDouble();
                else
                if ( name.equals( "y" ) )
                    point.y = readDouble();
                // Load till closing tag (</x>), skipping all tags and subtags.
                skipToEndTag( name );
                break;
            }
            // After readDouble the matching closer is current, so skipToEndTag returns at once.
            // This next() moves past the closer and over any text between children.
            next();
        }
    }

    /**
     * Reads a range from its <min> and <max> point elements.
     *
     */
    public final DoubleRect readRange() throws IOException
    {
        // Follows the same loop as readPoint, but the min and max children are read into the
        // range's fields. readPoint stops on `</min>` or `</max>`, so skipToEndTag returns at
        // once.
        DoubleRect range = new DoubleRect();
        String name;
        while ( true ) {
            switch ( tokenType ) {
            case 1: // TOKEN_END
                return range;
            case 3: // TOKEN_TAG
                if ( isClosing )
                    return range;
                name = this.tagName;
                next();
                if ( name.equals( "min" ) )
                    range.min = readPoint();
                else
                    if ( name.equals( "max" ) )
                        range.max = readPoint();
                // Load till closing tag (</min> etc.), skipping all tags and subtags.
                skipToEndTag( name );
                break;
            }
            next();
        }
    }

    private static boolean isWhitespace( int c )
    {
        return c == 0 || c == '\t' || c == '\n' || c == 0x0c || c == '\r' || c == ' ';
    }

    private static int hexDigitValue( int c )
    {
        if ( c >= '0' && c <= '9' )
            return c - '0';
        else
            if ( c >= 'A' && c <= 'F' )
                return c - 'A' + 10;
            else
                if ( c >= 'a' && c <= 'f' )
                    return c - 'a' + 10;
        return -1;
    }

    /**
     * Pairs hex digits from the element text into bytes, high digit first, ignoring whitespace and
     * stopping at '>'. An odd last digit gets a zero low nibble, so "4 1f>" gives 0x41 and 0xF0.
     * Any other character raises IOException, including a non-ASCII one, which the encoding
     * replaces.
     */
    public final byte[] readHexBytes() throws IOException
    {
        byte[] data = readText().getBytes( "US-ASCII" );
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int high = 0;
        boolean first = true;
        int b;
        for ( int i = 0; i < data.length; i++ ) {
            if ( (b = data[ i ] & 0xff) == '>' )
                break;
            if ( !isWhitespace( b ) ) {
                int value;
                if ( (value = hexDigitValue( b )) < 0 )
                    throw new IOException( "Illegal character in readAsciiHexData." );
                if ( first )
                    high = value;
                else
                    buffer.write( (byte)((high << 4) + value) );
                first = !first;
            }
        }
        if ( !first )
            buffer.write( (byte)(high << 4) );
        return buffer.toByteArray();
    }

    //--------------------------------------------------------------------------
    // tokenization
    //--------------------------------------------------------------------------

    static private int TOKEN_END = 1;
    /**
     * These fields are not final, so the switch labels in this class, Element2, TextNode and Node2
     * use the bare numbers 1 to 6. Any change here must be mirrored there.
     */
    static private int TOKEN_TEXT = 2;
    static private int TOKEN_TAG = 3;
    static private int TOKEN_NEWLINE = 4;
    static private int TOKEN_SPACE = 5;
    static private int TOKEN_COMMENT = 6;

    static private int TAG_DECLARATION = 1;
    static private int TAG_ELEMENT = 2;
    static private int TAG_INVALID = 3;

    static private String COMMENT_START = "<!--";
    static private String COMMENT_END = "-->";

    /**
     * Parses the whole tag held in buffer, from '<' to '>'. Example: `<br/>` has '/' second-last,
     * so isEmptyTag is set, and readWord stops before that '/', giving "br". The name is
     * lowercased and bufferPos is left after it for readAttributes. A declaration, or a buffer
     * shorter than three characters, returns early and keeps the previous tagName.
     */
    private void parseTagHeader()
    {
        isClosing = false;
        isEmptyTag = false;
        if ( buffer.length() < 3 ) {
            // Too short to hold a tag name.
            tagType = TAG_INVALID;
            return;
        }
        bufferPos = 1;
        switch ( buffer.charAt( bufferPos ) ) {
        case ('/'):
            isClosing = true;
            bufferPos = 2;
            break;
        case ('?'):
            tagType = TAG_DECLARATION;
            return;
        }
        if ( buffer.charAt( buffer.length() - 2 ) == '/' ) {
            isEmptyTag = true;
        }
        tagName = readWord().toString().toLowerCase();
        tagType = TAG_ELEMENT;
    }

    // Note: Scans for first char after '&' !
    private char readEntity() throws IOException
    {
        // Reads letters, digits and '#' after the '&' straight from reader. A ';' ends the name
        // and is consumed. Any other character ends it and stays in lookahead for next().
        StringBuffer entity = new StringBuffer();
        boolean terminated = false;
        while ( true ) {
            // skip the '&' an continue scanning
            lookahead = reader.read();
            if ( lookahead == -1 )
                break;
            if ( lookahead == ';' ) {
                terminated = true;
                lookahead = reader.read();
                break;
            }
            if ( Character.isLetterOrDigit( (char)lookahead ) || lookahead == '#' )
                entity.append( (char)lookahead );
            else
                break;
        }
        // Standard entities and numeric escapes.
        String temp = entity.toString().toLowerCase();
        // Names are compared in lower case, so `&AMP;` and `&#X41;` decode. A known name is
        // accepted even without its semicolon.
        if ( temp.equals( "amp" ) )
            return '&';
        else
        if ( temp.equals( "gt" ) )
            return '>';
        else
        if ( temp.equals( "lt" ) )
            return '<';
        else
        if ( temp.equals( "quot" ) )
            return '"';
        else
        if ( temp.equals( "apos" ) )
            return '\'';
        else
        if ( temp.length() > 1 && temp.charAt( 0 ) == '#' ) {
            // Numeric escape.
            if ( temp.charAt( 1 ) == 'x' )
                // Hexadecimal
                return (char)Integer.parseInt( temp.substring( 2 ), 16 );
            else
                // Decimal
                return (char)Integer.parseInt( temp.substring( 1 ) );
        }
        // A lone ampersand keeps its text; an unknown entity becomes '?', as in unescape.
        String raw = terminated ? "?" : "&" + entity;
        // All but the last character go straight into buffer, and the caller appends the returned
        // one. Example: "&foo " appends "&fo" and returns 'o', "& " returns just '&', and "&foo;"
        // returns '?'.
        buffer.append( raw, 0, raw.length() - 1 );
        return raw.charAt( raw.length() - 1 );
    }

    private Reader reader;
    /**
     * Every branch of next() reads past what it consumes, so this holds the first character of the
     * following token, or -1 at end of input.
     */
    private int lookahead;
    public int tokenType = 0;
    public int tagType;
    public boolean isClosing;
    public boolean isEmptyTag;
    public StringBuffer buffer = new StringBuffer( 64 );
    /**
     * Only parseTagHeader sets this, so comment and declaration tokens keep the previous tag's
     * name.
     */
    public String tagName;
    // Entities in text are decoded when this is greater than 1.
    private int decodeEntities = 2;
    private int bufferPos;

    /**
     * Parse next token from the reader.
     *
     */
    public final boolean next() throws IOException
    {
        // Clear the token buffer.
        buffer.delete( 0, buffer.length() );
        // The first character selects the token kind. At end of input this sets TOKEN_END and
        // returns false, and it does so again on every later call.
        switch ( lookahead ) {
        case ( -1 ):
            tokenType = TOKEN_END;
            return false;
        case ( '\n' ):
        case ( '\r' ):
            tokenType = TOKEN_NEWLINE;
            buffer.append( (char)lookahead );
            lookahead = reader.read();
            // Keep \r\n together as a single newline token.
            if ( buffer.charAt( 0 ) == '\r' && lookahead == '\n' ) {
                buffer.append( (char)lookahead );
                lookahead = reader.read();
            }
            break;
        case ( ' ' ):
            tokenType = TOKEN_SPACE;
            doSpace : do {
                buffer.append( (char)lookahead );
                lookahead = reader.read();
            } while ( lookahead == ' ' );
            break;
        case ( '<' ):
            tokenType = TOKEN_TAG;
            buffer.append( (char)lookahead );
            // Toggled by each double quote outside a comment, so the '>' in `<a title="x>y">` does
            // not end the tag.
            boolean insideAttributeValue = false;
            doTagHeader : do {
                lookahead = reader.read();
                if ( lookahead == -1 )
                    break;
                buffer.append( (char)lookahead );
                if ( buffer.length() == 4
                     && buffer.indexOf( COMMENT_START ) == 0 ) {
                    // Jump into comment loop.
                    tokenType = TOKEN_COMMENT;
                    continue;
                }
                if ( lookahead == '"' && tokenType != TOKEN_COMMENT ) {
                    insideAttributeValue = !insideAttributeValue;
                }
                if ( lookahead == '>' ) {
                    // Inside a comment a '>' only ends it as part of '-->'.
                    if ( tokenType == TOKEN_COMMENT ) {
                        // Within a comment, a '>' ends the token only as the end of "-->", so
                        // `<!-- a > b -->` is one token. A finished comment sets isClosing, and
                        // parseTagHeader is not run for it.
                        if ( buffer.length() > 3
                             && buffer.lastIndexOf( COMMENT_END ) == buffer.length() - 3 ) {
                            // received -> of comment end.
                            this.isClosing = true;
                        } else
                            continue;
                    } else
                        // Does this > occur inside a quoted attribute value?
                        if ( insideAttributeValue ) {
                            continue;
                        }
                    break;
                }
            } while ( true );

            // Jump over closing > sign.
            lookahead = reader.read();
            if ( tokenType != TOKEN_COMMENT )
                parseTagHeader();
            break;
        default:
            // A text token runs until lookahead is end of input, '<' or ' ', so tabs and newlines
            // after its first character stay inside it. Example: "ab\ncd e" gives the text
            // "ab\ncd", then a space, then "e".
            tokenType = TOKEN_TEXT;
            doWordLoop : while ( true ) {
                char c = (char)lookahead;
                if ( c == '&' && decodeEntities > 1 )
                    // Decode a character entity.
                    c = readEntity();
                else
                    // Advance to next char.
                    lookahead = reader.read();
                buffer.append( c );
                // The test reads lookahead, not c, so a decoded "&lt;" adds '<' to the text
                // without ending the token.
                if ( lookahead != -1 && lookahead != '<' && lookahead != ' ' )
                    continue;
                // This is the end of this text element.
                break;
            }
        }
        return true;
    }

    /**
     * No token exists until the first next(), which dispatches on the character read here. Until
     * then tokenType stays 0, which matches no case.
     */
    public MarkupReader( Reader reader ) throws IOException
    {
        this.reader = reader;
        // Read first char.
        lookahead = reader.read();
    }
}
