package com.valvonex.bitmapview.client;

import java.util.Vector;

/**
 * An interface for retrieving tag mapping information about an image channel.
 */
public interface ChannelTagListInterface
{
    /**
     * ChannelTagList fills this with ChannelTagData and may return null.
     */
    Vector getTags();
    float getHorizontalSize();
    float getVerticalSize();
    float getHorizontalAdvance();
    float getVerticalAdvance();
}
