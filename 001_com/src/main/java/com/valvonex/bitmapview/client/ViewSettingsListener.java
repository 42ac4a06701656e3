/*
 * A base listener for view-setting changes in which every method has an empty body, so a subclass
 * overrides only the notifications it needs. Each method is declared to throw Exception, so
 * callers must handle failures from overriding code.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Bounds;

import java.awt.Color;

/**
 * The class is concrete, so it can also be instantiated as-is as a listener that ignores every
 * notification.
 */
public class ViewSettingsListener {
    public void setVisibleFlag(boolean p_isVisible) throws Exception {}
    public void setEnabled(boolean p_enabled) throws Exception {}
    public void setMode(int p_mode,boolean p_continuous,boolean p_density) throws Exception {}
    public void setColorScheme(boolean p_preserveAlpha, int p_mode, Color p_clrBlack, Color p_clrWhite) throws Exception {}
    public void setColor(Color p_clr) throws Exception {}
    /**
     * Receives the DistortionParams object itself; a listener that wants its own snapshot can take
     * copy().
     */
    public void setDistortion(DistortionParams p_params) throws Exception {}
    public void setHighlight(boolean p_mode, Color p_clrHi, Color p_clrLo) throws Exception {}
    public void setAutoScale(boolean p_mode) throws Exception {}
    public void setOverlay(boolean p_mode, boolean p_show, boolean p_crop, Color p_color, Bounds p_bounds) throws Exception {}
    public void setSmoothing(boolean p_mode) throws Exception {}
    public void setFilters(boolean p_deunsharp, boolean p_descratch, boolean p_removeDust, boolean p_removeShadows, boolean p_fixWrongSideMoire) throws Exception {}
    public void setThreshold(int p_fgLo, int p_fgHi, int p_bgLo) throws Exception {}
    public void setSize(int p_pageX, int p_pageY) throws Exception {}
    public void setIndex(int p_index) throws Exception {}
    public void setDepth(int p_depth) throws Exception {}
    public void setRotation(int p_degrees) throws Exception {}
    public void setZoom(int p_zoom) throws Exception {}
    public void setOffset(int p_offset) throws Exception {}
    public void setCount(int p_count) throws Exception {}
    public void setLimit(int p_limit) throws Exception {}
    /**
     * reset and clear are separate notifications with empty defaults; a subclass decides what each
     * means for it.
     */
    public void reset() throws Exception {}
    public void setPalette(Color[] p_colors) throws Exception {}
    public void setScanSettings(ViewSettings2 p_scanSettings) throws Exception {}
    public void setTimestamp(long p_time) throws Exception {}

    public void setScale(int p_newid, double p_scale) throws Exception {}
    public void clear() throws Exception {}
    public void setPage(Page p_page) throws Exception {}
    public void refresh() throws Exception {}
}
