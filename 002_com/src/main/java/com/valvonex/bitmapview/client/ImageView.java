/*
 * Holds one cached preview image for a page region, either as compressed bytes decoded on first
 * use or as an image built directly from a raster. It also records the byte size and stripe count
 * that the cache uses for eviction and ranking. A filtered copy is kept for the most recently used
 * filter.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.io.IOException;

import com.valvonex.core.Log;
import com.valvonex.core.UiUtils;

public final class ImageView
{
	PageState bounds;

	private byte[]	imageData;
	private Image		image = null;
	private Image		filteredImage = null;
	private ImageFilter	imageFilter = null;
	int			byteSize;
	int			stripes;

	/**
	 * Scores how far this view's resolution is from destView's as the product of the x and y
	 * ratios, each taken as the larger over the smaller, so 1.0 means a match. A nonzero stripes
	 * divides the source resY and multiplies the score by 1.8. For example, a 100x100 source with
	 * 2 stripes against a 100x100 destination gives 1 * 2 * 1.8 = 3.6.
	 */
	public final double aspectDistance(PageState destView)
	{
		double srcResX = bounds.resX;
		double srcResY = bounds.resY;
		if(stripes != 0)
		{
			srcResY /= (double)stripes;
		}

		double dstResX = destView.resX;
		double dstResY = destView.resY;

		double scale = (Math.max(dstResX, srcResX) / Math.min(dstResX, srcResX)) *
						(Math.max(dstResY, srcResY) / Math.min(dstResY, srcResY));
		if(stripes != 0)
			scale *= 1.8;

		// Scores below 1.0001 snap to exactly 1.0, so rounding noise still counts as a match.
		return scale < 1.0001 ? 1.0 : scale;
	}

	public ImageView(PageState view, byte[] data, int downscale)
	{
		bounds = view;
		imageData = data;
		stripes = downscale;
		byteSize = data.length;
		if(Log.enabled)
			Log.log("New compressed image view: " + byteSize + " bytes");
	}

	public ImageView(PageState view, int width, int height, int intsPerPixel, int redOffset, int[] raster, int downscale)
	{
		bounds = view;
		imageData = null;
		image = UiUtils.createImage(width, height, intsPerPixel, redOffset, raster);
		stripes = downscale;
		// Estimates 4 bytes per pixel; for example, 100x50 gives 20000.
		byteSize = (width * height) << 2;
		if(Log.enabled)
			Log.log("New image view: " + byteSize + " bytes");
	}

	public final Image decodeImage() throws IOException
	{
		Image img = image;
		if(img == null)
		{
			img = UiUtils.decodeImage(imageData);
			image = img;
		}
		return img;
	}

	public final Image getFilteredImage(Component parent, ImageFilter filter) throws IOException
	{
		Image img = filteredImage;
		// Rebuilds when nothing is cached or the filter is a different object; a null filter
		// returns the unfiltered image and leaves the cache unchanged.
		if (img == null || filter != imageFilter)
		{
			img = decodeImage();
			if (img == null || filter == null)
			{
				return img;
			}
			filteredImage = parent.createImage(new FilteredImageSource(img.getSource(), filter));
			imageFilter = filter;
		}
		return filteredImage;
	}

	/**
	 * Drops the decoded image only when compressed bytes remain to decode it again; raster-built
	 * images are kept.
	 */
	public final void clearCache()
	{
		if(imageData != null)
			image = null;
	}
}
