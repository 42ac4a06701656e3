package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

final class MenuCommandListener3 implements ActionListener {
    private PreferenceStore preferences;
    private AnnotationSource document;
    private ToolPanel canvas;

    MenuCommandListener3(ToolPanel canvas, PreferenceStore preferences, AnnotationSource document) {
        super();
        this.canvas = canvas;
        this.preferences = preferences;
        this.document = document;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        JMenuItem source = (JMenuItem) event.getSource();
        int command = new Integer(source.getActionCommand()).intValue();

        try {
            switch (command) {
                case 0:
                	ToolPanel.resetView(this.canvas);
                    break;
                case 1:
                	ToolPanel.commandOne(this.canvas);
                    break;
                case 2:
                	ToolPanel.commandTwo(this.canvas);
                    break;
                case 3:
                    ToolPanel.commandThree(this.canvas);
                    break;
                case 4:
                	ToolPanel.handleToolPress(this.canvas);
                    break;
                case 5:
                    this.preferences.setBoolSetting(44, !this.preferences.getBoolSetting(44, false));
                    this.canvas.updateVisibility();
                    break;
                case 10:
                    this.preferences.setBoolSetting(73, false);
                    ToolPanel.setOverlayVisible(this.canvas, false);
                    break;
                case 11:
                    this.preferences.setBoolSetting(73, true);
                    ToolPanel.setOverlayVisible(this.canvas, true);
                    break;
                case 12: {
                    ZoomAdjustDialog dialog;
                    (dialog = new ZoomAdjustDialog(this.document.getParentComponent().getWindow(), true, this.preferences)).setLocationRelativeTo(this.document.getParentComponent().getWindow());
                    dialog.setVisible(true);
                    ToolPanel.setOverlayVisible(this.canvas, true);
                    break;
                }
                case 13:
                    ToolPanel.setOverlayVisible(this.canvas, false);
                    break;
                case 14:
                    ToolPanel.setOverlayVisible(this.canvas, true);
            }
        } catch (Throwable err) {
            UiUtils.showError(this.canvas, Messages.getMessage("RulerDisplayColorError"), err);
        }
    }
}
