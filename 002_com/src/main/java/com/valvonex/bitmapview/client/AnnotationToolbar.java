/*
 * Builds a Swing panel of annotation tool buttons for an AnnotationSource session shown in an
 * EditorCanvas, and turns button presses and popup menu choices into calls on the session. The
 * constructor styles each button, lays the buttons out as a titled horizontal row or a vertical
 * stack, loads the stored sort choices, and registers callbacks on the session and its settings.
 * Cached counts and modes live in fields and are changed through setters, each of which calls
 * updateButtonStates to work out visibility and enabled state from the cache and the live
 * settings. The context and copy menus are parallel arrays handed to ComponentFactory with one
 * shared listener. Each popup is shown after swapLookAndFeel, with restoreLookAndFeel in a finally
 * block.
 */
package com.valvonex.bitmapview.client;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

// ── AnnotationToolbar: Swing toolbar for annotation tools ──

public final class AnnotationToolbar extends JPanel {

    /**
     * Canvas that is repainted after updates and navigation, and the parent for most error
     * dialogs.
     */
    EditorCanvas viewer;

    /**
     * The delete button is enabled only when editing is allowed, the tools are enabled and an
     * annotation is selected.
     */
    private JButton deleteButton = new JButton();
    JToggleButton rectButton = new JToggleButton();
    JToggleButton ovalButton = new JToggleButton();
    JToggleButton freehandButton = new JToggleButton();
    JToggleButton lineButton = new JToggleButton();
    JToggleButton arrowButton = new JToggleButton();
    JToggleButton highlightButton = new JToggleButton();
    JToggleButton noteButton = new JToggleButton();
    /**
     * Stays selected while settings key 107 is false; it sits in reviewPanel, which exists only in
     * the horizontal layout.
     */
    private JToggleButton hideAllToggle = new JToggleButton();
    /**
     * Enabled only when there is another annotation to move to; its tooltip shows the current sort
     * choices.
     */
    JButton nextButton = new JButton();
    /**
     * Its icons switch between the update pair and the save pair, depending on whether the session
     * has unsaved annotations.
     */
    private JButton updateButton = new JButton();

    AnnotationSource session = null;
    /**
     * Built again on every call to showSortMenu.
     */
    private JPopupMenu sortMenu;
    /**
     * The five tools other than rectangle and note live in exactly one of these two panels at a
     * time, chosen by updateModeButtons.
     */
    private JPanel normalToolPanel, compactToolPanel;
    private JPanel modePanel;
    /**
     * Stays null in the vertical layout, so any code that uses it must check for null first.
     */
    private JPanel reviewPanel = null;
    private JPanel toolPanel;

    /**
     * Starts at -1 so the first setSortIndex call in the constructor always differs and sets the
     * tooltip; it indexes sortLabels (0..3).
     */
    int sortIndex = -1;
    /**
     * Starts at -1 for the same reason as sortIndex; it indexes dateSortLabels (0..1).
     */
    private int dateSortIndex = -1;
    /**
     * Order matters: position i labels sort menu item i, whose action command is the string of i.
     */
    final String[] sortLabels = {
            Messages.getMessage("AnnSortDate"), Messages.getMessage("AnnSortThread"), Messages.getMessage("AnnSortThreadFit"), Messages.getMessage("AnnSortAreaFit")
    };
    /**
     * Position i becomes a sort menu item with action command i + 4, so the two groups share one
     * listener without clashing.
     */
    private final String[] dateSortLabels = {
            Messages.getMessage("DateSortModification"), Messages.getMessage("DateSortCreation")
    };
    /**
     * Initialised from session.getToolMode; when ToolModes.isReviewMode accepts it, the tool
     * enable state follows setting 107 instead of dateSortMode.
     */
    int sortMode = 0;
    /**
     * Any non-zero value enables the tools outside review mode; zero disables them.
     */
    int dateSortMode = 1;
    int groupMode = 0;
    /**
     * Cached annotation count, used only to decide whether nextButton has a target.
     */
    int annotationCount = 0;
    /**
     * True while the session reports a selected annotation; it gates deleteButton and nextButton.
     */
    boolean hasCurrent = false;
    /**
     * Appended to the last tooltip line of nextButton in updateTooltip.
     */
    private String reverseSuffix = ComponentFactory.rightClickTip;

    private Icon updateIcon, updateDisabledIcon, saveIcon, saveDisabledIcon;
    private ActionListener sortListener, menuListener;

