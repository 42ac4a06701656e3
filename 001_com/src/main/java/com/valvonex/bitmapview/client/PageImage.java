/*
 * Holds one rendered page together with the settings it was rendered with, either as decoded
 * pixels or as compressed bytes that getImage decodes on demand. computeMismatch scores how far
 * that resolution is from a requested one. getFilteredImage caches one filtered copy for the last
 * filter used.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DebugLog;
import com.valvonex.libndy.GuiUtils;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;

/**
* Representation of a page
*/
public final class PageImage {
	public PageImage(final BitmapSettings source, final int xres, final int yres, int ulx, int uly, final int[] bits, final int subsampling) throws Exception {
		this.source = source;
		this.image = GuiUtils.createImage(xres, yres, ulx, uly, bits);
		this.subsampling = subsampling;
		// Four bytes per pixel, e.g. 100 x 50 gives 20000.
		byteSize = xres * yres * 4;
		if (DebugLog.debugEnabled) DebugLog.log("New image view: " + byteSize + " bytes");
	}
    
	public PageImage(final BitmapSettings source, final byte[] data, final int subsampling) throws Exception {
		this.source = source;
		this.data = data;
		this.subsampling = subsampling;
		byteSize = data.length;
		if (DebugLog.debugEnabled) DebugLog.log("New compressed image view: " + byteSize + " bytes");
	}

	// ratio between the resolution of this page and the target resolution
	public final double computeMismatch(final BitmapSettings target) {
		// Each axis contributes larger over smaller, so 1.0 is a perfect match. Example: a 300 x
		// 300 source with subsampling 2 gives yres 150; against a 300 x 300 target that is 1 * 2 =
		// 2, which becomes 3.6 after the 1.8 factor for subsampled pages. Values within 0.0001 of
		// 1 are snapped to 1.
		final double xres = source.resX;
		double yres = source.resY;
		if (subsampling != 0) {
			yres = yres / subsampling;
		}
		final double target_x = target.resX;
		final double target_y = target.resY;
		double mismatch = (Math.max(target_x, xres)/Math.min(target_x, xres)) * (Math.max(target_y, yres)/Math.min(target_y, yres));
		if (subsampling != 0) {
			mismatch = mismatch * 1.8;
		}
		if (mismatch < 1.0001) {
			mismatch = 1.0;
		}
		return mismatch;
    }

	public final Image getImage() throws Exception {
		if (image == null) {
			image = GuiUtils.decodeImage(data);
		}
		return image;
	}

	public final Image getFilteredImage(final Component comp, final ImageFilter filter) throws Exception {
		Image retval = filteredImage;
		// The cached copy is reused only for the same filter object; a null filter returns the
		// unfiltered image and leaves the cache as it is.
		if (retval == null || filter != this.filter) {
			retval = getImage();
			if (retval != null && filter != null) {
				filteredImage = comp.createImage(new FilteredImageSource(retval.getSource(), filter));
				this.filter = filter;
				retval = filteredImage;
			}
		}
		return retval;
	}

	public final void clearCache() {
		// Drops the decoded image only when it can be decoded again from data.
		if (data != null) {
			image = null;
		}
	}

	BitmapSettings source;
	int subsampling;
	final int byteSize;
	private Image image;
	private Image filteredImage = null;
	private ImageFilter filter = null;
	private byte[] data;
}
