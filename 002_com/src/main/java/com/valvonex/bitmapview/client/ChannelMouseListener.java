/*
 * Turns mouse releases on the channel header or on a channel checkbox into channel selection calls
 * on the owner. On the header, a popup trigger or meta click opens the channel menu instead. While
 * a tool mode is active, a checkbox click hands off to channel editing.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Handles mouse clicks on the color channel controls.
 */
final class ChannelMouseListener extends MouseAdapter
{
    private boolean pressedMeta = false;
    private AnnotationSource prefs;
    private BitmapViewPanel owner;

    ChannelMouseListener(BitmapViewPanel t, AnnotationSource d)
    {
        super();
        owner = t;
        prefs = d;
    }

    public final void mousePressed(MouseEvent e) {
        pressedMeta = e.isMetaDown();
    }

    public final void mouseReleased(MouseEvent e)
    {
        // The meta state seen at press is kept and OR'd with the one at release, so a meta click
        // counts if either event reports it.
        pressedMeta |= e.isMetaDown();

        boolean extended = e.isPopupTrigger() || pressedMeta;

        if (e.getSource() == owner.channelHeader)
        {
            if (extended)
            {
                owner.showChannelMenu(e);
                return;
            }

            owner.selectChannels(owner.getChannels(true, false,false, false), owner.mode == 0 ? 1 : 0, null, false, false);
            return;
        }

        if (ToolModes.isActive(owner.mode))
        {
            prefs.editChannels();
            return;
        }

        boolean exclusive = e.isShiftDown();

        ColorChannel chan = ((DraggableColorCheckBox)e.getSource()).model;

        owner.selectChannels(owner.getChannels(true, !extended,false, false), owner.mode == 0 ? 1 : 0, chan, extended, exclusive);
    }
}
