/*
 * Reacts to a click on one of the owner's channel checkboxes by recomputing the channel selection
 * bitmask. It starts from owner.selectionMask(false), adds or removes the clicked channel's mask
 * bits, and copies the result to every checkbox. If no bits remain, it moves on to the next
 * enabled channel so the selection never ends up empty. The final mask is pushed to the owner
 * after its boxes and labels are refreshed, and any exception is shown in an error dialog.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * Turn on RGB channels by toggling Red, Green and/or Blue checkboxes.
 * Called by the checkboxes.
 */
final class ChannelCheckListener implements ActionListener
{
    private BitmapViewPanel owner;

    ChannelCheckListener(BitmapViewPanel t) {
        owner = t;
    }

    public final void actionPerformed(ActionEvent e)
    {
        try 
        {
            // Events with bit 0x100 set in their modifiers are ignored.
            if ((e.getModifiers() & 0x100) != 0)
        {
            return;
        }

        if (owner.channelBoxes == null)
        {
            return;
        }

        int selMaskIndex = -1;
        long currentMode = owner.selectionMask(false);

        for (int i = 0; i < owner.channelBoxes.length; i++)
        {
            if (owner.channelBoxes[i] == e.getSource())
            {
                selMaskIndex = i;

                // A box whose selected bits equal its whole mask is fully on, so the click removes
                // that channel; otherwise it adds it. Example with mode 0b011 and channel mask
                // 0b100: adding gives 0b111, or just 0b100 when exclusiveSelection is set, while
                // removing from 0b111 gives 0b011.
                boolean off = owner.channelBoxes[i].selectedBits == owner.channelBoxes[i].mask;

                if (!off)
                {
                    if (owner.exclusiveSelection)
                    {
                        currentMode = ((ColorChannel)owner.channels.get(i)).mask;
                    }
                    else
                    {
                        currentMode |= ((ColorChannel)owner.channels.get(i)).mask;
                    }
                }
                else
                {
                    currentMode &= ~((ColorChannel)owner.channels.get(i)).mask;
                }

                break;
            }
        }

        for (int i = 0; i < owner.channelBoxes.length; i++)
        {
            owner.channelBoxes[i].setBits(currentMode);
        }

        Vector v = owner.getChannels(false, false,false, false);
        // The clicked channel's position in the list from getChannels is where the search for a
        // replacement starts; when that channel is not in the list the index is -1 and an empty
        // mask is kept.
        int maskIndex = v.indexOf(owner.channels.get(selMaskIndex));

        // Never leave all channels off: switch to the next enabled one
        if ((currentMode == 0L) && (maskIndex >= 0))
        {
            while (currentMode == 0L)
            {
                // Steps forward through v with wraparound, from the last entry back to index 0.
                // Each channel is mapped through getSavedIndex to its checkbox, and the first one
                // whose box is enabled supplies the new mask.
                maskIndex = (maskIndex + 1) % v.size();
                int chanIndex = ((ColorChannel)v.get(maskIndex)).getSavedIndex();
                boolean chanEnabled = owner.channelBoxes[chanIndex].isEnabled();

                if (chanEnabled)
                {
                    currentMode = ((ColorChannel)v.get(maskIndex)).mask;
                    break;
                }
            }

            for (int i = 0; i < owner.channelBoxes.length; i++)
            {
                owner.channelBoxes[i].setBits(currentMode);
            }
        }

        owner.updateAllBox();
        owner.updateLabels(false);
        owner.pushSelection(currentMode);
        }
        catch (Throwable thr) 
        {
            UiUtils.showError(owner, Messages.getMessage("ChanCheckError"), thr);        
        }
    }
}
