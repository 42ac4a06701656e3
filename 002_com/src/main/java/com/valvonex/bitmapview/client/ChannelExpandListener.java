/*
 * Opens or closes a channel group when its expand toggle fires. The toggle's selected state is
 * passed to the group node, then the owner rebuilds its channel rows for the model's current view
 * and reapplies the selection mask. Errors go to an error dialog.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * Expands and collapses a channel group.
 */
final class ChannelExpandListener implements ActionListener
{
    private BitmapViewPanel owner;

    ChannelExpandListener(BitmapViewPanel t) {
        owner = t;
    }

    public final void actionPerformed(ActionEvent e)
    {
        try 
        {
            if ((e.getModifiers() & 0x100) != 0)
        {
            return;
        }

        if (owner.channelBoxes == null)
        {
            return;
        }

        if (!(e.getSource() instanceof ExpandToggleBox))
        {
            return;
        }

        ExpandToggleBox toggle = (ExpandToggleBox)e.getSource();
        ColorChannel Group = toggle.node;

        Group.onSelectionChanged(toggle.isSelected());

        // Rows are rebuilt first so that the mask is then applied to the new set of rows.
        owner.rebuildRows(owner.model.getViewId());
        owner.applySelectionMask();
        }
        catch (Throwable thr) 
        {
            UiUtils.showError(owner, Messages.getMessage("ChanExpandError"), thr);        
        }
    }
}
