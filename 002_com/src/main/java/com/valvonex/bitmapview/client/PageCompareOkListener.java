/*
 * OK button handler that maps the selected radio button to range code 0, 1 or 2. It stores the
 * 1-based page number from the combo box in the dialog, then hides and disposes the dialog so that
 * the modal setVisible(true) call returns.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PageCompareOkListener implements ActionListener {

    private PageCompareDialog owner;

    public final void actionPerformed(ActionEvent actionevent)
    {
	if(owner.currentPageButton.isSelected())
            owner.selectedRange = 0;
        else if(owner.followingPagesButton.isSelected())
            owner.selectedRange = 1;
        else if(owner.allPagesButton.isSelected())
            owner.selectedRange = 2;

        // An empty selection gives index -1, which is stored as page 0.
        owner.selectedPage = owner.pageCombo.getSelectedIndex() + 1;

        owner.setVisible(false);
        owner.dispose();
    }

    PageCompareOkListener(PageCompareDialog pagecomparedialog)
    {
	super();
	owner = pagecomparedialog;
    }
}
