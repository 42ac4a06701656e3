/*
 * A Swing panel for choosing a review state for the document page shown in the viewer, writing a
 * comment and choosing which pages the state covers. The constructor builds shortcut button rows,
 * a state combo box, a comment pane, page-mode radio buttons and, in sidebar mode, a BorderLayout
 * with the page panel on top, status in the centre and authentication at the bottom. It then calls
 * populate, which reads the review session and sets what is visible and editable. The updating
 * flag makes onApprovalChanged return at once while populate refills the combo box. save copies
 * the combo selection, the comment and a page range chosen by pageMode into the session's current
 * state, commits it if it is modified, then fetches the state again.
 */
package com.valvonex.bitmapview.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import com.valvonex.core.Log;
import com.valvonex.core.MessageException;
import com.valvonex.core.Messages;
import com.valvonex.core.TextNode;
import com.valvonex.core.UiUtils;

/**
 * Configuration panel for review operation
 */
public final class ApprovalPanel extends JPanel {

    /** Viewer component or null*/
    AnnotationSource viewer;

    /** Reference to the review session */
    ApprovalController reviewState;

    /** User permission */
    int permission;

    /** Panel update. */
    boolean updating = false;

    /** Main layout panel */
    private JPanel actionsPanel;
    /**
     * Holds only a 3 pixel gap, and populate shows it exactly when actionsPanel is hidden, so the
     * vertical spacing stays when the buttons go away.
     */
    private JPanel spacerPanel;

    /** (visibility switches) */
    private JPanel approveRow;
    /**
     * Each row holds one shortcut button and a spacer, so populate can show or hide the button and
     * its spacing together with one setVisible call.
     */
    private JPanel approveAllRow;
    private JPanel rejectRow;
    private JPanel rejectAllRow;
    private JPanel commentRow;
    private JPanel forcedApproveRow;
    private JPanel forcedRejectRow;

    /**
     * Created only in sidebar mode and null otherwise; updateSize uses that null to skip resizing
     * when the panel is not in a sidebar.
     */
    private JPanel statusPanel = null;
    /**
     * Placed in the layout only in sidebar mode; populate shows it only when the panel is a
     * sidebar and there is no session or the session requires a password.
     */
    private PasswordPanel authPanel;

    /** Current state identifier */
    JComboBox approvalCombo;

    /** User comment for current state */
    JTextPane commentPane;

    /**
     * Its visibility decides two things: updateCommentVisibility toggles it, and save stores the
     * pane's text only while it is visible, otherwise an empty comment.
     */
    private JScrollPane commentScroll;

    /**
     * Its enabled flag follows whether the session has an open state, and updateIcons switches its
     * icon between update and save.
     */
    private JButton updateButton;

    /** Quick approve */
    private JButton approveButton;

    /** Approve all pages */
    private JButton approveAllButton;

    /** Forced approve */
    private JButton forcedApproveButton;

    /** Button to add an auxiliary comment */
    private JButton commentButton;

    /** Reject current page */
    private JButton rejectButton;

    /** Reject all pages */
    private JButton rejectAllButton;

    /** Forced reject */
    private JButton forcedRejectButton;

    // page mode buttons:

    /** Annotate current page only */
    private JRadioButton currentPageButton;

    /** Annotate all pages */
    private JRadioButton allPagesButton;

    /** Annotate a page selection */
    private JRadioButton selectedPagesButton;

    /** Annotate approved pages */
    private JRadioButton markedPagesButton;

    /** User defined range of pages */
    JTextField pageRangeField;

    /** Field displaying the selected pages shortcut */
    JTextField markedPagesField;

    /** Mark layout row */
    private JPanel markedPagesRow;

    /** Select layout row */
    private JPanel selectedPagesRow;

    /** Main panel containing page mode controls */
    private JPanel pagesPanel;

    /** allow-comment checkbox */
    private JCheckBox allowCommentBox;

    // color settings:

    /** Default background */
    private Color defaultBackground;

    /** Disabled background */
    private Color disabledBackground;

    /** Whether the panel is displayed in sidebar mode */
    boolean sidebar;

    private boolean dirty;

    /** Window parent */
    private JDialog dialog;

    /**
     * The two icon pairs are loaded once here so that updateIcons can swap between them without
     * loading them again.
     */
    private Icon updateIcon;
    private Icon updateDisabledIcon;

    private Icon saveIcon;
    private Icon saveDisabledIcon;

    /** Page mode: 0 current page, 1 all pages, 2 selected pages, 3 marked pages */
    int pageMode;

