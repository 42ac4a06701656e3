/*
 * Toolbar panel that edits the viewer's image difference settings: a threshold plus a scale mode
 * int that packs hsv, enhance, color space and filter into bit fields. loadSettings unpacks the
 * viewer's values into fields, and refreshControls pushes those fields into the controls while the
 * updating flag is set. commitEdits reads the controls back, repacks them and calls
 * viewer.applyAdjust when anything changed. Viewer changes come back through
 * DiffThresholdListener. relayout rebuilds a two-column grid from the advanced setting 402 and the
 * color space, and the wanted visibility is stored under toolId.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;

import com.valvonex.core.MessageException;
import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
* Toolbar panel for configuring Image Difference mode - color space, filter, threshold.
*/
public final class DiffPanel extends JPanel {
    // color space values

    private static int colorSpaceDefault = 0;
    /**
     * Values 0 to 3 match the colorSpaceCombo item order and the colorSpace field; updateButtons,
     * relayout and the button listeners use the same numbers as literals.
     */
    private static int colorSpaceChannels = 1;
    private static int colorSpaceHsv = 2;
    private static int colorSpaceAutomatic = 3;

    /**
     * Source of the settings read in loadSettings, target of applyAdjust, and owner of the
     * settings store used for visibility and the advanced flag.
     */
    AnnotationSource viewer;

    /**
     * Unpacked copy of the viewer's threshold and scale mode parts; packCurrent rebuilds the scale
     * mode from the four int fields.
     */
    double threshold;
    int colorSpace;
    int enhance;
    int hsv;
    int filter;
    /**
     * Read once from viewer.isSmartMode in the constructor; when false, setVisible keeps the panel
     * hidden whatever is requested.
     */
    private boolean enabled;

    /**
     * True while refreshControls sets the controls, so the commitEdits calls fired by the combo
     * listeners return at once instead of sending half-updated values to the viewer.
     */
    boolean updating = false;
    /**
     * Setting id that stores whether the panel should be shown; when null, nothing is stored and
     * relayout treats the panel as wanted.
     */
    Integer toolId;

    /**
     * Toggle buttons for color spaces 1, 2 and 3; updateButtons selects at most one of them.
     */
    private JToggleButton channelsButton = new JToggleButton();
    private JToggleButton hsvButton = new JToggleButton();
    private JToggleButton automaticButton = new JToggleButton();
    /**
     * Set while a warning dialog is up, so a commitEdits call reentered during the dialog shows no
     * second one.
     */
    boolean errorShowing = false;

    private JPanel thresholdPanel;
    private SliderPopup thresholdRow;
    private JLabel percentLabel;
    SelectAllTextField thresholdField;
    private JPanel filterPanel;
    private JLabel filterLabel;
    JComboBox filterCombo;
    private JPanel hsvPanel;
    private JLabel hsvLabel;
    JComboBox hsvCombo;
    private JPanel colorSpacePanel;
    private JLabel colorSpaceLabel;
    JComboBox colorSpaceCombo;
    private JPanel enhancePanel;
    private JLabel enhanceLabel;
    JComboBox enhanceCombo;
    private JPanel gridPanel;

    /**
     * Order matters: loadSettings fills the fields before buildUi and refreshControls use them,
     * and buildUi creates thresholdField before refreshControls checks its focus.
     */
    public DiffPanel(final AnnotationSource viewer, final boolean astDecorations, final Integer toolId) {
        // bind to viewer
        this.viewer = viewer;

        this.toolId = toolId;
        this.enabled = viewer.isSmartMode();

        // apply settings and initialize UI
        loadSettings();
        buildUi(astDecorations);
        refreshControls();

        // context menu on mouse release
        addMouseListener(new DiffPanelMouseListener(this));

        // listen for changes in viewer state
        viewer.addListener(new DiffThresholdListener(this));

        // apply panel visibility
        if (toolId != null) {
            // setVisible is overridden, so this also writes the stored value back and applies the
            // enabled, page and tool mode checks.
            this.setVisible(viewer.settings.getBoolSetting(toolId, false));
        }
    }

