package com.valvonex.core;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.StringReader;

import javax.swing.text.SimpleAttributeSet;

import org.junit.Test;

/** Standalone start arguments are unescaped with MarkupReader.unescape before use. */
public class MarkupReaderTest
{
    @Test
    public void unescapesNamedAndNumericEntities()
    {
        assertEquals( "C:\\a&b <1> \"x\" 'y' AB",
                      MarkupReader.unescape( "C:\\a&amp;b &lt;1&gt; &quot;x&quot; &apos;y&apos; &#65;&#x42;" ) );
    }

    @Test
    public void keepsAmpersandWithoutSemicolonAndMarksUnknownEntities()
    {
        assertEquals( "a&b", MarkupReader.unescape( "a&b" ) );
        assertEquals( "x?y", MarkupReader.unescape( "x&nbsp;y" ) );
    }

    @Test
    public void keepsLoneAmpersandAndMarksUnknownEntitiesInText() throws IOException
    {
        MarkupReader reader = new MarkupReader( new StringReader( "<p>AT&T a&nbsp;b</p>" ) );
        reader.next();
        reader.next();
        assertEquals( "AT&T a?b", reader.readText() );
    }

    @Test
    public void readsSingleQuotedValuesWithSpacesAndApostrophesInPlainValues() throws IOException
    {
        MarkupReader reader = new MarkupReader( new StringReader( "<e t='x y' u=it's v=\"1\">" ) );
        reader.next();
        SimpleAttributeSet attributes = reader.readAttributes();
        assertEquals( "x y", attributes.getAttribute( "t" ) );
        assertEquals( "it's", attributes.getAttribute( "u" ) );
        assertEquals( "1", attributes.getAttribute( "v" ) );
        assertEquals( 3, attributes.getAttributeCount() );
    }
}
