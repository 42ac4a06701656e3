/*
 * A horizontal sidebar strip of toggle buttons, one for each annotation source code from 0 to 8,
 * that mirrors and drives the source selected on an ImageViewController. The constructor styles
 * each button, lays the buttons out in row panels, copies the controller's three current values
 * and registers a listener whose callbacks pass new values to the setters. Each setter calls
 * refresh only when its value changes. refresh recomputes every button's selected and enabled
 * state, and which rows are visible, from sourceMode and the controller. A click goes to
 * selectSource, which asks the controller to switch source and then refreshes.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Dialogs;
import com.valvonex.libndy.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Toggle buttons for choosing which annotation source is shown.
 */
public final class AutoReviewPanel extends JPanel {

    /**
     * Source code 0. Its row is also shown when editing is allowed, even if there are no
     * annotations at that code.
     */
    JToggleButton userButton = new JToggleButton();
    JToggleButton editorButton = new JToggleButton();
    JToggleButton acrobatButton = new JToggleButton();

    JToggleButton externalButton = new JToggleButton();

    /**
     * Codes 1 to 5 share one row, sourceGroupPanel, which is shown when any of them has
     * annotations.
     */
    JToggleButton barcodeButton = new JToggleButton();
    JToggleButton brailleButton = new JToggleButton();
    JToggleButton spellButton = new JToggleButton();
    JToggleButton artworkButton = new JToggleButton();
    JToggleButton textButton = new JToggleButton();

    /**
     * Each row panel holds its buttons with gaps, and refresh hides any row whose buttons are all
     * disabled.
     */
    JPanel userPanel = SidebarPanel.createButtonRow();
    JPanel sourceGroupPanel = SidebarPanel.createButtonRow();
    JPanel editorPanel = SidebarPanel.createButtonRow();
    JPanel acrobatPanel = SidebarPanel.createButtonRow();
    JPanel externalPanel = SidebarPanel.createButtonRow();

    /**
     * refresh and selectSource use this directly, so they need it to be non-null.
     */
    ImageViewController viewState = null;

    /**
     * Cached controller values that the listener keeps current. sourceMode decides which button
     * refresh selects.
     */
    int editorState = 0;
    int sourceMode = 0;
    int reviewState = 0;

