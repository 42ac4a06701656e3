package com.valvonex.bitmapview.client;

import com.valvonex.core.DoubleRect;
import com.valvonex.core.MessageException;
import java.awt.Color;
import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Receives events from a view.  All default implementations do
 * nothing, so subclasses only override what they need.
 * 
 */
public class ViewListener
{
    /**
     * Respond to a change in the viewable area.
     *
     * @param newView the new viewable area specification.
     *
     * @throws MessageException if the view cannot be applied.
     * @throws IOException on input or output failure.
     * @throws InterruptedException if interrupted during work.
     * @throws URISyntaxException on an invalid URI.
     */
    public void onViewChanged(PageState newView)
        throws MessageException, IOException, InterruptedException,
        URISyntaxException {
    }

    /**
     * Respond to a change of the current region.
     *
     * @param region the new region.  Not to be modified by subclasses.
     *
     * @throws MessageException if the region cannot be applied.
     * @throws IOException on input or output failure.
     * @throws InterruptedException if interrupted during work.
     * @throws URISyntaxException on an invalid URI.
     */
    public void onRegionChanged(DoubleRect region)
        throws MessageException, IOException, InterruptedException,
        URISyntaxException {
    }

    /**
     * Respond to a change of the source.
     *
     * @param newSource the new source state.
     */
    public void onSourceChanged(Stroke2 newSource) {
    }

    /**
     * Respond to a change of the source index.
     *
     * @param newIndex the new source index.
     */
    public void onIndexChanged(int newIndex) {
    }

    /**
     * Respond to a color selection.
     *
     * @param color the selected color.
     */
    public void onColorChanged(Color color) {
    }

    /**
     * Respond to a view being made active.
     */
    public void activated() {}
}
