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
        
        if (channel >= 0 && channel <= 2) {
            try {
                owner.session.settings.setIntValue(62, channel - 1);
            } catch (Throwable t) {
                UiUtils.showError(owner, Messages.getMessage("MergeSimilarInksError"), t);
            }
        } else if (channel >= 4 && channel <= 6) {
            channel-=4;
            try {
                owner.session.settings.setIntValue(64, channel - 1);
            } catch (Throwable t) {
                UiUtils.showError(owner, Messages.getMessage("AntiAliasingError"), t);
            }
        } else if (channel >= 8 && channel <= 10) {
            channel-=8;
            try {
                ServerConnection server = (ServerConnection) owner.session.server;
                if (channel != 0) {
                    ConnectionSpecArgs args = 
                        owner.session.getOptions().connectionSpec;
                    if (!MainApplet.connectWithProxyFallback(args, true, true)) {
                        return;
                    } else {
                        String url = owner.session.getOptions().connectionSpec.url;

                        server.setHost(url);
                        owner.session.settings.setIntValue(66, channel);
                    
                        owner.session.settings.setStringValue(67, url);
                    }
                } else {
                    server.resetHost();
                    owner.session.settings.setIntValue(66, channel);
                }
            } catch (Throwable t) {
                UiUtils.showError(owner, Messages.getMessage("PilotSelectServerError"), t);
            }
        }
    }

    private FileBackStageDialog owner;
}
