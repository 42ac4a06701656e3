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
        owner.updateFileOptions(enable);

        if (!enable)
        {
            owner.setOverlay(null, Color.white);

            owner.setSelection(null);

            if ((owner.channels != null) && (owner.channels.size() > 1)) {
                int old = owner.mode;
                owner.mode = 0;
                owner.selectChannels(owner.getChannels(false, false,true, false), -1, null, false, false);
                owner.mode = old;
            }

            owner.exclusiveSelection = false;
            owner.viewType = prefs.getViewTransform().viewType;

            owner.updateView();
        }
    }

    @Override
    public final void setIndex(int value) {
        owner.setPage(value);
        owner.refreshLayout();
    }

    @Override
    public final void setScale(int value)
        throws MessageException, IOException, InterruptedException, URISyntaxException {
        owner.applyScale(value);
    }

    @Override
    public final void setSize(int width) {
        owner.updateSize();
    }

    @Override
    public final void setActive(boolean active) {
        owner.refreshInfo();
    }

    @Override
    public final void reset() {
        owner.setExpandedChannels(owner.channelTree.getExpansionState());
    }

    @Override
    public final void apply(ViewTransform item)
        throws MessageException, IOException, InterruptedException, URISyntaxException {
        if (owner.viewType != item.viewType)
        {
            owner.viewType = item.viewType;
            owner.updateView();
        }
    }

    @Override
    public final void apply(long mask)
    {
        owner.setMask(mask);
    }
}
