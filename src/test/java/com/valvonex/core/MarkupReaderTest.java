package com.valvonex.core;

import static org.junit.Assert.assertEquals;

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
}