    /**
     * Creates a sidebar with components for approval process.
     *
     * @param viewer viewer
     */
    public ApprovalPanel(AnnotationSource viewer,
                         boolean sidebar,
                         boolean buttonPanel,
                         JDialog dialog) {

        this.viewer = viewer;
        this.sidebar = sidebar;
        this.dialog = dialog;

        updateIcon = UiUtils.loadIcon("Update20.gif", this);
        updateDisabledIcon = UiUtils.loadIcon("Update20Disabled.gif", this);
        saveIcon = UiUtils.loadIcon("Save20.png", this);
        saveDisabledIcon = UiUtils.loadIcon("Save20Disabled.png", this);

        // reviewState is the viewer's session; most methods test it for null and fall back to a
        // disabled, session-less display.
        reviewState = viewer != null ? viewer.session : null;
        permission = viewer.getToolMode();

        setAlignmentX(Component.LEFT_ALIGNMENT);
        // In sidebar mode the BorderLayout places pagesPanel north, statusPanel centre and the
        // authentication row south; otherwise the children stack vertically in the order added.
        setLayout(sidebar ? new java.awt.BorderLayout() : new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);
        if (sidebar) {
            statusPanel = new JPanel();
            statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.Y_AXIS));
            statusPanel.setOpaque(false);
            statusPanel.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createTitledBorder(Messages.getMessage("AppStatus")),
                    BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        }

        approvalCombo = new JComboBox();

        // The combo box height is fixed at 25 and its base width comes from
        // ComponentFactory.getLayersId(4); in sidebar mode it can stretch to 1000 wide, otherwise
        // it is locked to the base size.
        final Dimension buttonDim = new Dimension(ComponentFactory.getLayersId(4), 25);

        approvalCombo.setMinimumSize(buttonDim);
        if (sidebar) {
            approvalCombo.setPreferredSize(buttonDim);
            final Dimension maxDim = new Dimension(1000, 25);
            approvalCombo.setMaximumSize(maxDim);
        } else {
            approvalCombo.setMaximumSize(buttonDim);
            approvalCombo.setPreferredSize(buttonDim);
        }
        // A prototype value lets the combo box size itself from a fixed string, so it does not
        // measure every item each time populate refills it.
        approvalCombo.setPrototypeDisplayValue("hello");
        approvalCombo.setRenderer(new IconListCellRenderer(this));
        approvalCombo.addActionListener(new ApprovalComboListener(this));

        // Each of the seven shortcut buttons is styled the same way, with an icon resource, a
        // tooltip message key and its own listener object that holds this panel.
        approveButton = new JButton();
        ComponentFactory.styleButton(
                approveButton,
                this,
                "approve20.png",
                null,
                "AppActApprove",
                null,
                new ApproveButtonListener(this),
                null, null);
        approveAllButton = new JButton();
        ComponentFactory.styleButton(
                approveAllButton,
                this,
                "approveall20.png",
                null,
                "AppActApproveAll",
                null,
                new ApproveAllButtonListener(this),
                null, null);
        forcedApproveButton = new JButton();
        ComponentFactory.styleButton(
                forcedApproveButton,
                this,
                "fapprove20.png",
                null,
                "AppActForcedApprove",
                null,
                new ForcedApproveButtonListener(this),
                null, null);

        commentButton = new JButton();
        ComponentFactory.styleButton(
                commentButton,
                this,
                "comment20.png",
                null,
                "AppActComment",
                null,
                new CommentButtonListener(this),
                null, null);
        rejectButton = new JButton();
        ComponentFactory.styleButton(
                rejectButton,
                this,
                "reject20.png",
                null,
                "AppActReject",
                null,
                new RejectButtonListener(this),
                null, null);
        rejectAllButton = new JButton();
        ComponentFactory.styleButton(
                rejectAllButton,
                this,
                "rejectall20.png",
                null,
                "AppActRejectAll",
                null,
                new RejectAllButtonListener(this),
                null, null);
        forcedRejectButton = new JButton();
        ComponentFactory.styleButton(
                forcedRejectButton,
                this,
                "freject20.png",
                null,
                "AppActForcedReject",
                null,
                new ForcedRejectButtonListener(this),
                null, null);

        // Unlike the shortcut buttons, this one also gets a disabled icon; updateIcons later
        // replaces both icons depending on whether there are unsaved edits.
        updateButton = new JButton();
        ComponentFactory.styleButton(
                updateButton,
                this,
                "Update20.gif",
                "Update20Disabled.gif",
                "AppUpdateTT",
                null,
                new PageActionListenerA(this),
                null, null);

        approveRow = ComponentFactory.createRow();
        approveRow.add(approveButton, null);
        approveRow.add(ComponentFactory.createSpacer());

        approveAllRow = ComponentFactory.createRow();
        approveAllRow.add(approveAllButton, null);
        approveAllRow.add(ComponentFactory.createSpacer());
        
        rejectRow = ComponentFactory.createRow();
        rejectRow.add(rejectButton, null);
        rejectRow.add(ComponentFactory.createSpacer());
        
        rejectAllRow = ComponentFactory.createRow();
        rejectAllRow.add(rejectAllButton, null);
        rejectAllRow.add(ComponentFactory.createSpacer());
        
        commentRow = ComponentFactory.createRow();
        commentRow.add(commentButton, null);
        commentRow.add(ComponentFactory.createSpacer());

        forcedApproveRow = ComponentFactory.createRow();
        forcedApproveRow.add(forcedApproveButton, null);
        forcedApproveRow.add(ComponentFactory.createSpacer());

        forcedRejectRow = ComponentFactory.createRow();
        forcedRejectRow.add(forcedRejectButton, null);
        forcedRejectRow.add(ComponentFactory.createSpacer());

        /*
         * Setup actions panel:
         */
        actionsPanel = ComponentFactory.createRow();

        // The order here is the order on screen, with the combo box last; populate hides the combo
        // box whenever any row is visible.
        actionsPanel.add(approveRow, null);
        actionsPanel.add(rejectRow, null);
        actionsPanel.add(commentRow, null);
        actionsPanel.add(forcedApproveRow, null);
        actionsPanel.add(forcedRejectRow, null);
        actionsPanel.add(approveAllRow, null);
        actionsPanel.add(rejectAllRow, null);
        actionsPanel.add(approvalCombo, null);

        /*
         * Spacer shown when the actions panel is hidden:
         */
        spacerPanel = ComponentFactory.createRow();
        spacerPanel.add(Box.createRigidArea(new Dimension(0, 3)), null);

        // There are three placements. With buttonPanel the actions go into a titled panel indented
        // by a horizontal gap, and spacerPanel is never added. In sidebar mode they go into
        // statusPanel. Otherwise they go straight into this panel.
        if (buttonPanel) {
            JPanel titledPanel = ComponentFactory.createRow();
            titledPanel.setLayout(new BoxLayout(titledPanel, BoxLayout.Y_AXIS));
            ComponentFactory.setTitle(titledPanel, Messages.getMessage("AppToolsTitle"));
            titledPanel.add(actionsPanel);

            JPanel container = ComponentFactory.createRow();
            container.add(ComponentFactory.createHorizontalGap());
            container.add(titledPanel);

            add(container);
        } else if (sidebar) {
            statusPanel.add(actionsPanel);
            statusPanel.add(spacerPanel);
        } else {
            add(actionsPanel);
            add(spacerPanel);
        }

        // The checkbox's visibility and enabled state are managed by updateCommentVisibility; here
        // it only gets its label and listener.
        allowCommentBox = new JCheckBox();
        allowCommentBox.setFocusable(false);
        allowCommentBox.setText(Messages.getMessage("AppAllowComment"));
        allowCommentBox.addActionListener(new PageActionListenerB(this));
        if (sidebar) {
            statusPanel.add(allowCommentBox);
        } else {
            add(allowCommentBox);
        }

        commentPane = new JTextPane();
        // The LimitedSizeDocument is set before the content type and before any text, and it is
        // handed this panel.
        commentPane.setDocument(new LimitedSizeDocument(this));
        commentPane.setContentType("text/plain");
        commentPane.addFocusListener(new PageFieldFocusAdapter(this));

        // The pane's original background is saved before populate changes it, so populate can
        // restore it when commenting becomes available again.
        defaultBackground = commentPane.getBackground();
        disabledBackground = Theme.getDisabledBackground();

        commentScroll = new JScrollPane();
        commentScroll.setViewportView(commentPane);
        commentScroll.setPreferredSize(new Dimension(170, 100));
        commentScroll.setMaximumSize(new Dimension(3000, 100));

        JPanel horizontalPanel = new JPanel();
        horizontalPanel.setLayout(new BoxLayout(horizontalPanel, BoxLayout.X_AXIS));
        horizontalPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        horizontalPanel.add(commentScroll);

        // The comment area is placed in the layout only in sidebar mode, below the actions inside
        // statusPanel, which then fills the centre.
        if (sidebar) {
            statusPanel.add(horizontalPanel);
            
            add(statusPanel, BorderLayout.CENTER);
        }

        // The four radio buttons are not in a ButtonGroup; only one is selected because
        // syncPageModeButtons sets every selection from pageMode.
        currentPageButton = new JRadioButton(Messages.getMessage("AppPagesCurrentPage"));
        currentPageButton.setFocusable(false);
        currentPageButton.addActionListener(new CurrentPageModeListener(this));

        allPagesButton = new JRadioButton(Messages.getMessage("AppPagesAllPages"));
        allPagesButton.setFocusable(false);
        allPagesButton.addActionListener(new AllPagesModeListener(this));

        selectedPagesButton = new JRadioButton(Messages.getMessage("AppPagesSelectedPages"));
        selectedPagesButton.setFocusable(false);
        selectedPagesButton.addActionListener(new SelectedPagesModeListener(this));

        markedPagesButton = new JRadioButton(Messages.getMessage("AppPagesMarkedPages"));
        markedPagesButton.setFocusable(false);
        markedPagesButton.addActionListener(new MarkedPagesModeListener(this));

        // The text "-" is replaced at once by the current page number, and refresh later
        // overwrites it with the session's page ranges.
        pageRangeField = new JTextField("-");
        pageRangeField.addFocusListener(new PageRangeFocusListener(this));
        pageRangeField.setText(viewer.currentPage.getNumberText());
        // The tooltip is HTML, so the two hint messages are escaped with TextNode.escape before
        // the non-breaking spaces and the literal example "2, 4-6, 8" are added.
        pageRangeField.setToolTipText(new StringBuilder()
                .append("<html>&nbsp;")
                .append(TextNode.escape(Messages.getMessage("AppPageRangeHint1")))
                .append("<br>&nbsp;")
                .append(TextNode.escape(Messages.getMessage("AppPageRangeHint2")))
                .append("<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;2, 4-6, 8")
                .toString());
        pageRangeField.setMinimumSize(new Dimension(60, 20));
        pageRangeField.setMaximumSize(new Dimension(1000, 20));

        selectedPagesRow = new JPanel();
        selectedPagesRow.setLayout(new BoxLayout(selectedPagesRow, BoxLayout.X_AXIS));
        selectedPagesRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        selectedPagesRow.add(selectedPagesButton);
        selectedPagesRow.add(ComponentFactory.createSpacer());
        selectedPagesRow.add(pageRangeField);

        // This field is read-only, and syncPageModeButtons enables it only in mode 3; in that mode
        // save sends its text as the page range.
        markedPagesField = new JTextField("-");
        markedPagesField.setMinimumSize(new Dimension(60, 20));
        markedPagesField.setMaximumSize(new Dimension(1000, 20));
        markedPagesField.setEditable(false);
        markedPagesField.setEnabled(false);

        markedPagesRow = new JPanel();
        markedPagesRow.setLayout(new BoxLayout(markedPagesRow, BoxLayout.X_AXIS));
        markedPagesRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        markedPagesRow.add(markedPagesButton);
        markedPagesRow.add(ComponentFactory.createSpacer());
        markedPagesRow.add(markedPagesField);

        pagesPanel = new JPanel();
        pagesPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(Messages.getMessage("AppPagesTitle")),
                BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        pagesPanel.setLayout(new BoxLayout(pagesPanel, BoxLayout.Y_AXIS));

        // The page-mode panel gets its controls only when there is a session, and only sidebar
        // mode adds it to the layout; populate still sets its visibility in every mode.
        if (reviewState != null) {
            pagesPanel.add(currentPageButton);
            pagesPanel.add(markedPagesRow);
            pagesPanel.add(selectedPagesRow);
            pagesPanel.add(allPagesButton);

            if (sidebar) {
                add(pagesPanel, BorderLayout.NORTH);
            }
        }

        // The authentication panel starts with the user name from the viewer settings; in sidebar
        // mode save reads the password from it.
        authPanel = new PasswordPanel(viewer.settings.getUserName());
        if (sidebar) {
            authPanel.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createTitledBorder(Messages.getMessage("AppAuthentication")),
                    BorderFactory.createEmptyBorder(3, 3, 3, 3)));
            
            JPanel horizontalPanel2 = new JPanel();
            horizontalPanel2.setLayout(new BoxLayout(horizontalPanel2, BoxLayout.X_AXIS));
            horizontalPanel2.setAlignmentX(Component.LEFT_ALIGNMENT);

            horizontalPanel2.add(authPanel);

            add(horizontalPanel2, BorderLayout.SOUTH);
        }

        // populate must run after every component above exists, because it sets the visibility and
        // content of all of them.
        populate();

        if (viewer != null) {
            viewer.addPageSelectionListener(new PageSelectionAdapter(this));
        }

        // In sidebar mode an empty comment is replaced by the prompt message. If the pane then
        // shows that prompt, the panel becomes focusable and gets a focus listener. refresh and
        // syncPageModeButtons then bring the page controls in line with the state populate loaded.
        if (sidebar) {
            if (commentPane.getText().trim().length() == 0) {
                commentPane.setText(Messages.getMessage("AppPromptForComment"));
            }

            if (commentPane.getText().equals(Messages.getMessage("AppPromptForComment"))) {
                setFocusable(true);
                addFocusListener(new CommentFocusListener(this));
            }

            refresh();
            syncPageModeButtons();
        }
    }

    /**
     * True when the current page's user approval code is 00001_0000000002, or when the approver's
     * state is completed and the page's own approval code is that key. It needs a non-null
     * reviewState and a DocumentPage as the current page.
     */
    private boolean canEdit() {
        boolean completed = DocumentPage.isCompleted(
                reviewState.currentState.getApprover().key);
        
        return ("00001_0000000002".equals(
                ((DocumentPage)viewer.currentPage)
                .getUserApprovalCode()))
                || (completed
                && "00001_0000000002".equals(
                        ((DocumentPage)viewer.currentPage)
                        .getApprovalCode()));
    }

    /**
     * Synchronizes the control with the current approval state.
     */
    final void refresh() {
        // Without a session nothing is updated. The completed flag comes from the current
        // approver's key and picks which set of approved pages the session reports.
        if (reviewState != null) {
            boolean completed = DocumentPage.isCompleted(reviewState.currentState.getApprover().key);

            // The "current page" option is offered only when canEdit allows it.
            currentPageButton.setVisible(canEdit());

            // The marked-pages row appears only if the session reports at least one approved page.
            // When it does, the true variant of getApprovedPageRanges fills the read-only marked
            // field.
            boolean visible = reviewState.hasApprovedPage(completed);
            markedPagesRow.setVisible(visible);

            if (visible) {
                String str = reviewState.getApprovedPageRanges(true, completed);
                markedPagesField.setText(str != null ? str : "");
            }

            // The false variant of getApprovedPageRanges always refills the editable range field,
            // even when mode 2 is not selected; a null result clears it.
            String str = reviewState.getApprovedPageRanges(false, completed);
            pageRangeField.setText(str != null ? str : "");

            // The all-pages radio reads "all pages" once every page is approved, and the
            // remaining-pages text otherwise.
            boolean allApproved = reviewState.allPagesApproved(completed);
            allPagesButton.setText(Messages.getMessage(allApproved ?
                "AppPagesAllPages" : "AppPagesRemPages"));

            updateSize();
        }
    }

    /**
     * Switches the update button between its update and save icons.
     */
    final void updateIcons() {

        // The save icon appears only with an open state that is modified, or whose stored comment
        // differs from the pane. For example, stored "" and typed "ok" gives save icons; with no
        // session or no open state it shows update icons.
        boolean update=false;

        if(reviewState !=null && reviewState.hasOpenState()) {
            update = (reviewState.currentState.isModified()
            || !reviewState.currentState.getComment().equals(commentPane.getText()));
        }

        updateButton.setIcon(update ? saveIcon : updateIcon);
        updateButton.setDisabledIcon(update ? saveDisabledIcon: updateDisabledIcon);
    }

    /**
     * Populates the combobox with the current set of possible actions.
     */
    final void populate() {
        // onApprovalChanged returns at once while this is true, so the combo events fired by
        // removeAllItems, addItem and setSelectedItem below are not handled as user choices.
        updating = true;

        boolean editable = false;
        boolean available;

        if (reviewState != null) {
            // editable means the session has an open state; available also needs the tool-mode
            // permission read in the constructor.
            editable = reviewState.hasOpenState();
            available = editable && ComponentUtils.isApprovalAllowed(permission);
        } else {
            available = false;
        }

        // With no session this is true, so actionsPanel stays visible and spacerPanel hidden;
        // otherwise it follows the session's isReadOnlyView result.
        boolean systemHasUsers = reviewState != null ? reviewState.isReadOnlyView() : true;

        boolean showPassword = sidebar && (reviewState == null ||
                reviewState.isPasswordRequired());

        approvalCombo.removeAllItems();

        if (reviewState != null) {
            // stays true while only the built-in approval states are offered
            boolean lightModel = true;
            // lightModel turns false when a state key is outside the seven listed keys and is
            // neither null nor "-1". If the list has exactly one entry, a null or "-1" key also
            // counts, so a single entry with a null key turns it off.
            for (int i = 0; i < reviewState.states.size(); i++) {
                KeyValueItem stateItem = (KeyValueItem) reviewState.states.get(i);
                if(!"00001_0000000002".equals(stateItem.key)
                        && !"00001_0000000003".equals(stateItem.key)
                        && !"00001_0000000005".equals(stateItem.key)
                        && !"00001_0000000001".equals(stateItem.key)
                        && !"00001_0000000004".equals(stateItem.key)
                        && !"00001_0000000006".equals(stateItem.key)
                        && !"00001_0000000007".equals(stateItem.key)
                        && (stateItem.key != null && !"-1".equals(stateItem.key)
                        || reviewState.states.size() == 1)) {
                    lightModel = false;
                    break;
                }
            }

            // Every state except 00001_0000000006 and 00001_0000000007 is offered, so those two
            // keys can never be picked from the combo box.
            for (int i = 0; i < reviewState.states.size(); i++) {
                KeyValueItem stateItem = (KeyValueItem) reviewState.states.get(i);
                if (!"00001_0000000006".equals(stateItem.key)
                        && !"00001_0000000007".equals(stateItem.key)) {
                    approvalCombo.addItem(stateItem);
                }
            }

            // The current approver is selected by equality against the items just added. The
            // comment pane then gets the stored comment. pageMode becomes 1 if the state is
            // approved. Otherwise it becomes 3 if approved pages exist and either canEdit is false
            // or the current image is marked, and 0 in all other cases.
            approvalCombo.setSelectedItem(reviewState.currentState.getApprover());
            commentPane.setText(reviewState.currentState.getComment());

            // sync page mode radio button selection:

            pageMode = reviewState.currentState.getApproved() ? 1
                : (reviewState.hasApprovedPage(DocumentPage.isCompleted(
                    reviewState.currentState.getApprover().key))
                        && (!canEdit() || reviewState.currentImage.isMarked())
                            ? 3 : 0);

            // Shortcut rows are used only outside the sidebar, when every offered state is one of
            // the listed keys and a state is open.
            boolean internal = !sidebar &&
                    lightModel && editable;

            approveRow.setVisible(internal && reviewState.hasState("00001_0000000003"));
            rejectRow.setVisible(internal && reviewState.hasState("00001_0000000001"));
            commentRow.setVisible(internal && reviewState.hasState("00001_0000000002"));
            // The forced approve and forced reject rows appear only when the session lacks
            // 00001_0000000003 or 00001_0000000001 respectively, so each shows only when its
            // counterpart row cannot.
            forcedApproveRow.setVisible(internal && reviewState.hasState("00001_0000000005")
                    && !reviewState.hasState("00001_0000000003"));
            forcedRejectRow.setVisible(internal && reviewState.hasState("00001_0000000004")
                    && !reviewState.hasState("00001_0000000001"));

            // The "all" rows need a secondary image in the session, and each appears only when its
            // single-page row is hidden. For example, with state 00001_0000000003 available the
            // approve row shows and the approve-all row hides.
            boolean shortcuts =
                    !sidebar && reviewState.findSecondaryImage() != null;

            approveAllRow.setVisible(shortcuts && !approveRow.isVisible());
            rejectAllRow.setVisible(shortcuts && !rejectRow.isVisible());
        } else {
            // Without a session the combo box holds one message string rather than a KeyValueItem,
            // and every shortcut row is hidden.
            approvalCombo.addItem(Messages.getMessage("AppStateNone"));
            approvalCombo.setSelectedIndex(0);
            commentPane.setText("");

            approveRow.setVisible(false);
            rejectRow.setVisible(false);
            commentRow.setVisible(false);
            forcedApproveRow.setVisible(false);
            forcedRejectRow.setVisible(false);
            approveAllRow.setVisible(false);
            rejectAllRow.setVisible(false);
        }
        commentPane.setEditable(available);
        commentPane.setBackground(available ? defaultBackground : disabledBackground);

        updateButton.setEnabled(editable);
        actionsPanel.setVisible(systemHasUsers);
        spacerPanel.setVisible(!systemHasUsers);

        // Page modes are offered only when the user may approve and the viewer shows a multi-page
        // document.
        pagesPanel.setVisible(available && viewer.isMultiPage());

        authPanel.setVisible(showPassword);

        // There are three tooltips: a selection hint when available, one message when the state is
        // open but not permitted, and another when no state is open.
        approvalCombo.setToolTipText(available ?
                Messages.getMessage("AppSelectTT") : (editable ?
                    Messages.getMessage("AppDisable2TT") :
                    Messages.getMessage("AppDisableTT")));
        // Because the combo box is hidden when any row is visible, at least one of the buttons or
        // the combo box is shown.
        boolean rowsVisible = approveRow.isVisible()
                || rejectRow.isVisible()
                || commentRow.isVisible()
                || forcedApproveRow.isVisible()
                || forcedRejectRow.isVisible()
                || approveAllRow.isVisible()
                || rejectAllRow.isVisible();
        // the combo box is only offered when no shortcut buttons are shown
        approvalCombo.setVisible(!rowsVisible);

        commentPane.setToolTipText(available ? Messages.getMessage("AppCommentTT") :
            (editable ? Messages.getMessage("AppDisable2TT") :
                    Messages.getMessage("AppDisableTT")));

        // updating is cleared before updateCommentVisibility, which may tick or untick the
        // checkbox, show a message or request focus.
        updating = false;

        updateCommentVisibility();

        this.updateIcons();

        validate();
    }

    /***
     * Provides custom logic for enabling / disabling the comment field.
     */
    final void updateCommentVisibility() {
        // With no session the comment controls keep whatever state populate gave them.
        if (reviewState == null)
            return;

        // With a session the combo box holds KeyValueItem objects, so the cast is valid; an empty
        // selection leaves selected null, which matches none of the keys below.
        String selected = null;
        if (approvalCombo.getSelectedItem() != null) {
            selected = ((KeyValueItem) approvalCombo.getSelectedItem()).key;
        }

        // Comment controls are used only in sidebar mode, so outside it both allowComment and
        // commentAvailable are false.
        boolean showAnnotations = sidebar;

        // The checkbox is offered only in sidebar mode, to a user with permission and privileges,
        // and only when the selected key is 00001_0000000003 or 00001_0000000005.
        boolean commentAvailable =
                showAnnotations &&
                reviewState.hasPermission() &&
                ("00001_0000000003".equals(selected)
                || "00001_0000000005".equals(selected))
                        && reviewState.isPrivileged();

        boolean modified = reviewState.isPagesChanged();
        boolean forced = reviewState.isForced();

        // Once pages have changed, the checkbox is forced on and locked. If forced is also set,
        // the block below then unticks it with a message and it stays disabled.
        if (modified && commentAvailable) {
            if (!allowCommentBox.isSelected()) {
                allowCommentBox.setSelected(true);
            }

            allowCommentBox.setEnabled(false);
        }

        if (forced && commentAvailable && allowCommentBox.isSelected()) {
            UiUtils.showMessage(this, Messages.getMessage("AppNoCommentsUseAnnotations"),
                    Messages.getMessage("AppTitle"), JOptionPane.INFORMATION_MESSAGE);

            allowCommentBox.setSelected(false);
        }

        // The comment area shows in sidebar mode when the user lacks permission or picked a key
        // other than the two approval keys. Otherwise it needs the checkbox ticked. For example, a
        // permitted user selecting 00001_0000000001 sees it without the checkbox.
        boolean allowComment = showAnnotations &&
                (!reviewState.hasPermission() ||
                (!"00001_0000000003".equals(selected) &&
                !"00001_0000000005".equals(selected)) ||
                commentAvailable && allowCommentBox.isSelected());

        // A pending change disables the comment pane but does not hide it.
        boolean noComment = reviewState.hasPendingChange();

        // If visibility and enabled state already match, the method returns early, which avoids
        // another validate, dialog repack and focus request.
        if (allowComment == commentScroll.isVisible() &&
                commentAvailable == allowCommentBox.isVisible() &&
                noComment != commentPane.isEnabled()) {
            return;
        }

        allowCommentBox.setVisible(commentAvailable);
        commentScroll.setVisible(allowComment);
        commentPane.setEnabled(!noComment);

        validate();

        // Showing or hiding the comment area changes statusPanel's height, so the sidebar dialog
        // is resized to fit.
        if (sidebar) {
            updateSize();
        }

        // Focus moves to the comment pane only when it is both shown and enabled.
        if (allowComment && !noComment) {
            commentPane.requestFocus();
        }
    }

    private void updateSize() {
        // The height is the status panel's preferred height plus 5, plus the pages panel if it is
        // visible, plus the authentication panel if a password is needed; the width is fixed at
        // 300. For example, 200 + 5 + 120 gives 325. The dialog is then packed to that size.
        if(statusPanel !=null) {
            int height = statusPanel.getPreferredSize().height + 5;

            if(pagesPanel.isVisible()) {
                height += pagesPanel.getPreferredSize().height;
            }

            if(reviewState.isPasswordRequired()) {
                height += authPanel.getPreferredSize().height;
            }

            setPreferredSize(new Dimension(300, height));

            dialog.pack();
        }

    }

    /**
     * Check whether the state is a final one
     * @return whether the state is final
     */
    private boolean isFinal() {
        // True when the session's current state reports itself modified; save uses this to decide
        // whether to commit.
        return reviewState != null && reviewState.currentState.isModified();
    }

    /**
     * Indicates whether the current state is a valid change.
     * @return whether the proposed change is valid
     */
    private boolean isPending() {
        // True when the current state has an approver; save commits only then, and otherwise asks
        // whether to discard.
        return reviewState != null && reviewState.currentState.hasApprover();
    }

    /**
     * Saves the current approval state.
     */
    private void commitApproval()
            throws MessageException, IOException,
                InterruptedException, URISyntaxException {
        // Nothing is sent for a disabled session.
        if (reviewState == null) {
            return;
        }

        if (!reviewState.disabled) {
            // In marked-pages mode the current image is reloaded after saving. The sidebar always
            // asks for a rebuild, while other modes use the viewer's annotation check. The order
            // is save, refresh the view, then reload.
            boolean refresh = pageMode == 3;

            boolean rebuild = sidebar ||
                    viewer.checkAnnotations(this, true);

            reviewState.saveApprovalState(rebuild);

            viewer.refreshView();

            if(refresh) {
                viewer.reloadPage(false, true,
                        reviewState.currentImage);
            }
        }
    }

    /**
     * Stores the selected state and comment, then reloads the approval state.
     */
    public final boolean save(boolean reload) {
        // The method returns true only after the state was fetched again and listeners were told;
        // every refusal, cancelled dialog or exception returns false.
        boolean success = false;

        try {
            if (reviewState != null) {
                // With reload set, which onSave passes when Shift is held, no edits are written
                // and the state is simply fetched again, which throws away unsaved changes.
                if (reviewState.hasOpenState() && !reload) {
                    reviewState.currentState.setApprover((KeyValueItem) approvalCombo.getSelectedItem());

                    // The comment is stored only if the comment area is visible, otherwise an
                    // empty string, so hidden text is not saved.
                    reviewState.currentState.setComment(
                            commentScroll.isVisible() ? commentPane.getText() : "");

                    reviewState.currentState.setApproved(pageMode == 1);

                    // The page range follows pageMode: the editable field for 2, the marked field
                    // for 3, and null for modes 0 and 1.
                    if (pageMode == 2) {
                        reviewState.currentState.setPageRange(pageRangeField.getText());
                    } else if (pageMode == 3) {
                        reviewState.currentState.setPageRange(markedPagesField.getText());
                    } else {
                        reviewState.currentState.setPageRange((String) null);
                    }

                    // When a password is needed outside the sidebar, the approval dialog takes
                    // over and this call returns false, repopulating if the dialog reports true.
                    // In the sidebar, the typed password is handed to the session for the commit.
                    if (isFinal() && reviewState.isPasswordRequired()) {
                        if (!sidebar) {
                            if (viewer.openApprovalDialog())
                                populate();

                            return false;
                        } else {
                            reviewState.pendingPassword = authPanel.getPassword();
                        }
                    }

                    // A modified state with an approver is committed. Without an approver the user
                    // is asked whether to discard. Answering no returns false with the edits left
                    // unsaved, and answering yes falls through to the fetch, which reloads the
                    // stored state.
                    if (isFinal()) {
                        if (isPending()) {
                            commitApproval();
                        } else if (UiUtils.showConfirm(this, Messages.getMessage("AppNonValidDiscard"),
                                Messages.getMessage("AppTitle"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                            return false;
                        }
                    }
                }

                reviewState.fetchApprovalState();

                // Outside the sidebar the controls are rebuilt from the fetched state here; in the
                // sidebar populate is not called again.
                if (!sidebar) {
                    populate();
                }

                viewer.fireApprovalChanged();

                success = true;
            } else {
                UiUtils.showMessage(this, Messages.getMessage("AppNoSessionError"),
                        Messages.getMessage("AppTitle"), JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            UiUtils.showError(this, Messages.getMessage("AppUpdateError"), t);
        }

        return success;

    }
    
    void refreshCommentState() {
        updateCommentVisibility();
    }

    void onSave(ActionEvent e) {

        // Holding Shift turns the click into a reload instead of a save.
        boolean shiftDown = (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
        
        save(shiftDown);
    }
    
    /**
     * The secondary image is made current, its state fetched, approved and shown, and the combo
     * box set to the given key. Then the primary image is restored and fetched again. If any step
     * fails, the primary image is still restored before the error is shown.
     */
    private void applyApproval(String id) {
        DocumentPage secondary;

        // Without a secondary image nothing happens.
        if (null == (secondary =
                reviewState.findSecondaryImage())) {
            return;
        }

        DocumentPage primary = (DocumentPage) viewer.currentPage;

        reviewState.currentImage = secondary;

        try {
            reviewState.fetchApprovalState();
            reviewState.currentState.setApproved(true);

            populate();

            approvalCombo.setSelectedItem(
                    reviewState.findState(id));

            reviewState.currentImage = primary;

            reviewState.fetchApprovalState();
            viewer.refreshView();
        } catch (Throwable t) {
            reviewState.currentImage = primary;
            UiUtils.showError(viewer.getMainFrame(),
                Messages.getMessage("AppServerUpdateError"), t);
        }
    }

    final boolean canApply(String id) {
        // The first gate applies to every key except 00001_0000000002 when the status code is not
        // 0. Code 1 needs viewer.hasReviewed(null) and code 2 needs a review by the current user.
        // For example, code 2, no review by this user and key 00001_0000000001 blocks with the
        // by-user message.
        if (!id.equals("00001_0000000002")
                && reviewState.getStatusCode() != 0
                && (reviewState.getStatusCode() == 1 && !viewer.hasReviewed(null)
                    || reviewState.getStatusCode() == 2
                    && !viewer.hasReviewed(viewer.settings.getUserName()))) {
            String key = reviewState.getStatusCode() == 2
                    ? "AppReviewRequiredByUser" : "AppReviewRequired";

            UiUtils.showMessage(viewer.getMainFrame(), Messages.getMessage(key),
                    Messages.getMessage("AppTitle"), JOptionPane.OK_OPTION);

            return false;
        }

        // pagesChanged is cleared first, so only this annotation check can set it again.
        reviewState.setPagesChanged(false);
        // If the annotation check fails, the two approval keys are blocked for unprivileged users,
        // while privileged users get a notice and are marked as having changed pages. Every key
        // except 00001_0000000002 then gets the annotated comment.
        if (!viewer.checkAnnotations((Component) viewer.getViewerWindow().navigator, true)) {
            if (id.equals("00001_0000000003") || id.equals("00001_0000000005")) {
                if (!reviewState.isPrivileged()) {
                    UiUtils.showMessage(viewer.getMainFrame(), Messages.getMessage("AppApprovalBlockedByAnnotations"),
                            Messages.getMessage("AppTitle"), JOptionPane.OK_OPTION);

                    return false;
                } else {
                    UiUtils.showMessage(viewer.getMainFrame(), Messages.getMessage("AppOnlyConditionalPossible"),
                            Messages.getMessage("AppTitle"), JOptionPane.INFORMATION_MESSAGE);
                }
            }

            if (reviewState.isPrivileged()) {
                reviewState.setPagesChanged(true);
            }

            if (!id.equals("00001_0000000002")) {
                reviewState.currentState.setComment(Messages.getMessage("AppAnnotated"));
            }
        }

        // forced is reset before each check, so it reflects only the current annotations.
        reviewState.setForced(false);
        // With a non-zero count from the settings, invalid annotations block the two reject keys
        // and mark the action forced for the others. Valid annotations set the annotated comment.
        // Key 00001_0000000002 is then refused, and any other key marks a pending change.
        if (viewer.settings.getCount() != 0) {
            if (!viewer.areAnnotationsValid()) {
                if (id.equals("00001_0000000001") 
                        || id.equals("00001_0000000004")) {
                    UiUtils.showMessage(viewer.getMainFrame(), Messages.getMessage("AppRejectionBlockedByAnnotations"),
                        Messages.getMessage("AppTitle"), JOptionPane.OK_OPTION);

                    return false;
                }
                reviewState.setForced(true);
            } else {
                reviewState.currentState.setComment(Messages.getMessage("AppAnnotated"));
            }

            if (id.equals("00001_0000000002")) {
                UiUtils.showMessage(viewer.getMainFrame(), Messages.getMessage("AppNoCommentsUseAnnotations"),
                        Messages.getMessage("AppTitle"), JOptionPane.OK_OPTION);

                return false;
            } else {
                reviewState.markPendingChange(true);
            }
        }

        return true;
    }

    /**
     * The select methods only move the combo selection after canApply agrees; nothing is saved
     * until save runs.
     */
    void selectApprove() {
        if (canApply("00001_0000000003")) {
            approvalCombo.setSelectedItem(reviewState.findState("00001_0000000003"));
        }
    }

    /**
     * Unlike selectApprove, this applies the state to the secondary image through applyApproval.
     */
    void applyApprove() {
        if (canApply("00001_0000000003")) {
            applyApproval("00001_0000000003");
        }
    }

    void applyReject() {
        if (canApply("00001_0000000001")) {
            applyApproval("00001_0000000001");
        }
    }

    /**
     * The checkbox is ticked even if canApply refused the selection; refreshCommentState then
     * decides whether the checkbox and comment area are shown.
     */
    void onApproveWithComments(ActionEvent e) {
        selectApprove();
        allowCommentBox.setSelected(true);
        refreshCommentState();
    }

    void onZoom100(ActionEvent e) {
        try {
            // zoomToFit gets the boolean setting 73 from the viewer settings, false by default;
            // any exception becomes an error dialog.
            viewer.getViewerWindow().navigator.zoomToFit(viewer.settings.getBoolSetting(73, false));
        } catch (Exception ex) {
            UiUtils.showError(this, Messages.getMessage("ZoomFitError"), ex);
        }
    }

    void selectApproveAll() {
        if (canApply("00001_0000000005")) {
            approvalCombo.setSelectedItem(
                    reviewState.findState("00001_0000000005"));
        }
    }

    void selectComment() {
        if (canApply("00001_0000000002")) {
            approvalCombo.setSelectedItem(reviewState.findState("00001_0000000002"));
        }
    }

    void selectReject() {
        if (canApply("00001_0000000001")) {
            approvalCombo.setSelectedItem(reviewState.findState("00001_0000000001"));
        }
    }

    void selectForcedReject() {
        if (canApply("00001_0000000004")) {
            approvalCombo.setSelectedItem(reviewState.findState("00001_0000000004"));
        }
    }

    void onApprovalChanged() {
        // Changes caused by populate filling the combo box are ignored here.
        if (updating) {
            return;
        }

        try {
            // finished stays true only in the cases that should end with the information message
            // at the bottom.
            boolean finished = true;

            boolean editable = false;
            boolean available = false;

            if (reviewState != null) {
                boolean propagate = false;
                editable = reviewState.hasOpenState();
                available = editable && ComponentUtils.isApprovalAllowed(permission);
                if (available) {
                    // A selection with a null or empty key is not accepted, and the combo box goes
                    // back to the stored approver.
                    if(this.approvalCombo.getSelectedItem() != null &&
                            ((KeyValueItem)approvalCombo.getSelectedItem()).key !=null
                        && ((KeyValueItem)approvalCombo.getSelectedItem()).key.length() > 0) {
                        if (Log.enabled)
                            Log.log("Set approval id: " +
                                    ((KeyValueItem) approvalCombo.getSelectedItem()).key);
                        // propagate is true only when the selection differs from the stored
                        // approver.
                        propagate = !approvalCombo.getSelectedItem().equals(reviewState.currentState.getApprover());
                        // In the sidebar the stored approver is left alone, and rule breaches put
                        // the combo box back on it: a forced state blocks the reject keys, and a
                        // pending change blocks 00001_0000000002. Pages already changed with an
                        // approval key only show a notice.
                        if(sidebar) {
                            if(propagate) {
                                String id = ((KeyValueItem)approvalCombo.getSelectedItem()).key;
                                if (reviewState.isForced() && (id.equals("00001_0000000001")
                                        || id.equals("00001_0000000004"))) {
                                    UiUtils.showMessage(this, Messages.getMessage("AppRejectionBlockedByAnnotations"),
                                        Messages.getMessage("AppTitle"), JOptionPane.OK_OPTION);

                                    approvalCombo.setSelectedItem(reviewState.currentState.getApprover());
                                }

                                if(reviewState.hasPendingChange()
                                        && id.equals("00001_0000000002")) {
                                    UiUtils.showMessage(this, Messages.getMessage("AppNoCommentsUseAnnotations"),
                                        Messages.getMessage("AppTitle"), JOptionPane.OK_OPTION);

                                    approvalCombo.setSelectedItem(reviewState.currentState.getApprover());
                                }

                                if(reviewState.isPagesChanged()
                                        && (id.equals("00001_0000000003") || id.equals("00001_0000000005"))) {
                                    UiUtils.showMessage(this, Messages.getMessage("AppOnlyConditionalPossible"),
                                        Messages.getMessage("AppTitle"), JOptionPane.OK_OPTION);
                                }
                            }
                        } else {
                            // Outside the sidebar the selection is written into the session state
                            // at once.
                            reviewState.currentState.setApprover((KeyValueItem) approvalCombo.getSelectedItem());
                        }

                        updateCommentVisibility();
                        refresh();
                    } else {
                        approvalCombo.setSelectedItem(reviewState.currentState.getApprover());
                    }

                    finished = false;
                } else {
                    // When approval is not allowed, a selection that differs from the stored
                    // approver is put back and the message is shown. If the stored approver is
                    // already selected, the message is suppressed unless that approver is the
                    // 00001_0000000002 state.
                    if (!reviewState.currentState.getApprover().equals(
                            (KeyValueItem) approvalCombo.getSelectedItem())) {
                        approvalCombo.setSelectedItem(reviewState.currentState.getApprover());
                    } else if(!reviewState.currentState.getApprover().equals(
                            reviewState.findState("00001_0000000002"))) {
                        finished = false;
                    }
                }

                // After an accepted selection the sidebar prompts for a comment and focuses it.
                // Otherwise the approval dialog is opened, with a repopulate if it reports true;
                // if it reports false and the approver changed, the comment prompt is used
                // instead.
                if (available && !finished) {
                    if (sidebar) {
                        if (commentPane.getText().trim().length() == 0) {
                            commentPane.setText(Messages.getMessage("AppPromptForComment"));
                        }

                        commentPane.requestFocus();
                    } else if (viewer.openApprovalDialog()) {
                        populate();
                    } else if (propagate) {
                        if (commentPane.getText().trim().length() == 0) {
                            commentPane.setText(Messages.getMessage("AppPromptForComment"));
                        }

                        commentPane.requestFocus();
                    }
                }
            } else {
                // Without a session the single placeholder entry is selected again.
                approvalCombo.setSelectedIndex(0);
            }

            if (finished) {
                // If a state is open but the user lacks permission, editable and available differ
                // and the mode error is shown; otherwise the non-pending error is shown.
                UiUtils.showMessage(this, Messages.getMessage(editable != available ?
                        "AppDiffModeError" : "AppNonPendingError"),
                        Messages.getMessage("AppTitle"), JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            UiUtils.showError(this, Messages.getMessage("AppUpdateError"), t);
        }
    }

    final void syncPageModeButtons() {
        currentPageButton.setSelected(pageMode == 0);
        allPagesButton.setSelected(pageMode == 1);
        selectedPagesButton.setSelected(pageMode == 2);
        // The range field is shown only in mode 2, and the pages panel is validated then so the
        // field that just appeared is laid out.
        pageRangeField.setVisible(pageMode == 2);
        markedPagesField.setEnabled(pageMode == 3);
        markedPagesButton.setSelected(pageMode == 3);
        if (pageMode == 2)
            pagesPanel.validate();
    }

    void setPageMode(int mode) {
        boolean selectRange = false;

        // Choosing the mode that is already active skips the refill below and only resyncs the
        // buttons.
        if (mode != pageMode) {
            pageMode = mode;

            // Entering mode 2 refills the range field from the session unless the session returns
            // null, which keeps the old text. The text is then selected, and focus is requested
            // after the buttons are synced so the field is visible by then.
            if (pageMode == 2) {
                String str = reviewState != null ?
                        reviewState.getApprovedPageRanges(false, DocumentPage.isCompleted(
                            reviewState.currentState.getApprover().key)) : null;

                if (str != null) {
                    pageRangeField.setText(str);
                }

                pageRangeField.selectAll();
                selectRange = true;
            }
            // Entering mode 3 refills the marked field with the marked-page ranges; a null result
            // keeps the previous text.
            if (pageMode == 3) {
                String str = reviewState != null ? reviewState.getApprovedPageRanges(true, DocumentPage.isCompleted(
                        reviewState.currentState.getApprover().key)) : null;

                if (str != null) {
                    markedPagesField.setText(str);
                }
            }
        }

        syncPageModeButtons();

        if (selectRange) {
            pageRangeField.requestFocus();
        }
    }
}