    /**
    * Applies changes to color space, recalculates Image Difference without altering other view transform settings.
    */
    public final void applyColorSpace(final int colorSpace) throws MessageException, IOException, InterruptedException, URISyntaxException {
        // temporarily replace this.colorSpace with input value while packing
        final int previous = this.colorSpace;
        // packCurrent reads only fields, so the argument is swapped in for packing and the old
        // value restored; this method itself leaves this.colorSpace unchanged.
        this.colorSpace = colorSpace;
        final int scaleMode = this.packCurrent();
        this.colorSpace = previous;

        // update view transform settings
        viewer.applyAdjust(scaleMode, this.threshold);
    }

    public final int getColorSpace() {
        return this.colorSpace;
    }

    /**
     * Stores the requested visibility before masking it, so the choice is kept while the panel is
     * forced hidden. The panel shows only if requested, enabled, the page is flagged and the tool
     * mode is allowed.
     */
    @Override
    public final void setVisible(final boolean visible) {
        if (toolId != null) {
            viewer.settings.setBoolSetting(toolId, visible);
        }

        super.setVisible(visible & (this.enabled && viewer.isPageFlagged() && ComponentUtils.isToolModeAllowed(viewer.getToolMode())));
    }

    /**
     * Bits 0 to 2 of the scale mode; for 403 that is 403 & 7 = 3.
     */
    static int filterOf(final int scaleMode) {
        return scaleMode & 7;
    }

    /**
     * Bits 3 to 5: divide by 8, then keep three bits; for 403 that is 50 & 7 = 2.
     */
    public static int colorSpaceOf(final int scaleMode) {
        return (scaleMode / 8) & 7;
    }

    /**
     * Replaces only bits 3 to 5 and keeps hsv, enhance and filter; withColorSpace(403, 1) gives
     * pack(1, 2, 1, 3) = 395. Bits above bit 11 are dropped.
     */
    public static int withColorSpace(final int scaleMode, final int colorSpace) {
        return pack((DiffPanel.hsvOf(scaleMode)), (DiffPanel.enhanceOf(scaleMode)), colorSpace, scaleMode & 7);
    }

    /**
     * Bits 6 and 7; for 403, 403 / 64 = 6 and 6 & 3 = 2.
     */
    static int enhanceOf(final int scaleMode) {
        return (scaleMode / 64) & 3;
    }

    /**
     * Bits 8 to 11; for 403, 403 / 256 = 1.
     */
    static int hsvOf(final int scaleMode) {
        return (scaleMode / 256) & 15;
    }

    /**
     * The four extractors invert this as long as each part fits its width: filter 0 to 7,
     * colorSpace 0 to 7, enhance 0 to 3, hsv 0 to 15. The parts are added without masking.
     * Example: pack(1, 2, 2, 3) = 256 + 128 + 16 + 3 = 403.
     */
    private static int pack(final int hsv, final int enhance, final int colorSpace, final int filter) {
        return (hsv << 8) + (enhance << 6) + (colorSpace << 3) + filter;
    }

    /**
     * Used both to send settings to the viewer and to check whether a viewer notification differs
     * from what the panel holds.
     */
    final int packCurrent() {
        return DiffPanel.pack(this.hsv, this.enhance, this.colorSpace, this.filter);
    }

    /**
     * Overwrites all five fields from the viewer without touching the controls; callers follow it
     * with refreshControls.
     */
    final void loadSettings() {
        this.threshold = viewer.getScale();
        this.colorSpace = colorSpaceOf(viewer.getScaleMode());
        this.enhance = enhanceOf(viewer.getScaleMode());
        this.filter = filterOf(viewer.getScaleMode());
        this.hsv = hsvOf(viewer.getScaleMode());
    }

    /**
     * Full resync from the viewer, called when the viewer changes index or leaves diff mode.
     */
    void reload() {
        loadSettings();
        refreshControls();

        // update visibility
        if (toolId != null) {
            this.setVisible(viewer.settings.getBoolSetting(toolId, false));
        }
    }

