/*
 * Dispatches zoom menu commands by their integer action command. Commands 0 to 4 call tool panel
 * zoom actions directly, and 5 flips option 44 and refreshes visibility. Commands 10 and 11 both
 * store option 73 and apply the matching fit mode, while 13 and 14 apply a fit mode without
 * storing it. Command 12 opens a zoom dialog over the main frame. Any other value does nothing.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

final class ToolPanelZoomMenuListener implements ActionListener {
    private PreferenceStore preferences;
    private AnnotationSource document;
    private ToolPanel canvas;

    ToolPanelZoomMenuListener(ToolPanel canvas, PreferenceStore preferences, AnnotationSource document) {
        super();
        this.canvas = canvas;
        this.preferences = preferences;
        this.document = document;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        JMenuItem source = (JMenuItem) event.getSource();
        // A command that is not a number throws here, outside the try, so it is not reported
        // through the error dialog.
        int command = new Integer(source.getActionCommand()).intValue();

        try {
            switch (command) {
                case 0:
                	this.canvas.zoomOutAction();
                    break;
                case 1:
                	this.canvas.zoomFitPageAction();
                    break;
                case 2:
                	this.canvas.zoomFitWidthAction();
                    break;
                case 3:
                    this.canvas.zoomFitHeightAction();
                    break;
                case 4:
                	this.canvas.applyZoomOneToOne();
                    break;
                case 5:
                    // Because an unset key 44 reads as false, the first selection stores true.
                    this.preferences.setBoolSetting(44, !this.preferences.getBoolSetting(44, false));
                    this.canvas.updateVisibility();
                    break;
                case 10:
                    this.preferences.setBoolSetting(73, false);
                    this.canvas.applyFitMode(false);
                    break;
                case 11:
                    this.preferences.setBoolSetting(73, true);
                    this.canvas.applyFitMode(true);
                    break;
                case 12: {
                    ZoomAdjustDialog dialog;
                    (dialog = new ZoomAdjustDialog(this.document.getParentComponent().getMainFrame(), true, this.preferences)).setLocationRelativeTo(this.document.getParentComponent().getMainFrame());
                    dialog.setVisible(true);
                    this.canvas.applyFitMode(true);
                    break;
                }
                case 13:
                    this.canvas.applyFitMode(false);
                    break;
                case 14:
                    this.canvas.applyFitMode(true);
            }
        } catch (Throwable err) {
            // Errors from every case are reported under the same message key that the ruler color
            // menu uses.
            UiUtils.showError(this.canvas, Messages.getMessage("RulerDisplayColorError"), err);
        }
    }
}
