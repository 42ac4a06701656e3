/*
 * One parsed tag: its name and its payload's span within a shared buffer.
 */
package com.valvonex.bitmapview.client;

public class ChannelTagData 
{
    public int offset, size;
    public byte[] data;
    public String tagName;
}
