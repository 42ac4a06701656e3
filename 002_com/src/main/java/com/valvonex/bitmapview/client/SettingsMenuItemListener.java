/*
 * Reads the clicked menu item's numeric action command and sorts it by range into one of three
 * groups: 0 to 2, 4 to 6 and 8 to 10. Any other number does nothing. Each group stores its offset
 * in the viewer's settings, and the last group also changes the server connection's host. Errors
 * in any group are shown in an error dialog, but a non-numeric command throws before any try.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

final class SettingsMenuItemListener implements ActionListener {

    SettingsMenuItemListener(FileBackStageDialog dialog) {
        owner = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JMenuItem sourceMenuItem = (JMenuItem) e.getSource();
        String chan = sourceMenuItem.getActionCommand();
        int channel = (new Integer(chan)).intValue();
        
        // Commands 0, 1 and 2 store -1, 0 and 1 in setting 62.
        if (channel >= 0 && channel <= 2) {
            try {
                owner.viewer.settings.setIntSetting(62, channel - 1);
            } catch (Throwable t) {
                UiUtils.showError(owner, Messages.getMessage("MergeSimilarInksError"), t);
            }
        } else if (channel >= 4 && channel <= 6) {
            // Rebased to 0 to 2, so command 5 becomes 1 and stores 0 in setting 64.
            channel-=4;
            try {
                owner.viewer.settings.setIntSetting(64, channel - 1);
            } catch (Throwable t) {
                UiUtils.showError(owner, Messages.getMessage("AntiAliasingError"), t);
            }
        } else if (channel >= 8 && channel <= 10) {
            channel-=8;
            try {
                ServerConnection server = (ServerConnection) owner.viewer.server;
                // A nonzero offset first needs connectWithProxyFallback to succeed. If it returns
                // false, the early return leaves the host and settings 66 and 67 unchanged.
                if (channel != 0) {
                    MainApplet args = 
                        owner.viewer.getMainWindow().applet;
                    if (!MainApplet.connectWithProxyFallback(args, true, true)) {
                        return;
                    } else {
                        String url = owner.viewer.getMainWindow().applet.host;

                        server.setHost(url);
                        owner.viewer.settings.setIntSetting(66, channel);
                    
                        owner.viewer.settings.setStringSetting(67, url);
                    }
                } else {
                    // Offset 0 calls resetHost and stores 0 in setting 66; setting 67 keeps its
                    // previous value.
                    server.resetHost();
                    owner.viewer.settings.setIntSetting(66, channel);
                }
            } catch (Throwable t) {
                UiUtils.showError(owner, Messages.getMessage("PilotSelectServerError"), t);
            }
        }
    }

    private FileBackStageDialog owner;
}
