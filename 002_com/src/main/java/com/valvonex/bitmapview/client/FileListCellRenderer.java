/*
 * Renders each list entry by its version string and shows one of its timestamps as the tooltip.
 * Every entry must be a ViewSettings, or the cast throws ClassCastException.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

final class FileListCellRenderer extends DefaultListCellRenderer {

    FileListCellRenderer(FileBackStageDialog dialog) { }

    @Override
    public Component getListCellRendererComponent(JList list, Object value,
        int index, boolean selected, boolean expanded) {
        // This call comes first so the selection colors, font and border are set; it returns this
        // same renderer, so its result is not needed.
        super.getListCellRendererComponent(list, value, index, selected, expanded);

        ViewSettings file = (ViewSettings)value;
        setText(file.version);
        // The content timestamp wins over the modified one. When both are null, this call does not
        // set a tooltip, so the reused renderer keeps whatever tooltip it already had.
        if (file.contentTimestamp != null) {
            setToolTipText(file.contentTimestamp);
        } else if (file.modifiedTimestamp != null) {
            setToolTipText(file.modifiedTimestamp);
        }
        return this;
    }

    private FileBackStageDialog owner;
}