    /**
     * Creates every control once and wires its listener; it ends by calling relayout, which
     * decides which controls appear.
     */
    private void buildUi(final boolean astDecorations) {
        // initialize child components
        thresholdField = new SelectAllTextField();
        thresholdRow = new SliderPopup(Messages.getMessage("DiffAdjustThreshold"), thresholdField);
        percentLabel = new JLabel("%");
        this.thresholdField.setMinimumSize(new Dimension(30, 21));
        this.thresholdField.setPreferredSize(new Dimension(40, 21));
        final DiffPanelThresholdFieldListener thresholdEvents = new DiffPanelThresholdFieldListener(this);
        // Commits from the threshold field reach commitEdits through this handler.
        thresholdField.commitHandler = thresholdEvents;
        thresholdPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 3));
        thresholdPanel.add(thresholdField);
        thresholdPanel.add(percentLabel);
        filterLabel = new JLabel(Messages.getMessage("DiffAdjustFilter"));
        filterLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
        // The item index is stored directly as the filter value by commitEdits: 0 is automatic, 1
        // is off, 2 to 5 are filters A to D.
        filterCombo = new javax.swing.JComboBox<>(new String[]{Messages.getMessage("DiffFilterAutomatic"),
            Messages.getMessage("DiffFilterOff"),
            Messages.format("DiffFilter", new Object[]{"A"}),
            Messages.format("DiffFilter", new Object[]{"B"}),
            Messages.format("DiffFilter", new Object[]{"C"}),
            Messages.format("DiffFilter", new Object[]{"D"})
        });
        final DiffPanelFilterComboListener filterComboEvents = new DiffPanelFilterComboListener(this);
        filterCombo.addActionListener(filterComboEvents);
        filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 3));
        filterPanel.add(filterCombo);
        hsvLabel = new JLabel(Messages.getMessage("DiffHsvMode"));
        hsvLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
        // The index 0 to 8 becomes the hsv value and fits its four bits; nine visible rows show
        // the whole list.
        hsvCombo = new javax.swing.JComboBox<>(new String[]{Messages.getMessage("DiffHsvAutomatic"),
            Messages.getMessage("DiffHsvRGB1"),
            Messages.getMessage("DiffHsvGray1"),
            Messages.getMessage("DiffHsvRGB2"),
            Messages.getMessage("DiffHsvGray2"),
            Messages.getMessage("DiffHsvRGB3"),
            Messages.getMessage("DiffHsvGray3"),
            Messages.getMessage("DiffHsvRGB4"),
            Messages.getMessage("DiffHsvGray4")
        });
        hsvCombo.setMaximumRowCount(9);
        final HsvComboListener hsvComboEvents = new HsvComboListener(this);
        hsvCombo.addActionListener(hsvComboEvents);
        hsvPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 3));
        hsvPanel.add(hsvCombo);
        colorSpaceLabel = new JLabel(Messages.getMessage("DiffColorSpace"));
        colorSpaceLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
        // Indices 0 to 3 are the color space values that the buttons and relayout also use.
        colorSpaceCombo = new javax.swing.JComboBox<>(new String[]{Messages.getMessage("DiffColorSpaceDefault"),
            Messages.getMessage("DiffColorSpaceChannels"),
            Messages.getMessage("DiffColorSpaceHsv"),
            Messages.getMessage("DiffColorSpaceAutomatic")
        });
        final ColorSpaceComboListener colorSpaceComboEvents = new ColorSpaceComboListener(this);
        colorSpaceCombo.addActionListener(colorSpaceComboEvents);
        final ChannelsButtonListener channelsButtonEvents = new ChannelsButtonListener(this);
        // The toggle buttons apply their color space through selectColorSpace, not commitEdits, so
        // the other controls are not read.
        ComponentFactory.styleButton(channelsButton, this, "compare_channels20.png", null, "DiffColorSpaceChannels", null, channelsButtonEvents, null, null);
        final HsvButtonListener hsvButtonEvents = new HsvButtonListener(this);
        ComponentFactory.styleButton(hsvButton, this, "compare_hsv20.png", null, "DiffColorSpaceHsv", null, hsvButtonEvents, null, null);
        final AutomaticButtonListener automaticButtonEvents = new AutomaticButtonListener(this);
        ComponentFactory.styleButton(automaticButton, this, "compare_automatic20.png", null, "DiffColorSpaceAutomatic", null, automaticButtonEvents, null, null);
        colorSpacePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 3));
        colorSpacePanel.add(channelsButton, null);
        colorSpacePanel.add(Box.createRigidArea(new Dimension(5, 20)));
        colorSpacePanel.add(hsvButton, null);
        colorSpacePanel.add(Box.createRigidArea(new Dimension(5, 20)));
        colorSpacePanel.add(automaticButton, null);
        enhanceLabel = new JLabel(Messages.getMessage("DiffEnhance"));
        enhanceLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
        // The index 0 to 2 becomes the enhance value and fits its two bits.
        enhanceCombo = new javax.swing.JComboBox<>(new String[]{Messages.getMessage("DiffEnhanceAutomatic"),
            Messages.getMessage("DiffEnhanceOff"),
            Messages.getMessage("DiffEnhanceOn")
        });
        final EnhanceComboListener enhanceComboEvents = new EnhanceComboListener(this);
        enhanceCombo.addActionListener(enhanceComboEvents);
        enhancePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 3));
        enhancePanel.add(enhanceCombo);

        gridPanel = new JPanel(new SpringLayout());
        gridPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // initialize panel
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setBorder(new EmptyBorder(new Insets(2, 0, 2, 0)));
        this.setAlignmentX(Component.LEFT_ALIGNMENT);
        this.setAlignmentY(Component.TOP_ALIGNMENT);

        // Separators above and below the grid appear only when astDecorations is set.
        if (astDecorations) {
            add(ComponentFactory.createHorizontalSeparator());
        }

        add(gridPanel);

        if (astDecorations) {
            add(ComponentFactory.createHorizontalSeparator());
        }

        relayout();
    }

    /**
     * Rebuilds the grid on every call. The color space row is always shown, enhance plus one
     * filter or hsv row only in advanced mode, and the threshold row last. Example: advanced with
     * colorSpace 2 gives 4 rows; without advanced mode there are 2.
     */
    final void relayout() {
        final JPanel grid = gridPanel;

        // remove components
        grid.removeAll();

        // Advanced mode is on if setting 402 is set either as a flag or as a bool; the context
        // menu toggles only the bool.
        final boolean advanced = (viewer.settings.getFlagSetting(402, false) || viewer.settings.getBoolSetting(402, false));

        // rebuild grid

        int rows = 2;
        grid.add(colorSpaceLabel);
        grid.add(colorSpacePanel);

        if (advanced) {
            grid.add(enhanceLabel);
            grid.add(enhancePanel);
            // rows counts the label and control pairs added, which the grid call below needs.
            rows++;

            // Reads the field, not the combo, so a combo change must be committed before relayout,
            // as ColorSpaceComboListener does; colorSpace 0 and 3 add no extra row.
            switch (colorSpace) {
                case 1:
                    grid.add(filterLabel);
                    grid.add(filterPanel);
                    rows++;
                    break;
                case 2:
                    grid.add(hsvLabel);
                    grid.add(hsvPanel);
                    rows++;
                    break;
            }
        }

        grid.add(thresholdRow);
        grid.add(thresholdPanel);

        // lay out label/control pairs as a two-column grid
        InkTableReader2.makeCompactGrid(grid, rows, 2, 0, 0, 2, 0);

        // Caps the height at the minimum height so a vertical BoxLayout parent does not stretch
        // the panel.
        this.setMaximumSize(new Dimension(this.getMaximumSize().width, this.getMinimumSize().height));

        // apply panel visibility
        boolean visible = true;

        if (toolId != null) {
            visible = viewer.settings.getBoolSetting(toolId, false);
        }

        // Going through false makes the panel re-show with the rebuilt grid even when it was
        // already visible; the second call leaves the stored toolId setting at the wanted value.
        this.setVisible(false);
        this.setVisible(visible);
    }

    /**
     * Reads all five controls and, only when any differs from the fields, stores them and sends
     * the packed mode and threshold to the viewer; the buttons are updated either way.
     */
    final void commitEdits() {
        if (updating) {
            return;
        }

        // update view mode and threshold
        try {
            // Parsed first, so text such as "5%" takes the NumberFormatException branch before any
            // field changes.
            final double newScale = Double.parseDouble(thresholdField.getText());
            final int newColorSpace = colorSpaceCombo.getSelectedIndex();
            final int newEnhance = enhanceCombo.getSelectedIndex();
            final int newFilter = filterCombo.getSelectedIndex();
            final int newHsv = hsvCombo.getSelectedIndex();

            // Non-short-circuit | evaluates every comparison but gives the same result as ||.
            if (newScale != this.threshold | newFilter != this.filter | newHsv != this.hsv | newColorSpace != this.colorSpace | newEnhance != this.enhance) {
                this.threshold = newScale;
                this.filter = newFilter;
                this.hsv = newHsv;
                this.colorSpace = newColorSpace;
                this.enhance = newEnhance;

                // The fields are already updated when this runs; an exception from the viewer is
                // reported by the generic catch below.
                viewer.applyAdjust(packCurrent(), this.threshold);
            }

            updateButtons(newColorSpace);

        } catch (NumberFormatException ex) {
            // show error box
            if (!errorShowing) {
                errorShowing = true;
                // Focus and a full selection go back to the field so the number can be retyped.
                thresholdField.requestFocus();
                thresholdField.selectEntireText();
                UiUtils.showMessage(this, Messages.getMessage("ErrorFloatingPointNumber"), Messages.getMessage("ErrorTitle"), JOptionPane.WARNING_MESSAGE);
                errorShowing = false;
            }

        } catch (Exception ex) {
            // show error box
            if (!errorShowing) {
                errorShowing = true;
                UiUtils.showMessage(this, Messages.format("ErrorAdjustmentFailed", new Object[]{ex.getMessage()}), Messages.getMessage("ErrorTitle"), JOptionPane.WARNING_MESSAGE);
                errorShowing = false;
            }
        }
    }

    /**
     * Pushes the fields into the controls with updating set. The finally clears the flag even if a
     * setSelectedIndex call throws, which it does for an index past the combo's items.
     */
    final void refreshControls() {
        // Sampled before the text is replaced so the full selection can be restored afterwards.
        final boolean isEditing = thresholdField.isFocusOwner();

        updating = true;

        try {
            // Double.toString shows a threshold of 5 as "5.0".
            thresholdField.setText(Double.toString(threshold));
            updateButtons(colorSpace);
            colorSpaceCombo.setSelectedIndex(colorSpace);
            enhanceCombo.setSelectedIndex(enhance);
            filterCombo.setSelectedIndex(filter);
            hsvCombo.setSelectedIndex(hsv);
        } finally {
            updating = false;
        }

        // keep the whole text selected while the field is being edited
        if (isEditing) {
            thresholdField.selectEntireText();
        }
    }

    /**
     * Builds a two-item menu: 402 toggles the advanced rows and 49 toggles the tools panel, each
     * labelled Hide or Show from the current setting.
     */
    void showContextMenu(final MouseEvent evt) {
        final String[] labels;
        final Icon[] icons;
        final int[] guids;
        final boolean[] checks;
        final Boolean[] radios;

        // check event modifiers (shift key pressed?)
        boolean shiftKeyDown = (evt.getModifiers() & InputEvent.SHIFT_MASK) != 0;

        // update menu items
        labels = new String[]{Messages.getMessage(viewer.settings.getBoolSetting(402, false) ? "DiffAdvancedHide" : "DiffAdvancedShow"),
            Messages.getMessage(viewer.settings.getBoolSetting(49, viewer.settings.smoothScroll) ? "ToolsPanelHide" : "ToolsPanelShow")};
        icons = new Icon[]{null, null};
        guids = new int[]{402, 49};
        // The advanced item is checked when shift is held or the bool is on, but never while 402
        // is forced on as a flag.
        checks = new boolean[]{(shiftKeyDown || viewer.settings.getBoolSetting(402, false)) && !viewer.settings.getFlagSetting(402, false), viewer.settings.smoothScroll};
        radios = new Boolean[]{null, null};

        // show context menu
        final AdvancedMenuItemListener menuItemHandlers = new AdvancedMenuItemListener(this);

        // The look and feel is swapped only for the menu and restored in finally even if showing
        // it throws.
        try {
            viewer.swapLookAndFeel();
            ComponentFactory.showMenuForEvent(evt, labels, icons, guids, checks, radios, null, menuItemHandlers);
        } finally {
            viewer.restoreLookAndFeel();
        }
    }

    /**
     * Button path: applies the new color space straight to the viewer without reading the other
     * controls and reports any failure in a warning box.
     */
    void selectColorSpace(final int colorSpace) {
        try {
            applyColorSpace(colorSpace);
            updateButtons(this.colorSpace);
        } catch (Exception ex) {
            // show error box
            UiUtils.showMessage(this, Messages.format("ErrorAdjustmentFailed", new Object[]{ex.getMessage()}), Messages.getMessage("ErrorTitle"), JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Selects the button for 1, 2 or 3 and clears the others; 0 leaves all three cleared.
     */
    final void updateButtons(final int colorSpace) {
        channelsButton.setSelected(colorSpace == 1);
        hsvButton.setSelected(colorSpace == 2);
        automaticButton.setSelected(colorSpace == 3);
    }
}
