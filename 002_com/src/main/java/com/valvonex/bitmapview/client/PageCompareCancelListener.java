/*
 * Cancel button handler that marks the dialog cancelled, then hides and disposes it; hiding the
 * modal dialog lets the caller's setVisible(true) return and read the flag.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PageCompareCancelListener implements ActionListener {

    private PageCompareDialog owner;

    public final void actionPerformed(ActionEvent actionevent)
    {
        owner.cancelled = true;
        owner.setVisible(false);
        owner.dispose();
    }

    PageCompareCancelListener(PageCompareDialog pagecomparedialog)
    {
	super();
	owner = pagecomparedialog;
    }
}
