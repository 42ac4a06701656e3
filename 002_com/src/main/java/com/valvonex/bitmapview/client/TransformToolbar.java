/*
 * Builds a horizontal strip of rotate, mirror and invert buttons tied to an annotation source's
 * current page settings. The button listeners call back into onRotate, toggleMirror and
 * toggleInvert. Each of these changes the settings, redraws its button from the value read back,
 * and then pushes the settings to the document with applyChange. In read-only mode, page rotation
 * and page mirroring are used instead of the image ones, inversion reads as off and is never
 * written, and the invert button is not added. The toolbar registers a listener with the document
 * so that refresh runs on each document change.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

public final class TransformToolbar extends JPanel {
    /**
     * True switches rotation and mirroring to the page-level settings and turns inversion off.
     */
    private boolean readOnly;
    /**
     * The page settings the buttons act on, taken from document.currentPage at construction and
     * again in refresh; it is null when no document is given.
     */
    ImageSource settings;
    AnnotationSource document;
    private JLabel label = new JLabel();
    private JButton rotateButton = new JButton();
    private JToggleButton mirrorButton = new JToggleButton();
    private JToggleButton invertButton = new JToggleButton();

    /**
     * With a null document, the buttons start at rotation 0 and unmirrored and no refresh listener
     * is registered; a null text leaves the label out.
     */
    public TransformToolbar(AnnotationSource document, String text, boolean readOnly) {
        super();
        this.document = document;
        this.readOnly = readOnly;
        this.settings = document != null ? document.currentPage : null;

        this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        this.setAlignmentX(0.0f);

        if (text != null) {
            // The trailing space separates the label text from the rotate button.
            label.setText(text + " ");
        }

        ComponentFactory.styleButton(rotateButton, this, null, null, null, null,
                  new RotateButtonListener(this), null, null);

        // The first rotate icon comes from the document's rotation field, not from getRotation.
        updateRotateButton(document != null ? document.rotation : 0);

        ComponentFactory.styleButton(mirrorButton, this, null, null, null, null,
                  new MirrorButtonListener(this), null, null);

        updateMirrorButton(document != null ? document.mirrored : false);

        // Only the invert button gets icon names here; the rotate and mirror icons come from the
        // update calls that follow.
        ComponentFactory.styleButton(invertButton, this, "InvertA20.gif", "Invert20Disabled.gif", null, null,
                  new InvertButtonListener(this), null, null);

        if (text != null) {
            add(label, null);
        }
        add(rotateButton, null);
        add(ComponentFactory.createSpacer());
        add(mirrorButton, null);

        // The invert button's listener is attached even when the button itself is left out.
        if (!readOnly) {
            add(ComponentFactory.createSpacer());
            add(invertButton, null);
        }

        if (document != null) {
            document.addListener(new ToolbarSettingsListener(this));
        }
    }

    /**
     * Rotation is a quarter-turn count: 1, 2 and 3 each load their own icon and tooltip, and any
     * other value, including 0, falls to the default.
     */
    private void updateRotateButton(int rotation) {
        switch (rotation) {
            case 1: {
                rotateButton.setIcon(UiUtils.loadIcon("RotateB20.gif", this));
                rotateButton.setToolTipText(Messages.getMessage("RotateDiff180TT"));

                break;
            }
            case 2: {
                rotateButton.setIcon(UiUtils.loadIcon("RotateC20.gif", this));
                rotateButton.setToolTipText(Messages.getMessage("RotateDiff270TT"));

                break;
            }
            case 3: {
                rotateButton.setIcon(UiUtils.loadIcon("RotateD20.gif", this));
                rotateButton.setToolTipText(Messages.getMessage("RotateDiff0TT"));

                break;
            }
            default: {
                rotateButton.setIcon(UiUtils.loadIcon("RotateA20.gif", this));
                rotateButton.setToolTipText(Messages.getMessage("RotateDiff90TT"));

                break;
            }
        }
    }

    /**
     * Setting the icon, tooltip and selected state together keeps the toggle's pressed look
     * matched to the value passed in.
     */
    private void updateMirrorButton(boolean mirrored) {
        if (mirrored) {
            mirrorButton.setIcon(UiUtils.loadIcon("FlipB20.gif", this));
            mirrorButton.setToolTipText(Messages.getMessage("MirrorDiffTT2"));
        } else {
            mirrorButton.setIcon(UiUtils.loadIcon("FlipA20.gif", this));
            mirrorButton.setToolTipText(Messages.getMessage("MirrorDiffTT"));
        }

        mirrorButton.setSelected(mirrored);
    }

    private void updateInvertButton(boolean inverted) {
        if (inverted) {
            invertButton.setIcon(UiUtils.loadIcon("InvertB20.gif", this));
            invertButton.setToolTipText(Messages.getMessage("ToolInvertDiffTT2"));
        } else {
            invertButton.setIcon(UiUtils.loadIcon("InvertA20.gif", this));
            invertButton.setToolTipText(Messages.getMessage("ToolInvertDiffTT"));
        }

        invertButton.setSelected(inverted);
    }

    /**
     * A read-only toolbar reports inversion as off without reading the settings.
     */
    final boolean isInvertEnabled() {
        return readOnly ? false : settings.isInverted();
    }

    /**
     * In read-only mode the write is skipped, so the value read back stays false.
     */
    private void applyInvert(boolean inverted) {
        if (!readOnly) {
            settings.setInverted(inverted);
        }
    }

    final boolean isMirrored() {
        return readOnly ? settings.isPageMirrored() : settings.isImageMirrored();
    }

    private void applyMirror(boolean mirrored) {
        if (readOnly) {
            settings.setPageMirrored(mirrored);
        } else {
            settings.setImageMirrored(mirrored);
        }
    }

    final int getRotation() {
        return readOnly ? settings.getPageRotation() : settings.getImageRotation();
    }

    private void applyRotation(int rotation) {
        if (readOnly) {
            settings.setPageRotation(rotation);
        } else {
            settings.setImageRotation(rotation);
        }
    }

    /**
     * Negates the current flag and then redraws from a fresh read, so the button shows what the
     * settings actually hold; applyChange runs last with the finished settings. Any throwable is
     * shown as an error dialog.
     */
    final void toggleMirror() {
        try {
            boolean flag = !isMirrored();
            applyMirror(flag);
            updateMirrorButton(isMirrored());
            document.applyChange(settings, true);
        } catch (Throwable err) {
            UiUtils.showError(this, Messages.getMessage("MirrorDiffError"), err);
        }
    }

    final void onRotate(ActionEvent event) {
        try {
            int i = getRotation();

            // Shift rotates backwards by one quarter turn
            if ((event.getModifiers() & ActionEvent.SHIFT_MASK) != 0) {
                // Adding 3 instead of subtracting 1 keeps the count non-negative before the
                // modulo, for example 0 + 3 = 3 rather than -1.
                i += 3;
            } else {
                ++i;
            }

            // The modulo keeps the count in 0 to 3; a plain click from 3 gives 4 % 4 = 0.
            i %= 4;
            applyRotation(i);
            updateRotateButton(getRotation());
            document.applyChange(settings, true);
        } catch (Throwable err) {
            UiUtils.showError(this, Messages.getMessage("RotateDiffError"), err);
        }
    }

    /**
     * In read-only mode the flag always reads false, so the button stays unselected, yet
     * applyChange still runs.
     */
    final void toggleInvert() {
        try {
            boolean flag = !isInvertEnabled();
            applyInvert(flag);
            updateInvertButton(isInvertEnabled());
            document.applyChange(settings, true);
        } catch (Throwable err) {
            UiUtils.showError(this, Messages.getMessage("ToolInvertDiffError"), err);
        }
    }

    /**
     * Re-reads document.currentPage before redrawing, so all three buttons reflect the page that
     * is current now; a non-null document is needed.
     */
    void refresh() {
        this.settings = document.currentPage;
        updateRotateButton(getRotation());
        updateMirrorButton(isMirrored());
        updateInvertButton(isInvertEnabled());
    }
}
