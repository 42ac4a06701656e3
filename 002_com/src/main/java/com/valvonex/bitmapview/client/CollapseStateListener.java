/*
 * Keeps the dialog's collapse toggle in step with a ViewAdjuster. setVisible copies the flag into
 * the toggle's selection and picks its tooltip, and apply refreshes the dialog's controls only
 * when showing, not when hiding.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.core.Messages;

final class CollapseStateListener extends ViewAdjuster {

    CollapseStateListener(FileBackStageDialog dialog) {
        super();
        owner = dialog;
    }

    @Override
    public void setVisible(boolean b) {
        owner.collToggle.setToolTipText(Messages.getMessage(b ? "CollTT2" : "CollTT")); //$NON-NLS-1$ //$NON-NLS-2$
        owner.collToggle.setSelected(b);
    }

    @Override
    public void apply(boolean hiding) {
        if (!hiding) {
            owner.updateControls();
        }
    }

    private FileBackStageDialog owner;
}
