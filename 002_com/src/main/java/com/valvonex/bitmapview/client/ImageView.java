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
	private PageState view;

	private byte[]	imageData;
	private Image		image = null;
	private Image		filteredImage = null;
	private ImageFilter	imageFilter = null;
	private int			byteCount;
	private int			downscale;

	public final double computeScale(PageState destView)
	{
		double srcResX = view.resX;
		double srcResY = view.resY;
		if(downscale != 0)
		{
			srcResY /= (double)downscale;
		}

		double dstResX = destView.resX;
		double dstResY = destView.resY;

		double scale = (Math.max(dstResX, srcResX) / Math.min(dstResX, srcResX)) *
						(Math.max(dstResY, srcResY) / Math.min(dstResY, srcResY));
		if(downscale != 0)
			scale *= 1.8;

		return scale < 1.0001 ? 1.0 : scale;
	}

	public ImageView(PageState view, byte[] data, int downscale)
	{
		this.view = view;
		imageData = data;
		this.downscale = downscale;
		byteCount = data.length;
		if(Log.enabled)
			Log.log("New compressed image view: " + byteCount + " bytes");
	}

	public ImageView(PageState view, int width, int height, int intsPerPixel, int redOffset, int[] raster, int downscale)
	{
		this.view = view;
		imageData = null;
		image = UiUtils.createImage(width, height, intsPerPixel, redOffset, raster);
		this.downscale = downscale;
		byteCount = (width * height) << 2;
		if(Log.enabled)
			Log.log("New image view: " + byteCount + " bytes");
	}

	public final Image getImage() throws IOException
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
		if (img == null || filter != imageFilter)
		{
			img = getImage();
			if (img == null || filter == null)
			{
				return img;
			}
			filteredImage = parent.createImage(new FilteredImageSource(img.getSource(), filter));
			imageFilter = filter;
		}
		return filteredImage;
	}

	public final void releaseImage()
	{
		if(imageData != null)
			image = null;
	}
}
