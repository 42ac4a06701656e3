/*
 * Holds five integer page margins, where -1 means unset, with copying, value equality and an
 * XML-like round trip. toXml writes one child element per margin (lm, cm, hm, im, dm), and
 * readFrom parses those same names from a MarkupReader until the enclosing element ends.
 * isSameRange compares only the inner and data margins and treats null as all unset.
 */
package com.valvonex.bitmapview.client;

import java.io.IOException;

import com.valvonex.core.MarkupReader;

public final class PageMargins {

    /**
     * Every margin starts at -1. isSameRange treats -1 inner and data margins the same as a null
     * object.
     */
    public PageMargins()
    {
        leftMargin = -1;
        centerMargin = -1;
        headerMargin = -1;
        innerMargin = -1;
        dataMargin = -1;
    }

    /**
     * Fields not found in the markup stay at Java's default of 0, not -1, unlike in the
     * no-argument constructor.
     */
    public PageMargins(MarkupReader markupreader)
        throws IOException
    {
        readFrom(markupreader);
    }

    /**
     * All five fields are ints, so the copy shares no state with the original.
     */
    public PageMargins copy()
    {
        PageMargins pagemargins;
        (pagemargins = new PageMargins()).leftMargin = leftMargin;
        pagemargins.centerMargin = centerMargin;
        pagemargins.headerMargin = headerMargin;
        pagemargins.innerMargin = innerMargin;
        pagemargins.dataMargin = dataMargin;

        return pagemargins;
    }

    /**
     * Compares all five margins, matching the fields that hashCode mixes, so equal objects hash
     * alike.
     */
    public boolean equals(Object obj)
    {
        if(obj == null)
            return false;
        if(!(obj instanceof PageMargins))
            return false;
        PageMargins pagemargins;
        if(leftMargin != (pagemargins = (PageMargins)obj).leftMargin)
            return false;
        if(centerMargin != pagemargins.centerMargin)
            return false;
        if(headerMargin != pagemargins.headerMargin)
            return false;
        if(innerMargin != pagemargins.innerMargin)
            return false;
        return dataMargin == pagemargins.dataMargin;
    }

    public int hashCode()
    {
        // With all margins at -1 the steps give 110, 4069, 150552, 5570423 and finally 206105650.
        // Large margins wrap silently under int arithmetic.
        return ((((111 + leftMargin) * 37 + centerMargin) * 37 + headerMargin) * 37 + innerMargin) * 37 + dataMargin;
    }

    /**
     * Null, or inner and data both -1, counts as "no range", and two such values match. Otherwise
     * both objects must be non-null with equal inner and data margins, so left, center and header
     * margins never matter. For example, null against inner 5 and data -1 gives false.
     */
    public static boolean isSameRange(PageMargins pagemargins, PageMargins pagemargins1)
    {
        if(pagemargins == null || pagemargins.innerMargin == -1 && pagemargins.dataMargin == -1)
            if(pagemargins1 == null || pagemargins1.innerMargin == -1 && pagemargins1.dataMargin == -1)
                return true;
        if(pagemargins == null || pagemargins1 == null)
            return false;
        return pagemargins.innerMargin == pagemargins1.innerMargin && pagemargins.dataMargin == pagemargins1.dataMargin;
    }

    /**
     * Emits only the five child elements, with no wrapper, for example "<lm>-1</lm><cm>-1</cm>..."
     * for a fresh object.
     */
    public String toXml()
    {
        StringBuilder stringbuilder;
        (stringbuilder = new StringBuilder()).append("<lm>").append(leftMargin).append("</lm>");
        stringbuilder.append("<cm>").append(centerMargin).append("</cm>");
        stringbuilder.append("<hm>").append(headerMargin).append("</hm>");
        stringbuilder.append("<im>").append(innerMargin).append("</im>");
        stringbuilder.append("<dm>").append(dataMargin).append("</dm>");

        return stringbuilder.toString();
    }

    public int getInnerMargin()
    {
        return innerMargin;
    }

    public int getDataMargin()
    {
        return dataMargin;
    }

    public int getLeftMargin()
    {
        return leftMargin;
    }

    public int getCenterMargin()
    {
        return centerMargin;
    }

    public int getHeaderMargin()
    {
        return headerMargin;
    }

    public void setInnerMargin(int i)
    {
        innerMargin = i;
    }

    public void setDataMargin(int i)
    {
        dataMargin = i;
    }

    public void setLeftMargin(int i)
    {
        leftMargin = i;
    }

    public void setCenterMargin(int i)
    {
        centerMargin = i;
    }

    public void setHeaderMargin(int i)
    {
        headerMargin = i;
    }

    /**
     * Token type 1, or a closing token of type 3, ends the read. A non-closing type 3 token names
     * a child element. All other token types are skipped.
     */
    private void readFrom(MarkupReader markupreader)
        throws IOException
    {
        do
        {
            switch(markupreader.tokenType)
            {
            default:
                break;

            case 3: // '\003'
                if(markupreader.isClosing)
                    return;
                String s = markupreader.tagName;
                // Moves off the tag token before reading its text. Text that is not a number
                // throws NumberFormatException, which is not wrapped in IOException.
                markupreader.next();
                if(s.equals("lm"))
                    leftMargin = Integer.parseInt(markupreader.readText());
                else
                if(s.equals("cm"))
                    centerMargin = Integer.parseInt(markupreader.readText());
                else
                if(s.equals("hm"))
                    headerMargin = Integer.parseInt(markupreader.readText());
                else
                if(s.equals("im"))
                    innerMargin = Integer.parseInt(markupreader.readText());
                else
                if(s.equals("dm"))
                    dataMargin = Integer.parseInt(markupreader.readText());
                // Runs for known and unknown names alike, so an unrecognized child is skipped
                // whole and the loop resumes after it.
                markupreader.skipToEndTag(s);
                break;

            case 1: // '\001'
                return;
            }
            // Advances after every handled token; only the return statements leave the loop.
            markupreader.next();
        } while(true);
    }

    private int leftMargin;
    private int centerMargin;
    private int headerMargin;
    private int innerMargin;
    private int dataMargin;
}