    public AutoReviewPanel(ImageViewController viewState) {
        this.viewState = viewState;

        // Each styleButton call passes the normal and disabled icons, a tooltip message key and a
        // listener that selects that button's source code. The codes do not follow button order:
        // editor is 6, acrobat 7, external 8, and barcode to text are 1 to 5.
        SidebarPanel.styleButton(userButton, this,
                "AutoReviewUser.png",
                "AutoReviewUserDisabled.png",
                "AnnSourceUserTT", null, new ActionListener() {
                    public final void actionPerformed(ActionEvent event) {
                        selectSource(0);
                    }
                }, null, null);

        SidebarPanel.styleButton(editorButton, this,
                "AutoReviewEditor.png",
                "AutoReviewEditorDisabled.png",
                "AnnSourceEditorTT", null, new ActionListener() {
                    public final void actionPerformed(ActionEvent event) {
                        selectSource(6);
                    }
                }, null, null);

        SidebarPanel.styleButton(acrobatButton, this,
                "AutoReviewAcrobat.png",
                "AutoReviewAcrobatDisabled.png",
                "AnnSourceAcrobatTT", null, new ActionListener() {
                    public final void actionPerformed(ActionEvent event) {
                        selectSource(7);
                    }
                }, null, null);

        SidebarPanel.styleButton(externalButton, this,
                "AutoReviewExternal.png",
                "AutoReviewExternalDisabled.png",
                "AnnSourceExternalTT", null, new ActionListener() {
                    public final void actionPerformed(ActionEvent event) {
                        selectSource(8);
                    }
                }, null, null);

        SidebarPanel.styleButton(barcodeButton, this,
                "AutoReviewBarcode.png",
                "AutoReviewBarcodeDisabled.png",
                "AnnSourceBarcodeTT", null, new ActionListener() {
                    public final void actionPerformed(ActionEvent event) {
                        selectSource(1);
                    }
                }, null, null);

        SidebarPanel.styleButton(brailleButton, this,
                "AutoReviewBraille.png",
                "AutoReviewBrailleDisabled.png",
                "AnnSourceBrailleTT", null, new ActionListener() {
                    public final void actionPerformed(ActionEvent event) {
                        selectSource(2);
                    }
                }, null, null);

        SidebarPanel.styleButton(spellButton, this,
                "AutoReviewSpell.png",
                "AutoReviewSpellDisabled.png",
                "AnnSourceSpellCheckTT", null, new ActionListener() {
                    public final void actionPerformed(ActionEvent event) {
                        selectSource(3);
                    }
                }, null, null);

        SidebarPanel.styleButton(artworkButton, this,
                "AutoReviewArtwork.png",
                "AutoReviewArtworkDisabled.png",
                "AnnSourceArtCompareTT", null, new ActionListener() {
                    public final void actionPerformed(ActionEvent event) {
                        selectSource(4);
                    }
                }, null, null);

        SidebarPanel.styleButton(textButton, this,
                "AutoReviewText.png",
                "AutoReviewTextDisabled.png",
                "AnnSourceTextCompareTT", null, new ActionListener() {
                    public final void actionPerformed(ActionEvent event) {
                        selectSource(5);
                    }
                }, null, null);

        setAlignmentX(0.0F);
        // Axis 0 is BoxLayout.X_AXIS, so the rows sit side by side.
        setLayout(new BoxLayout(this, 0));
        setOpaque(false);

        // The rows must be added before refresh runs, because refresh toggles their visibility.
        layoutButtons();

        // Seeds the cached values before the first refresh so that the initial selection matches
        // the controller.
        if (viewState != null) {
            reviewState = viewState.getDiffModeValue();
            editorState = viewState.getAnnotationMode();
            sourceMode = viewState.getAnnotationSet();

            viewState.addListener(new ViewSettingsListener() {
                @Override
                public final void setEnabled(boolean enabled) throws Exception {
                    // When disabled, all three values are re-read from the controller. Either way,
                    // refresh recomputes the enabled states, which the setters alone would skip if
                    // no value changed.
                    if (!enabled) {
                        setReviewState(AutoReviewPanel.this.viewState.getDiffModeValue());
                        setEditorState(AutoReviewPanel.this.viewState.getAnnotationMode());
                        setSourceMode(AutoReviewPanel.this.viewState.getAnnotationSet());
                    }

                    refresh();
                }

                @Override
                public final void setThreshold(int diffMode, int showWhat, int showFrom) throws Exception {
                    setReviewState(diffMode);
                    setEditorState(showWhat);
                    setSourceMode(showFrom);
                }

                @Override
                public final void setDepth(int showWhat) throws Exception {
                    setEditorState(showWhat);
                    // The source set is re-read from the controller because this callback only
                    // carries the mode.
                    setSourceMode(AutoReviewPanel.this.viewState.getAnnotationSet());
                }

                @Override
                public final void setRotation(int showFrom) throws Exception {
                    setSourceMode(showFrom);
                }
            });
        }

        refresh();
    }

    /**
     * Adds the four single-button rows in the order user, editor, acrobat, external, then the
     * shared row for codes 1 to 5, with a gap after each button.
     */
    private void layoutButtons() {
        userPanel.add(userButton, null);
        userPanel.add(SidebarPanel.createVerticalGap());
        add(userPanel);

        editorPanel.add(editorButton, null);
        editorPanel.add(SidebarPanel.createVerticalGap());
        add(editorPanel);

        acrobatPanel.add(acrobatButton, null);
        acrobatPanel.add(SidebarPanel.createVerticalGap());
        add(acrobatPanel);

        externalPanel.add(externalButton, null);
        externalPanel.add(SidebarPanel.createVerticalGap());
        add(externalPanel);

        sourceGroupPanel.add(barcodeButton, null);
        sourceGroupPanel.add(SidebarPanel.createVerticalGap());
        sourceGroupPanel.add(brailleButton, null);
        sourceGroupPanel.add(SidebarPanel.createVerticalGap());
        sourceGroupPanel.add(spellButton, null);
        sourceGroupPanel.add(SidebarPanel.createVerticalGap());
        sourceGroupPanel.add(artworkButton, null);
        sourceGroupPanel.add(SidebarPanel.createVerticalGap());
        sourceGroupPanel.add(textButton, null);
        sourceGroupPanel.add(SidebarPanel.createVerticalGap());
        add(sourceGroupPanel);
    }

