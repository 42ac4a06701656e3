/*
 * Builds a horizontal strip of rotate, mirror and invert buttons that change how a page, or the
 * diff drawn over it, is oriented. In read-only mode the rotate and mirror buttons act on the
 * page's own rotation and mirror state, and the invert button is left out; otherwise all three act
 * on the diff settings. Each click reads the current value from the model, writes the new one,
 * reads it back to pick the icon, and then passes the page to host.selectPage. A listener on the
 * host re-reads host.currentPage and resets all three icons each time it fires.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UiHelper;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public final class DiffToolsPanel extends JPanel {
    ImageViewController host;
    /**
     * Page the buttons act on. It is taken from host at construction and replaced by refreshState,
     * so it follows the host's current page.
     */
    Page model;

    /**
     * When true, rotation and mirror go to the page's own properties, invert always reads as off,
     * and the invert button is never added to the strip.
     */
    boolean readOnly;

    JLabel label = new JLabel();
    JButton rotateButton = new JButton();
    JToggleButton mirrorButton = new JToggleButton();
    JToggleButton invertButton = new JToggleButton();

    public DiffToolsPanel(ImageViewController viewController, String labelText, boolean isReadOnly) {
        super();
        host = viewController;
        this.readOnly = isReadOnly;
        model = host != null ? host.currentPage : null;

        this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        this.setAlignmentX(Component.LEFT_ALIGNMENT);

        if (labelText != null) label.setText(labelText + " ");

        SidebarPanel.styleButton(rotateButton, this, null, null, null, null,
                    new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                rotate(e);
            }
        }, null, null);
        // styleButton got no icon name for this button, so its icon and tooltip come from the
        // host's display mode here.
        setRotateIcon(host != null ? host.getDisplayMode() : 0);

        SidebarPanel.styleButton(mirrorButton, this, null,
                    null, null, null,
                    new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                toggleMirror();
            }
        }, null, null);
        // The mirror button's starting icon and selection come from the host's flag rather than
        // from the model.
        setMirrorState(host != null ? host.isLocalFlag() : false);

        SidebarPanel.styleButton(invertButton, this, "InvertA20.gif",
                                       "Invert20Disabled.gif", null, null,
                                       new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                toggleInvert();
            }
        }, null, null);

        if (labelText != null) {
            this.add(label, null);
        }
        this.add(rotateButton, null);
        this.add(SidebarPanel.createVerticalGap());
        this.add(mirrorButton, null);
        if (!readOnly) {
            this.add(SidebarPanel.createVerticalGap());
            this.add(invertButton, null);
        }

        if (host != null) {
            // Each time the host fires this listener, the panel re-reads the current page and all
            // three button states. Until then the invert button shows only the fixed starting icon
            // given to styleButton above.
            host.addListener(new ViewSettingsListener() {
                @Override
                public void setEnabled(boolean enable) throws Exception {
                    refreshState();
                }
            });
        }

    }

    /**
     * Picks the icon and tooltip for a rotation step from 0 to 3. Any other value falls to the
     * default case and looks the same as 0.
     */
    private void setRotateIcon(int state) {
        switch (state) {
        case 1:
            rotateButton.setIcon(UiHelper.loadIcon("RotateB20.gif", this));
            rotateButton.setToolTipText(Messages.getString(
                    "RotateDiff180TT"));
            break;
        case 2:
            rotateButton.setIcon(UiHelper.loadIcon("RotateC20.gif", this));
            rotateButton.setToolTipText(Messages.getString(
                    "RotateDiff270TT"));
            break;
        case 3:
            rotateButton.setIcon(UiHelper.loadIcon("RotateD20.gif", this));
            rotateButton.setToolTipText(Messages.getString(
                    "RotateDiff0TT"));
            break;
        default:
            rotateButton.setIcon(UiHelper.loadIcon("RotateA20.gif", this));
            rotateButton.setToolTipText(Messages.getString(
                    "RotateDiff90TT"));
            break;
        }
    }

    private void setMirrorState(boolean state) {
        if (state) {
            mirrorButton.setIcon(UiHelper.loadIcon("FlipB20.gif", this));
            mirrorButton.setToolTipText(Messages.getString(
                    "MirrorDiffTT2"));
        }
        else {
            mirrorButton.setIcon(UiHelper.loadIcon("FlipA20.gif", this));
            mirrorButton.setToolTipText(Messages.getString(
                    "MirrorDiffTT"));
        }
        mirrorButton.setSelected(state);
    }

    private void setInvertState(boolean state) {
        if (state) {
            invertButton.setIcon(UiHelper.loadIcon("InvertB20.gif", this));
            invertButton.setToolTipText(Messages.getString(
                    "ToolInvertDiffTT2"));
        }
        else {
            invertButton.setIcon(UiHelper.loadIcon("InvertA20.gif", this));
            invertButton.setToolTipText(Messages.getString(
                    "ToolInvertDiffTT"));
        }
        invertButton.setSelected(state);
    }

    /**
     * Read-only mode reports invert off without touching the model, so setInvertState shows the
     * plain icon.
     */
    private boolean isInvertOn() {
        return readOnly ? false : model.isDiffInverted();
    }

    private void applyInvert(boolean state) {
        if (!readOnly) {
            model.setDiffInverted(state);
        }
    }

    private boolean isMirrorOn() {
        return readOnly ? model.isMirrored() : model.isDiffMirrored();
    }

    private void applyMirror(boolean state) {
        if (readOnly) {
            model.setMirrored(state);
        }
        else {
            model.setDiffMirrored(state);
        }

    }

    private int getRotation() {
        return readOnly ? model.getRotation() : model.getDiffRotation();
    }

    private void applyRotation(int state) {
        if (readOnly) {
            model.setRotation(state);
        }
        else model.setDiffRotation(state);
    }

    final void toggleMirror() {
        try {
            // Writes the negated value, then reads it back so the icon and selection show what the
            // model actually holds.
            applyMirror(!isMirrorOn());
            setMirrorState(isMirrorOn());

            host.selectPage(model, true);
        }
        catch (Throwable e) {
            UiHelper.showError(this, Messages.getString(
                    "MirrorDiffError"), e);
        }
    }

    final void rotate(ActionEvent e) {
        try {
            // Shift turns the other way.
            boolean left = (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
            // Adding 3 modulo 4 steps one quarter back. From 0, a plain click gives 1 and a
            // shift-click gives (0 + 3) % 4 = 3. From 3, a plain click wraps to 0.
            applyRotation((getRotation() +
                                 (left ? 3 :
                                  1)) % 4);
            setRotateIcon(getRotation());

            // The changed page is handed back to the host. Any exception from the model, the icons
            // or this call is caught and shown as an error dialog.
            host.selectPage(model, true);
        }
        catch (Throwable ex) {
            UiHelper.showError(this, Messages.getString(
                    "RotateDiffError"), ex);
        }
    }

    final void toggleInvert() {
        try {
            applyInvert(!isInvertOn());
            setInvertState(isInvertOn());

            host.selectPage(model, true);
        }
        catch (Throwable e) {
            UiHelper.showError(this, Messages.getString(
                    "ToolInvertDiffError"), e);
        }
    }

    /**
     * model must be reassigned first, since every getter below reads from it.
     */
    private void refreshState() throws Exception {
        model = host.currentPage;
        setRotateIcon(getRotation());
        setMirrorState(isMirrorOn());
        setInvertState(isInvertOn());

    }

}