    /**
     * Builds the panel in a fixed order: icons and button styling first, then the stored sort
     * indices, then the layout, then the cached state and listeners. updateModeButtons and
     * updateButtonStates run last, so every button starts out with a correct parent, visibility
     * and enabled state.
     */
    public AnnotationToolbar(AnnotationSource session, EditorCanvas viewer, boolean horizontal) {
        this.session = session;
        this.viewer = viewer;
        // These four icons are swapped onto updateButton by updateUpdateIcon; styleButton below
        // only sets its starting pair.
        updateIcon = UiUtils.loadIcon("Update20.gif", this);
        updateDisabledIcon = UiUtils.loadIcon("Update20Disabled.gif", this);
        saveIcon = UiUtils.loadIcon("Save20.png", this);
        saveDisabledIcon = UiUtils.loadIcon("Save20Disabled.png", this);
        ComponentFactory.styleButton(deleteButton, this, "Del20.gif", "Del20Disabled.gif", "AnnDeleteTT2", null, new MenuItemActionListener(this), null, null);
        ComponentFactory.styleButton(rectButton, this, "Rectangle20.png", "Rectangle20Disabled.png", null, new StringBuilder("<html>&nbsp;").append(Messages.getMessage("AnnRectTT")).append("<br>&nbsp;").append(Messages.getMessage("AnnAddTT")).append("</html>").toString(), null, null, new ToolMouseListenerA(this));
        ComponentFactory.styleButton(ovalButton, this, "Oval20.png", "Oval20Disabled.png", null, new StringBuilder("<html>&nbsp;").append(Messages.getMessage("AnnOvalTT")).append("<br>&nbsp;").append(Messages.getMessage("AnnAddTT")).append("</html>").toString(), null, null, new ToolMouseListenerB(this));
        ComponentFactory.styleButton(freehandButton, this, "Freehand20.png", "Freehand20Disabled.png", null, new StringBuilder("<html>&nbsp;").append(Messages.getMessage("AnnFreehandTT")).append("<br>&nbsp;").append(Messages.getMessage("AnnAddTT")).append("</html>").toString(), null, null, new ToolMouseListenerC(this));
        ComponentFactory.styleButton(lineButton, this, "Line20.png", "Line20Disabled.png", null, new StringBuilder("<html>&nbsp;").append(Messages.getMessage("AnnLineTT")).append("<br>&nbsp;").append(Messages.getMessage("AnnAddTT")).append("</html>").toString(), null, null, new ToolMouseListenerD(this));
        ComponentFactory.styleButton(arrowButton, this, "Arrow20.png", "Arrow20Disabled.png", null, new StringBuilder("<html>&nbsp;").append(Messages.getMessage("AnnArrowTT")).append("<br>&nbsp;").append(Messages.getMessage("AnnAddTT")).append("</html>").toString(), null, null, new ToolMouseListenerE(this));
        ComponentFactory.styleButton(highlightButton, this, "Highlight20.png", "Highlight20Disabled.png", null, new StringBuilder("<html>&nbsp;").append(Messages.getMessage("AnnHighlightTT")).append("<br>&nbsp;").append(Messages.getMessage("AnnAddTT")).append("</html>").toString(), null, null, new ToolMouseListenerF(this));
        ComponentFactory.styleButton(noteButton, this, "Note20.png", "Note20Disabled.png", null, new StringBuilder("<html>&nbsp;").append(Messages.getMessage("AnnNoteTT")).append("<br>&nbsp;").append(Messages.getMessage("AnnAddTT")).append("</html>").toString(), null, null, new ToolMouseListenerG(this));
        ComponentFactory.styleButton(updateButton, this, "Update20.gif", "Update20Disabled.gif", null, new StringBuilder("<html>&nbsp;").append(Messages.getMessage("AnnUpdateTT")).append("<br>&nbsp;").append(Messages.getMessage("AnnUpdate2TT")).append("</html>").toString(), new RevertActionListener(this), null, null);
        ComponentFactory.styleButton(nextButton, this, "Down20.gif", "Down20Disabled.gif", null, new StringBuilder("<html>&nbsp;").append(Messages.getMessage("AnnNoteTT")).append("<br>&nbsp;").append(Messages.getMessage("AnnAddTT")).append("</html>").toString(), null, null, new PageMouseListener(this));
        ComponentFactory.styleButton(hideAllToggle, this, "annotations-do-not-show.png", null, null, Messages.getMessage("AnnShowNoneTT"), new ToolbarActionListener(this), null, null);
        // Setting key 4 defaults to sort index 1 and key 54 to date sort index 0; getOrPutInt's
        // name suggests the default is also stored.
        if (session != null) {
            setSortIndex(session.settings.getOrPutInt(4, 1));
            setDateSortIndex(session.settings.getOrPutInt(54, 0));
        }
        setAlignmentX(0.0f);

        // The flag picks the box axis. Horizontal places everything in one titled row; vertical
        // stacks the mode panel, the actions and the compact tools.
        setLayout(new BoxLayout(this, horizontal ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
        setOpaque(false);

        JPanel actionPanel = ComponentFactory.createRow();
        modePanel = new AnnotationModePanel(session);
        toolPanel = ComponentFactory.createRow();
        // Only the horizontal layout gets the review panel with the hide-all toggle; in the
        // vertical layout modePanel is added straight to the toolbar below.
        if (horizontal) {
            reviewPanel = ComponentFactory.createRow();
            reviewPanel.add(hideAllToggle);
            reviewPanel.add(ComponentFactory.createSpacer());
            actionPanel.add(reviewPanel);
            actionPanel.add(modePanel);
        }
        actionPanel.add(toolPanel);
        toolPanel.add(rectButton, null);
        // normalToolPanel sits between rectangle and note; updateModeButtons fills it or leaves it
        // empty.
        normalToolPanel = ComponentFactory.createRow();
        toolPanel.add(normalToolPanel);
        toolPanel.add(ComponentFactory.createSpacer());
        compactToolPanel = ComponentFactory.createRow();
        // In the vertical layout compactToolPanel is added to the toolbar itself, below
        // actionPanel, instead of inside toolPanel.
        if (horizontal) {
            toolPanel.add(compactToolPanel);
        }
        toolPanel.add(noteButton, null);
        toolPanel.add(ComponentFactory.createSpacer());
        toolPanel.add(deleteButton, null);
        toolPanel.add(ComponentFactory.createSpacer());
        toolPanel.add(nextButton, null);
        toolPanel.add(ComponentFactory.createSpacer());
        toolPanel.add(updateButton, null);

        if (horizontal) {
            JPanel titledPanel;
            (titledPanel = ComponentFactory.createRow()).setLayout(new BoxLayout(titledPanel, BoxLayout.Y_AXIS));
            ComponentFactory.setTitle(titledPanel, Messages.getMessage("AnnToolsTitle"));
            add(ComponentFactory.createHorizontalGap());
            titledPanel.add(actionPanel);
            add(titledPanel);
            add(ComponentFactory.createHorizontalGap());
        } else {
            add(modePanel);
            add(actionPanel);
            add(compactToolPanel);
        }
        // Menu listeners are created once and reused by every popup this class builds.
        sortListener = new MenuItemListener(this);
        menuListener = new AnnotationToolbarMenuListener(this);
        // Seeds the cached count, tool mode and selection flag from the session so that the first
        // updateButtonStates call sees real values.
        if (session != null) {
            annotationCount = session.getAnnotations(false, false, false).size();
            sortMode = session.getToolMode();
            hasCurrent = session.getSelected() != null;
            session.settings.addListener(105, new RefreshCallback(this));
            session.settings.addListener(107, new AnnotationButtonStateCallback(this));
            session.addListener(new ViewEventAdapter(this));
        }
        updateModeButtons();
        updateButtonStates();
    }

    /**
     * Empties the panel, then adds the oval, freehand, line, arrow and highlight buttons in that
     * order, with a spacer after each one only when the flag is set. Because a Swing component has
     * one parent, adding a button here takes it out of whichever panel held it before.
     */
    private void fillToolButtons(JPanel pane, boolean enabled) {
        pane.removeAll();

        pane.add(ovalButton, null);
        if (enabled) {
            pane.add(ComponentFactory.createSpacer());
        }

        pane.add(freehandButton, null);
        if (enabled) {
            pane.add(ComponentFactory.createSpacer());
        }
        pane.add(lineButton, null);
        if (enabled) {
            pane.add(ComponentFactory.createSpacer());
        }
        pane.add(arrowButton, null);
        if (enabled) {
            pane.add(ComponentFactory.createSpacer());
        }
        pane.add(highlightButton, null);
        if (enabled) {
            pane.add(ComponentFactory.createSpacer());
        }
    }


    /**
     * The compact layout is on when Annotation.enabledE is set and boolean setting 52 is true. The
     * tools then go into compactToolPanel with spacers; otherwise they go into normalToolPanel
     * without spacers. The panel that is not used is emptied and hidden.
     */
    final void updateModeButtons() {
        boolean enabled;
        if (enabled = Annotation.enabledE && session.settings.getBoolSetting(52, false)) {
            normalToolPanel.removeAll();
            fillToolButtons(compactToolPanel, true);
        } else {
            compactToolPanel.removeAll();
            fillToolButtons(normalToolPanel, false);
        }
        normalToolPanel.setVisible(!enabled);
        compactToolPanel.setVisible(enabled);
    }


    /**
     * Works out button state from the cached fields and live settings, and must run again after
     * any of them changes; each setter below does this.
     */
    final void updateButtonStates() {
        updateUpdateIcon();
        boolean enabled = Annotation.enabledE && session.settings.getBoolSetting(52, false);

        // Setting 53 picks the single tool shown when the compact layout is off: 0 rectangle, 1
        // line, 3 freehand, 4 oval, 5 arrow, 6 highlight. The same numbers are the tool offsets in
        // the context menu. If Annotation.enabledE is false, mode 0 is forced and only the
        // rectangle shows.
        int mode = Annotation.enabledE ? session.settings.getOrPutInt(53, 0) : 0;
        rectButton.setVisible(enabled || mode == 0);
        ovalButton.setVisible(enabled || mode == 4);
        freehandButton.setVisible(enabled || mode == 3);
        lineButton.setVisible(enabled || mode == 1);
        arrowButton.setVisible(enabled || mode == 5);
        highlightButton.setVisible(enabled || mode == 6);

        boolean editable = session.canEdit((Component) null);
        // In review mode the tools follow setting 107 (default true); otherwise they are enabled
        // when dateSortMode is non-zero.
        boolean enable = ToolModes.isReviewMode(sortMode) ? session.settings.getBoolSetting(107, true) : dateSortMode != 0;

        rectButton.setEnabled(editable && enable);
        ovalButton.setEnabled(editable && enable);
        freehandButton.setEnabled(editable && enable);
        lineButton.setEnabled(editable && enable);
        arrowButton.setEnabled(editable && enable);
        highlightButton.setEnabled(editable && enable);
        noteButton.setEnabled(editable && enable);
        deleteButton.setEnabled(editable && enable && hasCurrent);

        // nextButton needs a target. With 3 annotations it is enabled; with 1 annotation it is
        // enabled only if that one is not already selected; with 0 it stays disabled.
        nextButton.setEnabled(enable && (annotationCount > 1 || annotationCount == 1 && !hasCurrent));
        updateButton.setEnabled(enable);
        if (reviewPanel != null) {
            hideAllToggle.setSelected(!session.settings.getBoolSetting(107, true));
            reviewPanel.setVisible(ToolModes.isReviewMode(sortMode));
        }
        // a drawing tool cannot stay active while editing is not allowed
        if (!editable && EditorCanvas.isDrawingMode(session.settings.getDisplayMode())) {
            session.settings.setDisplayMode(1);
        }
    }

    /**
     * Shows the save icons while the session has unsaved annotations and the update icons
     * otherwise, and sets the disabled icon to match.
     */
    private void updateUpdateIcon() {
        boolean needSave = session.hasUnsavedAnnots(false);
        updateButton.setIcon(needSave ? saveIcon : updateIcon);
        updateButton.setDisabledIcon(needSave ? saveDisabledIcon : updateDisabledIcon);
    }


    /**
     * Asks the session again for the annotation count and selection and stores both.
     * updateButtonStates runs even when nothing changed, so settings changes still reach the
     * buttons.
     */
    void refreshAnnotationCount() {
        int current = session.getAnnotations(false, false, true).size();
        boolean selected = session.getSelected() != null;
        if (annotationCount != current || hasCurrent != selected) {
            annotationCount = current;
            hasCurrent = selected;
        }

        updateButtonStates();
    }

    /**
     * Both this setter and the two below do nothing when the value is unchanged, so repeated
     * notifications do not recompute button state.
     */
    void setSortMode(int tool) {
        if (tool != sortMode) {
            sortMode = tool;
            updateButtonStates();
        }
    }


    /**
     * Also refreshes annotationCount before storing the new mode, so nextButton is judged against
     * the current list.
     */
    void setDateSortMode(int tool) {
        if (tool != dateSortMode) {
            annotationCount = session.getAnnotations(false, false, false).size();
            dateSortMode = tool;
            updateButtonStates();
        }
    }


    void setGroupMode(int tool) {
        if (tool != groupMode) {
            groupMode = tool;
            updateButtonStates();
        }
    }


    /**
     * Selects the toggle whose display mode matches the current one: 9 rectangle, 19 oval, 16
     * freehand, 18 line, 20 arrow, 10 note, 21 highlight. Any other mode clears all seven.
     */
    void syncToolSelection() {
        int tool = session.settings.getDisplayMode();
        rectButton.setSelected(9 == tool);
        ovalButton.setSelected(19 == tool);
        freehandButton.setSelected(16 == tool);
        lineButton.setSelected(18 == tool);
        arrowButton.setSelected(20 == tool);
        noteButton.setSelected(10 == tool);
        highlightButton.setSelected(21 == tool);
    }


    /**
     * If applyUpdate throws, the repaint is skipped and the error is shown in a dialog.
     */
    final void refresh() {
        try {
            session.applyUpdate();
            viewer.repaint();
        } catch (Exception e) {
            UiUtils.showError(this, Messages.getMessage("AnnUpdateError"), e);
        }

    }

    /**
     * Each tool handler sets its display mode. Unless Shift is held (modifier bit 1), it also
     * clears the selection, so a Shift-press keeps the current annotation selected.
     */
    final void onRectanglePressed(MouseEvent e) {
        session.settings.setDisplayMode(9);
        if ((e.getModifiers() & 0x1) == 0) {
            session.deselect(null);
        }
    }

    final void onOvalPressed(MouseEvent e) {
        session.settings.setDisplayMode(19);
        if ((e.getModifiers() & 0x1) == 0) {
            session.deselect(null);
        }
    }

    final void onFreehandPressed(MouseEvent e) {
        session.settings.setDisplayMode(16);
        if ((e.getModifiers() & 0x1) == 0) {
            session.deselect(null);
        }
    }

    final void onLinePressed(MouseEvent e) {
        session.settings.setDisplayMode(18);
        if ((e.getModifiers() & 0x1) == 0) {
            session.deselect(null);
        }
    }

    final void onArrowPressed(MouseEvent e) {
        session.settings.setDisplayMode(20);
        if ((e.getModifiers() & 0x1) == 0) {
            session.deselect(null);
        }
    }

    final void onHighlightPressed(MouseEvent e) {
        session.settings.setDisplayMode(21);
        if ((e.getModifiers() & 0x1) == 0) {
            session.deselect(null);
        }
    }

    final void onNotePressed(MouseEvent e) {
        session.settings.setDisplayMode(10);
        if ((e.getModifiers() & 0x1) == 0) {
            session.deselect(null);
        }
    }

    /**
     * Hands the offset and page limit to goToAnnotation with both trailing flags set to true. Any
     * Throwable, not just an Exception, ends up in an error dialog on the canvas.
     */
    final void navigateAnnotation(int offset, boolean limitToPage) {
        try {
            session.goToAnnotation(offset, limitToPage, true, true);
            viewer.repaint();
        } catch (Throwable ex) {
            UiUtils.showError(viewer, Messages.getMessage("AnnNextError"), ex);
        }

    }

    /**
     * Builds a fresh radio menu each time. Sort items 0..3 are checked against sortIndex and date
     * items against dateSortIndex. For example, with dateSortIndex 1 the second date item is
     * checked and carries action command "5". The menu opens at the right edge of nextButton.
     */
    final void showSortMenu() {
        try {
            session.swapLookAndFeel();
            sortMenu = new JPopupMenu();

            JMenuItem item;
            for (int i = 0; i < 4; i++) {
                item = sortMenu.add(new JRadioButtonMenuItem(sortLabels[i], i == sortIndex));
                item.setActionCommand(String.valueOf(i));
                item.addActionListener(sortListener);
            }
            sortMenu.addSeparator();

            for (int i = 0; i < 2; i++) {
                item = sortMenu.add(new JRadioButtonMenuItem(dateSortLabels[i], i == dateSortIndex));
                item.setActionCommand(String.valueOf(i + 4));
                item.addActionListener(sortListener);
            }

            sortMenu.show(nextButton, nextButton.getWidth(), 0);
        } finally {
            session.restoreLookAndFeel();
        }
    }


    /**
     * Flips boolean setting 107, whose default is true. The button state is then expected to
     * update through the settings listener the constructor registered on key 107.
     */
    void toggleHideAll() {
        session.settings.setBoolSetting(107, !session.settings.getBoolSetting(107, true));
    }

    /**
     * Adds five radio items with action commands "0" to "4". The one checked is the item whose
     * label matches the current user's status on the thread's root annotation, looked up as the
     * message for "AnnStatus" plus that status. If the user has no status, no item is checked.
     */
    private void addStatusItems(JPopupMenu menu, Annotation ann) {
        String[] statuses = {Messages.getMessage("AnnStatusNone"), Messages.getMessage("AnnStatusAccepted"), Messages.getMessage("AnnStatusRejected"), Messages.getMessage("AnnStatusCancelled"), Messages.getMessage("AnnStatusCompleted")};
        ReviewStatusListener listener = new ReviewStatusListener(this, ann);
        String status;
        if ((status = ann.findRoot().getStatusOf(session.settings.getUserName())) != null) {
            status = Messages.getMessage("AnnStatus" + status);
        }
        JMenuItem item;
        for (int i = 0; i < 5; i++) {
            ImageIcon icon = AnnotationFrame2.iconForState(statuses[i], this);
            item = menu.add(new JRadioButtonMenuItem(statuses[i], icon, statuses[i].equals(status)));
            item.setActionCommand(String.valueOf(i));
            item.addActionListener(listener);
        }
    }

    /**
     * Does nothing when no annotation is selected. Otherwise it lists the status choices and then,
     * if there are status replies, one read-only item per reply with its label, state and a date
     * tooltip. The menu opens to the right of the component that sent the event.
     */
    public final void showAnnotationMenu(AWTEvent e) {
        try {
            Annotation ann;
            if ((ann = session.getSelected()) == null) {
                return;
            }
            session.swapLookAndFeel();
            JPopupMenu menu = new JPopupMenu();
            addStatusItems(menu, ann);
            Collection list;
            if ((list = ann.getStatusReplies()) != null) {
                menu.addSeparator();
                for (Annotation reply : (Collection<Annotation>) list) {
                    String label = Messages.getMessage("AnnStatus" + reply.state);
                    label = reply.getLabel() + ": " + label + " ";
                    ImageIcon icon = AnnotationFrame2.iconForState(reply.state, this);
                    JMenuItem item;
                    (item = new JMenuItem(label, icon)).setToolTipText(reply.getDateTimeText());
                    menu.add(item);
                }
            }
            Component source = (Component) e.getSource();
            menu.show(source, source.getWidth(), 0);
        } finally {
            session.restoreLookAndFeel();
        }
    }

    /**
     * Returns at once when the session does not allow editing. The menu rows come from four
     * parallel arrays of 34 entries: a null label means a separator, and a row code of -1 marks a
     * row with no command.
     */
    public final void showContextMenu(MouseEvent e, int pageIndex) {
        if (!session.canEdit((Component) null)) {
            return;
        }

        boolean showCount = AnnotationFrame2.showCharCount;
        boolean showSequence = session.settings.getBoolSetting(65, false);

        boolean compact = Annotation.enabledE && session.settings.getBoolSetting(52, false);
        // Page-dependent rows are disabled when pageIndex is 2 or -1.
        boolean enabled = Annotation.enabledE && pageIndex != 2 && pageIndex != -1;
        Annotation pageAnnot;
        // pageAnnot is the hovered annotation. Selection-dependent rows use it, while
        // reviewStatusMenu, canReplaceText and canDelete also depend on the selected annotation.
        boolean hasSelection = (pageAnnot = session.getHoverAnnotation()) != null;
        boolean colorsEditable = session.settings.useDefaultColor;
        Annotation current = session.getSelected();
        boolean canReplaceText = hasSelection;
        JMenu reviewStatusMenu = null;
        boolean hasStatus = false;
        boolean canDelete = hasSelection;
        if (current != null) {
            reviewStatusMenu = new JMenu(Messages.getMessage("AnnReviewStatus"));
            addStatusItems(reviewStatusMenu.getPopupMenu(), current);
            if (current.findRoot().getStatusOf(session.settings.getUserName()) != null) {
                hasStatus = true;
            }
            canReplaceText &= current.isEditable();
            canDelete &= current.isDisplayable();
        }
        boolean needSave = session.hasUnsavedAnnots(false);
        // Labels, command codes, enabled flags and icons are parallel arrays; a null label is a separator
        Object[] labels = {Messages.getMessage("AnnRectTT"), Messages.getMessage("AnnOvalTT"), Messages.getMessage("AnnFreehandTT"), Messages.getMessage("AnnLineTT"), Messages.getMessage("AnnArrowTT"), Messages.getMessage("AnnHighlightTT"), null,
                Messages.getMessage(compact ? "AnnOptionsHide" : "AnnOptionsShow"), null,
                Messages.getMessage("AnnUpdate"), Messages.getMessage("AnnSave"), Messages.getMessage("AnnRevert"), null,
                Messages.getMessage("AnnNewRectGlobal"), null,
                Messages.getMessage("AnnDeleteTT2"), Messages.getMessage("AnnReply"), Messages.getMessage("AnnReplyCopy"), Messages.getMessage("AnnDuplicateTT"), Messages.getMessage("AnnReplaceTextTT"), Messages.getMessage("AnnCopyTextTT"), null,
                Messages.getMessage("AnnColorChange"), Messages.getMessage("AnnColorReset"), null,
                Messages.getMessage("AnnColorDefaultNote"), Messages.getMessage("AnnColorDefaultRect"), Messages.getMessage("AnnColorDefaultBoth"), Messages.getMessage("AnnColorDefaultsReset"), null,
                reviewStatusMenu, null,
                Messages.getMessage(showCount ? "AnnCountHide" : "AnnCountShow"),
                Messages.getMessage(showSequence ? "AnnSeqLabelHide" : "AnnSeqLabelShow")
        };
        // Each code packs the page into the bits above the low 8 and the command into the low
        // byte. For page 2 the oval row is (2 << 8) + 100 + 4 = 616. Tool rows use 100 plus the
        // same number as setting 53. Update and Save share offset 8. The review status submenu row
        // gets -1.
        int[] rowCodes = {
                (pageIndex << 8) + 100, (pageIndex << 8) + 100 + 4, (pageIndex << 8) + 100 + 3, (pageIndex << 8) + 100 + 1, (pageIndex << 8) + 100 + 5,
                (pageIndex << 8) + 100 + 6, -1, (pageIndex << 8) + 14, -1, (pageIndex << 8) + 8, (pageIndex << 8) + 8, (pageIndex << 8) + 10, -1, (pageIndex << 8) + 13,
                -1, pageIndex << 8, (pageIndex << 8) + 11, (pageIndex << 8) + 12, (pageIndex << 8) + 9, (pageIndex << 8) + 15, (pageIndex << 8) + 16, -1, (pageIndex << 8) + 1,
                (pageIndex << 8) + 2, -1, (pageIndex << 8) + 3, (pageIndex << 8) + 4, (pageIndex << 8) + 5, (pageIndex << 8) + 6, -1, -1, -1, (pageIndex << 8) + 7,
                (pageIndex << 8) + 17
        };
        // In the compact layout the tool rows are disabled, since every tool button is already
        // visible.
        boolean toolsEnabled = !compact && enabled;
        boolean[] enabledFlags = {toolsEnabled, toolsEnabled, toolsEnabled, toolsEnabled, toolsEnabled, toolsEnabled, toolsEnabled,
                enabled, enabled, !needSave, needSave, needSave,
                true, true, true, canDelete, hasSelection, hasSelection, hasSelection, canReplaceText && hasSelection, hasSelection, hasSelection,
                colorsEditable && hasSelection, colorsEditable && hasSelection, colorsEditable && hasSelection,
                colorsEditable, colorsEditable, colorsEditable, colorsEditable, colorsEditable,
                hasSelection, hasSelection, true, true, true
        };
        // Default colours come from settings 38 and 39, which are filled with yellow and red RGB
        // values when absent; they are drawn as swatch icons on the colour-default rows.
        Color noteColor = new Color(session.settings.getOrPutInt(38, Color.yellow.getRGB()));
        Color boxColor = new Color(session.settings.getOrPutInt(39, Color.red.getRGB()));

        // The hovered annotation's swatch is built only when hasSelection is true, because
        // pageAnnot is null otherwise.
        Icon[] icons = {UiUtils.loadIcon("Rectangle20.png", this), UiUtils.loadIcon("Oval20.png", this), UiUtils.loadIcon("Freehand20.png", this), UiUtils.loadIcon("Line20.png", this), UiUtils.loadIcon("Arrow20.png", this), UiUtils.loadIcon("Highlight20.png", this), null,
                UiUtils.loadIcon("empty20.gif", this), null,
                UiUtils.loadIcon("Update20.gif", this), UiUtils.loadIcon("Save20.png", this), UiUtils.loadIcon("Undo20.gif", this), null,
                UiUtils.loadIcon("Rectangle20.png", this), null,
                UiUtils.loadIcon("Del20.gif", this), UiUtils.loadIcon("Reply20.png", this), UiUtils.loadIcon("Reply20.png", this), UiUtils.loadIcon("empty20.gif", this), UiUtils.loadIcon("empty20.gif", this), UiUtils.loadIcon("empty20.gif", this), null,
                hasSelection ? DiffModeBar.createSwatch(pageAnnot.color) : null,
                UiUtils.loadIcon("Undo20.gif", this), null,
                DiffModeBar.createSwatch(noteColor), DiffModeBar.createSwatch(boxColor), DiffModeBar.createSwatch(noteColor, boxColor), UiUtils.loadIcon("Undo20.gif", this), null,
                hasStatus
                        ? new ImageIcon(AnnotationFrame2.iconForState(current.findRoot().getStatusOf(session.settings.getUserName()), this).getImage().getScaledInstance(20, 20, 4))
                        : UiUtils.loadIcon("empty20.gif", this),
                null, UiUtils.loadIcon("empty20.gif", this), UiUtils.loadIcon("empty20.gif", this)
        };
        try {
            session.swapLookAndFeel();
            ComponentFactory.showMenuForEvent(e, labels, icons, rowCodes, enabledFlags, null, null, menuListener);
        } finally {
            session.restoreLookAndFeel();
        }
    }

    /**
     * Does nothing when the session's annotation index is 0 or not valid. Each code equals (-1 <<
     * 8) plus a low byte. For example, -0xF0 is -256 + 16, the same code the context menu gives
     * copy-text on page -1. -0xEE to -0xEB are offsets 18 to 21.
     */
    public final void showCopyMenu(MouseEvent e) {
        if (session.getAnnotIndex() == 0) {
            return;
        }
        if (!(session.isValidIndex(session.getAnnotIndex()))) {
            return;
        }
        Annotation ann = session.getSelected();
        boolean hasSelected = ann != null;
        boolean hasText = ann != null && ann.contents != null;
        boolean editable = session.canEdit((Component) null);
        Object[] labels = {Messages.getMessage("AnnCopy"), Messages.getMessage("AnnCopyAll"), null, Messages.getMessage("AnnCopyNoText"), Messages.getMessage("AnnCopyAllNoText"), null, Messages.getMessage("AnnCopyTextTT")};
        int[] rowCodes = {-0xEE, -0xED, -1, -0xEC, -0xEB, -1, -0xF0};
        // The copy-text row needs only text on the selected annotation, not edit permission.
        boolean[] enabledFlags = {hasSelected && editable, editable, hasText && editable, hasText && editable, hasText && editable, hasText && editable, hasText};
        Icon icon = UiUtils.loadIcon("empty20.gif", this);
        Icon[] icons = {icon, icon, null, icon, icon, null, icon};
        try {
            session.swapLookAndFeel();
            ComponentFactory.showMenuForEvent(e, labels, icons, rowCodes, enabledFlags, null, null, menuListener);
        } finally {
            session.restoreLookAndFeel();
        }
    }


    void undoLast() {
        try {
            session.undo();
        } catch (Exception e) {
            UiUtils.showError(this, Messages.getMessage("AnnUpdateError"), e);
        }
    }


    /**
     * Commits with a false first argument only when there are unsaved annotations and showConfirm
     * returns 0. Otherwise nothing is sent to the session.
     */
    void revertChanges() {
        try {
            boolean needSave;
            if ((needSave = session.hasUnsavedAnnots(false))
                    && UiUtils.showConfirm(this, Messages.getMessage("AnnRevertPrompt"),
                    Messages.getMessage("AnnTitle"), 0) == 0) {
                session.commitAnnotations(false, true, (String) null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            UiUtils.showError(viewer, Messages.getMessage("AnnUpdateError"), e);
        }

    }

    /**
     * Creates a reply to the selected annotation (a copy when the flag is set), then refreshes the
     * session's list before the new reply's page. Nothing happens without a selection or edit
     * permission.
     */
    void applyChange(boolean copy) {
        try {
            Annotation current = session.getSelected();
            if (current != null && session.canEdit(this)) {
                current = current.createReply(copy);
                session.refreshAnnotations();
                current.refreshPage();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            UiUtils.showError(viewer, Messages.getMessage("AnnUpdateError"), e);
        }

    }


    /**
     * Uses the hovered annotation, not the selected one, and returns quietly when nothing is
     * hovered.
     */
    void applyToCurrent(boolean withText) {
        Annotation current;
        if ((current = session.getHoverAnnotation()) == null) {
            return;
        }
        applyToAnnotation(current, withText);
    }

    /**
     * Sends the annotation's bounds to the session. The text is sent as HTML from toHtml(1000)
     * only when requested, and null otherwise.
     */
    private void applyToAnnotation(Annotation annot, boolean withText) {
        try {
            session.updateAnnotation(annot.getBounds(), withText ? annot.toHtml(1000) : null);
        } catch (Exception e) {
            e.printStackTrace();
            UiUtils.showError(viewer, Messages.getMessage("AnnUpdateError"), e);
        }

    }


    /**
     * applyToAnnotation catches its own exceptions, so one failing annotation shows an error and
     * the loop goes on with the rest.
     */
    void applyToAll(boolean withText) {
        try {
            Vector list;
            for (Iterator i = (list = session.getAnnotations(true, false, true, false)).iterator(); i.hasNext(); ) {
                Annotation annot = (Annotation) i.next();
                applyToAnnotation(annot, withText);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            UiUtils.showError(viewer, Messages.getMessage("AnnUpdateError"), e);
        }

    }


    /**
     * Calls the canvas's searchAndSelect with a null string and true, and reports any failure in a
     * dialog.
     */
    void saveFile() {
        try {
            viewer.searchAndSelect((String) null, true);
        } catch (Throwable e) {
            e.printStackTrace();
            UiUtils.showError(viewer, Messages.getMessage("AnnUpdateError"), e);
        }

    }


    /**
     * Without Shift and with unsaved annotations, it commits with true after checking edit
     * permission. With Shift and unsaved annotations, it asks first and then commits with false,
     * as revertChanges does. With nothing unsaved, it commits straight away with the inverse of
     * Shift.
     */
    final void onSaveClicked(ActionEvent o) {
        try {
            boolean shift = (o.getModifiers() & 1) != 0;
            boolean needSave = session.hasUnsavedAnnots(false);
            boolean commit = needSave && !shift;
            if (commit && !session.canEdit(this)) {
                return;
            }
            if (commit || !needSave || UiUtils.showConfirm(this, Messages.getMessage("AnnRevertPrompt"),
                    Messages.getMessage("AnnTitle"), 0) == 0) {
                session.commitAnnotations(!shift, true, (String) null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            UiUtils.showError(viewer, Messages.getMessage("AnnUpdateError"), e);
        }

    }

    /**
     * Clamps both indices to at least 0, so the -1 start values still pick the first label.
     */
    void updateTooltip() {
        nextButton.setToolTipText(
                new StringBuilder().append("<html>&nbsp;").append(Messages.format("AnnNextTT2", new Object[]{sortLabels[Math.max(sortIndex, 0)], dateSortLabels[Math.max(dateSortIndex, 0)]})).append("<br>").append("&nbsp;").append(Messages.getMessage("AnnSortReverseOrder")).append(reverseSuffix).append("</html>").toString());
    }


    /**
     * Stores the new index under setting 4 and rebuilds the nextButton tooltip; an unchanged value
     * is ignored.
     */
    void setSortIndex(int tool) {
        if (tool != sortIndex) {
            sortIndex = tool;
            session.settings.setIntSetting(4, sortIndex);
            updateTooltip();
        }
    }


    /**
     * Same pattern as setSortIndex, using setting 54 and the date sort labels.
     */
    void setDateSortIndex(int tool) {
        if (tool != dateSortIndex) {
            dateSortIndex = tool;
            session.settings.setIntSetting(54, dateSortIndex);
            updateTooltip();
        }
    }


    /**
     * Forwards to the session's redo, reporting any Throwable on the canvas; stepBackward and
     * stepForward below follow the same pattern.
     */
    void redoLast() {
        try {
            session.redo();
        } catch (Throwable e) {
            e.printStackTrace();
            UiUtils.showError(viewer, Messages.getMessage("AnnUpdateError"), e);
        }

    }


    void stepBackward() {
        try {
            session.stepBackward();
        } catch (Throwable e) {
            e.printStackTrace();
            UiUtils.showError(viewer, Messages.getMessage("AnnUpdateError"), e);
        }

    }


    void stepForward() {
        try {
            session.stepForward();
        } catch (Throwable e) {
            e.printStackTrace();
            UiUtils.showError(viewer, Messages.getMessage("AnnUpdateError"), e);
        }
    }


}
