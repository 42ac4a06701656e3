/*
 * Holds a document's pages in 1-based order and maps spreads of two facing pages onto them. Slots
 * not yet filled get numbered placeholder pages. It also owns the icon cache for page thumbnails
 * and sizes the icons to fit a box while keeping the page's proportions.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DebugLog;

import java.util.Vector;

public final class PageSet {
  Vector pages = null;
  int pageCount;
  int sideMode;
  Page currentPage = null;
  IconCache iconCache = null;

  /**
   * Filled with nulls up to theCount, so any slot can be indexed directly.
   */
  public PageSet(int theCount, int theSideMode) {
    pageCount = theCount;
    sideMode = theSideMode;
    pages = new Vector(theCount);
    pages.setSize(theCount);
  }

  final Vector getPages() {
    return pages;
  }

  final int getPageCount() {
    return pageCount;
  }

  private boolean matchesCurrent(Page page) {
    return currentPage.isSamePage(page);
  }

  final void setPage(int pageNo, Page page) {
    pages.setElementAt(page, pageNo - 1);
    currentPage = page;
  }

  final int getSpreadCount() {
    // E.g. 5 pages give 3 spreads and 4 pages also give 3, because the first spread holds a single
    // page.
    return pageCount / 2 + 1;
  }

  final Page getPage(final int spreadNo, boolean left) {
    if (spreadNo >= getSpreadCount()) return null;
    // With sideMode 0, left pages sit at index 2*spreadNo, so spread 0 has page 1 on the left and
    // nothing on the right. With sideMode 1, page 1 is on the right and left pages sit at
    // 2*spreadNo-1.
    int pos = spreadNo * 2 + ((sideMode == 1) != left ? 1 : 0) - 1;
    if (pos < 0 || pos >= pageCount) return null;
    // create page position info if not there already
    Page result = (Page)pages.get(pos);
    if (result == null) {
      // A placeholder that knows only its 1-based number and the page count; it is stored so later
      // calls return the same object.
      result = new Page() {
        Integer number = new Integer(pos + 1);
        Integer total = new Integer(pageCount);
        public final String getNumberText() { return number.toString(); }
        public final String getDisplayName() { return getNumberText(); }
        public final String getFullLabel() { return Page.formatLabel(getDisplayName(), number, total); }
      };
      pages.set(pos, result);
    }
    return result;
  }

  final IconCache getIconCache(gP viewer, int width, int height) throws Exception {
    // existing cache is wrong for size given?
    if (iconCache != null
      && iconCache.iconWidth != width && iconCache.iconHeight != height) {
      if (DebugLog.debugEnabled) {
        String message = "getIconCache: deleting old icon cache because of size mismatch: was ("
          + iconCache.iconWidth + ", " + iconCache.iconHeight + ") now (" + width + ", " + height + ")";
      }
      iconCache.stop();
      iconCache = null;
    }
    // create new icon cache
    if (iconCache == null) {
      if (DebugLog.debugEnabled) {
        String message = "getIconCache: creating icon cache (" + width + ", " + height + ")";
      }
      double pageWidth, pageHeight;
      BitmapSettings params;
      // Asks the server for the page size in print mode, for local pages, or when the current
      // image has no size.
      if (viewer.getPrintMode() != 0||viewer.currentPage.isLocal() || viewer.getPageImage().sizeX == 0|| viewer.getPageImage().sizeY == 0) {
        // query server for actual page size
        ServerResponseParser prq;
        String gurl = viewer.buildPageUrl(true);
        gurl += "&dmode=0&rs=0";
        prq = viewer.server.requestInfo(5, gurl);
        pageWidth = prq.imageParameters.sizeX;
        pageHeight = (params = prq.imageParameters).sizeY;
      } else {
        // use dimensions from the current page info
        pageWidth = viewer.getPageImage().sizeX;
        pageHeight = (params = viewer.getPageImage()).sizeY;
      }
      // scale icons to fit border rectangle
      double fx = width / pageWidth;
      double fy = height / pageHeight;
      double f = Math.min(fx,fy);

      int dx = (int)Math.round(pageWidth * f);
      int dy = (int)Math.round(pageHeight * f);
      if (dx > 0 && dy > 0) {
        iconCache = new IconCache(viewer.getFrame(), viewer, dx, dy, null);
      }
    }
    // return cache
    return iconCache;
  }

}
