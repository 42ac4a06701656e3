package com.valvonex.bitmapview.client;

import java.awt.geom.Point2D;

/** Pixel size and resolution of a channel's image, as the view server reports them. */
public final class ChannelHandler {
	public Point2D.Double size = new Point2D.Double();
	public Point2D.Double resolution = new Point2D.Double();
}
