/*
 * Relays viewer state callbacks to the owner panel. Enabling or disabling refreshes channels,
 * index and scale changes set the channel kind and single mode, and size and activity changes
 * refresh buttons and info. Reset rebuilds the rows, a view transform updates the view type only
 * when its mode changed, and a mask is applied as the selection.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.io.IOException;
import java.net.URISyntaxException;

import com.valvonex.core.MessageException;

/**
 * The listener function for viewer state changes that have an
 * effect on BitmapViewPanel.
 */
final class ViewStateListener extends ViewAdjuster
{
    private AnnotationSource prefs;
    private BitmapViewPanel owner;

    ViewStateListener(BitmapViewPanel t, AnnotationSource d)
    {
        owner = t;
        prefs = d;
    }

    @Override
    public final void apply(boolean enable)
        throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        owner.refreshChannels(enable);

        // On disable, the panel's values and measures are cleared, exclusive selection is turned
        // off and the view type is taken from the current view transform before the view state is
        // updated.
        if (!enable)
        {
            owner.setValues(null, Color.white);

            owner.setMeasures(null);

            if ((owner.channels != null) && (owner.channels.size() > 1)) {
                // mode is forced to 0 only for the selectChannels call and restored afterwards, so
                // the panel keeps its mode.
                int old = owner.mode;
                owner.mode = 0;
                owner.selectChannels(owner.getChannels(false, false,true, false), -1, null, false, false);
                owner.mode = old;
            }

            owner.exclusiveSelection = false;
            owner.viewType = prefs.getViewTransform().mode;

            owner.updateViewState();
        }
    }

    @Override
    public final void setIndex(int value) {
        owner.setChannelKind(value);
        owner.updateButtonStates();
    }

    @Override
    public final void setScale(int value)
        throws MessageException, IOException, InterruptedException, URISyntaxException {
        owner.setSingleMode(value);
    }

    @Override
    public final void setSize(int width) {
        owner.updateButtonStatesAll();
    }

    @Override
    public final void setActive(boolean active) {
        owner.refreshInfo();
    }

    @Override
    public final void reset() {
        owner.rebuildRows(owner.model.getViewId());
    }

    @Override
    public final void apply(ViewTransform item)
        throws MessageException, IOException, InterruptedException, URISyntaxException {
        if (owner.viewType != item.mode)
        {
            owner.viewType = item.mode;
            owner.updateViewState();
        }
    }

    @Override
    public final void apply(long mask)
    {
        owner.applySelection(mask);
    }
}
