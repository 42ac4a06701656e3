/*
 * Parses a tag table's packed byte buffer into ChannelTagData records, and reports the channel's
 * size and advance from the image file's info. Records are read one after another, each a 36-byte
 * header followed by its payload. Parsing stops quietly at the first record that would run past
 * the end of the buffer.
 */
package com.valvonex.bitmapview.client;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class ChannelTagList implements ChannelTagListInterface
{
    private Vector tags = null;
    private ImageFile imageFile;

    private static int unsigned(byte b)
    {
        return ((int) b & 0x00FF);
    }

    public ChannelTagList (TagTable tagTable, ImageFile imageFile) 
        throws UnsupportedEncodingException
    {
        int offset;

        this.imageFile = imageFile;
        if (tagTable != null) {
            offset = 0;
            for (int i = 0; i < tagTable.count; i++) {
                // tags stays null when the table is null or its count is zero, so getTags can
                // return null.
                if (tags == null)
                    tags = new Vector(tagTable.count);
                int length = tagTable.data.length;
                // Stop unless a full 36-byte header is left in the buffer.
                if (offset < 0 || length - offset < 36)
                    break;
                ChannelTagData tagData = new ChannelTagData();
                tagData.tagName = new String(tagTable.data, offset + 4, 32, "utf-8");
                tagData.tagName = tagData.tagName.trim();
                tagData.data = tagTable.data;
                tagData.offset = offset + 36;
                // little-endian record length, which includes the 32-byte name
                tagData.size = unsigned(tagTable.data[offset]) +
                    (unsigned(tagTable.data[offset + 1]) << 8) +
                    (unsigned(tagTable.data[offset + 2]) << 16) +
                    (unsigned(tagTable.data[offset + 3]) << 24);
                // A length field of 40 gives an 8-byte payload; a length field with its top bit
                // set makes the size negative, which ends parsing.
                tagData.size -= 32;
                if (tagData.size < 0 || tagData.size > length - (offset + 36))
                    break;
                tags.add(tagData);
                // The next record starts right after this payload: offset 0 with size 8 gives 44.
                offset += (16 + 20) + tagData.size;
            }
        }
    }

    @Override
    public Vector getTags()
    {
        return tags;
    }

    @Override
    public float getHorizontalSize()
    {
        return (float) imageFile.info.width;
    }

    @Override
    public float getVerticalSize()
    {
        return (float) imageFile.info.height;
    }
    
    @Override
    public float getHorizontalAdvance()
    {
        // This is the reciprocal of scale, so a scale of 2 gives 0.5.
        return (float) (1. / imageFile.info.scale);
    }

    @Override
    public float getVerticalAdvance()
    {
        return (float) imageFile.info.advance;
    }
}
