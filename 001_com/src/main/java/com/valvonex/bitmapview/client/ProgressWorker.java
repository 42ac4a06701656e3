/*
 * A popup choice menu that turns a picked entry into a selection on the owning panel's view model.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.ChoicePopupMenu;

import java.awt.Component;

final class ProgressWorker extends ChoicePopupMenu
{

    ProgressWorker(ClientPanel owner, Object values[], Component atParent, int x, int y)
        throws Exception
    {
        super(values, atParent, x, y);
        this.owner = owner;
    }

    @Override
    public final void onItemSelected(int itemIndex)
    {
        // Negative indices are ignored and select nothing.
        if(itemIndex >= 0)
        {
            // item indices are passed on one-based
            owner.view.model.selection.select(itemIndex + 1);
        }
    }

    final ClientPanel owner;
}