    private void refresh() {
        // The user button is enabled by annotations at code 0 or by editing being allowed.
        boolean userEnabled = viewState.hasAnnotationsAt(0)
                || viewState.settings.editingAllowed;

        // Selection is reapplied to every button so that only the button for sourceMode is on,
        // which undoes the toggle a click makes by itself. A sourceMode outside 0 to 8 leaves all
        // buttons off.
        userButton.setSelected(sourceMode == 0);
        editorButton.setSelected(sourceMode == 6);
        acrobatButton.setSelected(sourceMode == 7);

        externalButton.setSelected(sourceMode == 8);

        barcodeButton.setSelected(sourceMode == 1);
        brailleButton.setSelected(sourceMode == 2);
        spellButton.setSelected(sourceMode == 3);
        artworkButton.setSelected(sourceMode == 4);
        textButton.setSelected(sourceMode == 5);

        userButton.setEnabled(userEnabled);
        editorButton.setEnabled(viewState.hasAnnotationsAt(6));
        acrobatButton.setEnabled(viewState.hasAnnotationsAt(7));

        externalButton.setEnabled(viewState.hasAnnotationsAt(8));

        barcodeButton.setEnabled(viewState.hasAnnotationsAt(1));
        brailleButton.setEnabled(viewState.hasAnnotationsAt(2));
        spellButton.setEnabled(viewState.hasAnnotationsAt(3));
        artworkButton.setEnabled(viewState.hasAnnotationsAt(4));
        textButton.setEnabled(viewState.hasAnnotationsAt(5));

        // Row and panel visibility follow the enabled states just set.
        boolean anyEditorSource = editorButton.isEnabled();
        boolean anyAcrobatSource = acrobatButton.isEnabled();
        boolean anyExternalSource = externalButton.isEnabled();
        boolean anyReview = barcodeButton.isEnabled()
                || brailleButton.isEnabled()
                || spellButton.isEnabled()
                || artworkButton.isEnabled()
                || textButton.isEnabled();

        editorPanel.setVisible(anyEditorSource);
        acrobatPanel.setVisible(anyAcrobatSource);
        externalPanel.setVisible(anyExternalSource);
        sourceGroupPanel.setVisible(anyReview);
        userPanel.setVisible(userEnabled);

        // The user row does not count here. With only user annotations, for example
        // hasAnnotationsAt(0) true and codes 1 to 8 false, the whole panel is hidden.
        setVisible(anyReview || anyEditorSource || anyAcrobatSource || anyExternalSource);
    }

    /**
     * Avoids redundant refreshes; the two setters below follow the same pattern.
     */
    private void setReviewState(int state) {
        if (state != this.reviewState) {
            this.reviewState = state;
            refresh();
        }
    }

    private void setEditorState(int state) {
        if (state != this.editorState) {
            this.editorState = state;
            refresh();
        }
    }

    private void setSourceMode(int mode) {
        if (mode != this.sourceMode) {
            this.sourceMode = mode;
            refresh();
        }
    }

    /**
     * sourceMode is not changed here, so the button selected after refresh still follows
     * sourceMode, which the listener callbacks update. Any exception from the controller is shown
     * in an error dialog with the AnnSourceError message.
     */
    private void selectSource(int source) {
        try {
            viewState.setAnnotationSet(source, true);
            refresh();
        } catch (Exception e) {
            Dialogs.showError(viewState.getFrame(), Messages.getString("AnnSourceError"), e);
        }
    }
}
