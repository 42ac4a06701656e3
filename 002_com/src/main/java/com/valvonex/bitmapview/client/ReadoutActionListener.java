/*
 * Runs when the annotate button fires: if the viewer finds and selects the current readout text,
 * it sets boolean setting 101 and refreshes the document; exceptions are printed.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ReadoutActionListener implements ActionListener {
    private ReadoutDialog dialog;

    ReadoutActionListener(ReadoutDialog dialog) {
        this.dialog = dialog;
    }

	@Override
	public final void actionPerformed(ActionEvent actionEvent) {
		String p;
		// Null readout text does nothing.
		if ((p = dialog.source.getReadoutText(false)) != null) {
			try {
				if (dialog.viewer.searchAndSelect(p, false)) {
					dialog.viewer.settings.setBoolSetting(101, true);
					dialog.viewer.document.refresh();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
