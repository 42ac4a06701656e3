package com.valvonex.bitmapview.client;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Vector;

import com.valvonex.core.Log;

public final class PageSequence {

    int size;

    Vector cache = null;
    private ImageSource current = null;

    private int orientation;

    /**
     * Cached icon loader, created on demand by getIconCache. May be null.
     */
    IconCache iconCache = null;

    /**
     * Creates a compact array (length = size) for storage of the pages.
     * @param   size    Total number of pages in the document.
     * @param   orientation Page order mode of the document.
     */
	public PageSequence(int size, int orientation) {
		this.size = size;
		this.orientation = orientation;
		// setSize fills the vector with nulls, so indexed get and set work before any page is
		// stored.
		cache = new Vector(size);
		cache.setSize(size);
	}

	final Vector getCache() {
		return cache;
	}

	final int getSize() {
		return size;
	}

	/**
		* Returns true if page matches the most recently stored page.
		* @param page The page to compare.
		*/
	private boolean isCurrentPage(ImageSource page) {
		// Requires add to have been called first; current is null until then.
		return current.isSameVersion(page);
	}

	/**
	 * Stores the page at the given one-based index and remembers it as the
	 * current page.
	 */
	final void add(int index, ImageSource page) {
		// Index is one-based; 0 or a value above size throws.
		cache.setElementAt(page, index - 1);
		this.current = page;
	}

	/**
		* Returns the upper bound (exclusive) for the index used by getPage.
		* @return  size/2+1.
		*/
	final int getCenterIndex() {
		// Size 5 gives 3 and size 4 gives 3, so spreads 0 to 2 are valid.
		return size / 2 + 1;
	}

	/**
		* Returns the page of a spread or null if the request is impossible
		* (invalid index). Missing pages are created on demand.
		* @param   index   Spread index (starting from 1).
		* @param   left    Selects one of the two pages of the spread.
		* @return  The requested page or null.
		*/
	final ImageSource getPage(int index, boolean left) {

		if (index >= getCenterIndex()) {
			return null;
		}

		index = index * 2;

		// With orientation 1, spread 1 left is zero-based 1 and right is 2; otherwise left is 2
		// and right is 1.
		if ((orientation == 1) != left) {
			index++;
		}

		// map to zero-based index !
		index -= 1;

		ImageSource page;

		// Spread 0 has only one page: with orientation 1, left maps to -1 and gives null, while
		// right maps to 0.
		if (index >= 0 && index < size) {
			page = (ImageSource)cache.get(index);

			if (page == null) {
				// Created once and cached, so later calls return the same instance.
				page = new NumberedPage(this, index);
				cache.set(index, page);
			}

			return page;
		}

		return null;
	}

	/**
		* Creates the icon cache, scaled to fit the given maximum width and
		* height while keeping the page's aspect ratio.
		* @param   source  The controller of the document.
		* @param   width   Maximum icon width.
		* @param   height  Maximum icon height.
		* @return          The cache instance or null if the computed size is
		*                  not positive.
		* @see     IconCache
		*/
	final IconCache getIconCache(AnnotationSource source, int width, int height)
		throws com.valvonex.core.MessageException, IOException, InterruptedException,
		URISyntaxException
	{
		if (iconCache != null && iconCache.width != width && iconCache.height != height) {
			if (Log.enabled) {
				Log.discard("getIconCache: deleting old icon cache because of size mismatch: " +
						"was (" + iconCache.width + ", " + iconCache.height +") now (" +
						width + ", " + height + ")");
			}
			iconCache.stop();
			iconCache = null;
		}

		if (iconCache == null) {
			if (Log.enabled) {
				Log.discard("getIconCache: creating icon cache (" + width + ", " + height + ")");
			}

			int iconWidth;
			int iconHeight;

			double pageWidth;
			double pageHeight;

			// The stored page set size is used only when unrotated, with no diff margin and both
			// sizes nonzero; otherwise the server is asked, which blocks.
			if (source.getRotation() == 0 && source.currentPage.getRawDiffMargin() == null &&
					source.getPageSet().sizeX != 0 && source.getPageSet().sizeY != 0)
			{
				pageWidth = source.getPageSet().sizeX;
				pageHeight = source.getPageSet().sizeY;
			} else {
				/* ask the server for the image parameters */
				String path = source.buildQueryString(true);

				path = path + "&dmode=0&rs=0";

				CollaborationResponse parameters = source.server.openStream(5, path);

				pageWidth = parameters.imageInfo.sizeX;
				pageHeight = parameters.imageInfo.sizeY;
			}

			/* compute based on minimum */
			double rx = (double)width / pageWidth;
			double ry = (double)height / pageHeight;
			// The smaller ratio keeps the icon within both bounds: 100 by 100 for a page 200 by
			// 400 gives 0.5 and 0.25, so the icon is 50 by 100.
			double factor = Math.min(rx, ry);

			/* and compute pixel measures */
			iconWidth = (int)Math.round(factor * pageWidth);
			iconHeight = (int)Math.round(factor * pageHeight);

			// No cache is kept when a side rounds to 0, so the next call tries again.
			if (iconWidth > 0 && iconHeight > 0) {
				/* create an IconCache only if size is OK */
				iconCache = new IconCache(source.getCanvasHolder(), source, iconWidth, iconHeight, null);
			}
		}

		return iconCache;
	}
}
