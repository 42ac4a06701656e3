/*
 * Guards the page combo box. An index is selectable only when the view has a page sequence and the
 * item there is an ImageSource that either has a main file or is available.
 */
package com.valvonex.bitmapview.client;

/**
 * Only allow selection of pages.
 */
final class PageItemFilter
implements SelectionGuard {
    /**
     * Enclosing component. */
    private PageListView view;

    PageItemFilter(PageListView view) {
        this.view = view;
    }

    @Override
    public final boolean isSelectable(GuardedComboBox cb,
                                      int location) {
        // only allow selection of allowed pages
        if (view.pageList != null &&
            cb.getItemAt(location) instanceof ImageSource) {
            ImageSource pi = (ImageSource)cb.getItemAt(location);
            if (!pi.hasMainFile()) {
                if (!pi.isAvailable()) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }
}
