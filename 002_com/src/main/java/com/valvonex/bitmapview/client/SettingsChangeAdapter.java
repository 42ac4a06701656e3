/*
 * Adapts each ViewAdjuster callback to one or more ToolbarPanel update calls, forwarding only the
 * arguments each toolbar method takes. The no-argument refresh path may throw the checked
 * exceptions listed on its signature, and they propagate to the caller unchanged.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.io.IOException;
import java.net.URISyntaxException;

import com.valvonex.core.DoubleRect;
import com.valvonex.core.MessageException;

/**
 * Passes each kind of state change on to the matching update method
 * of the controller.
 */
final class SettingsChangeAdapter extends ViewAdjuster {
    private ToolbarPanel controller;

    SettingsChangeAdapter(ToolbarPanel controller) {
        this.controller = controller;
    }

    @Override
    public final void apply(boolean hasChanges) throws MessageException, IOException, InterruptedException, URISyntaxException {
        controller.refreshFromModel();
    }

    /**
     * Each flag drives its own button: the int updates rotate, pad updates flip, and scissor
     * updates the view-back button.
     */
    @Override
    public final void apply(int f, boolean pad, boolean scissor) {
        controller.updateRotateButton(f);
        controller.updateFlipButton(pad);
        controller.updateViewBackButton(scissor);
    }

    /**
     * Only the style flag is used; the int and both colors are dropped.
     */
    @Override
    public final void apply(boolean style, int sy, Color xb, Color ib) {
        controller.updateMarginsButton(style);
    }

    @Override
    public final void setActive(boolean on) {
        controller.updateInvertButton(on);
    }

    @Override
    public final void apply(boolean b, Color texB, Color c) {
        //colors are passed in swapped order
        controller.setBackgroundState(b, c, texB);
    }

    /**
     * The single color becomes the overprint state as is.
     */
    @Override
    public final void apply(Color c) {
        controller.setOverprintState(c);
    }

    /**
     * The first three flags and the color go to the seam state; the rectangle is not passed on.
     */
    @Override
    public final void apply(boolean b, boolean v, boolean o, Color c, DoubleRect r) {
        controller.setSeamState(b, v, o, c);
    }

    /**
     * The long value is ignored; any call just refreshes whether navigation is enabled.
     */
    @Override
    public final void apply(long e) {
        controller.updateNavigationEnabled();
    }
}
