/*
 * Swing toolbar that edits an alignment anchor and a two-dimensional offset on an ImageSource,
 * using the CAD or the diff settings depending on cadMode. Popup choices reach applyAlign through
 * AlignMenuItemListener, and typed values reach commitField through AlignFieldListener; both store
 * changes through setOffset2 or setAlignMode and then ask the controller to refresh the page. The
 * panel mutates the shared offset in place, while AlignPageListener feeds pageSource and
 * currentPage from the canvas. The constructor builds the controls and registers its listeners,
 * then calls loadState before updateView so that the fields show the stored values in the current
 * units.
 */
package com.valvonex.bitmapview.client;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import com.valvonex.bitmapview.client.esvg.SvgDocument;
import com.valvonex.core.DoubleRect;
import com.valvonex.core.MessageException;
import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * 
 * Panel providing settings for align and offset, as well as measured lines.
 * 
 */

public final class AlignPanel extends JPanel {

    /**
     * The nine anchor icons run row by row, top then center then bottom, each row from left to
     * right. They stay parallel to alignTooltips and alignModes, so index i of each array
     * describes anchor mode i, and updateButtons indexes this array by selectedIndex.
     */
    private static final String[] alignIconFiles = {
            "AlignTL20.gif", "AlignTC20.gif", "AlignTR20.gif",
            "AlignCL20.gif", "AlignCC20.gif", "AlignCR20.gif",
            "AlignBL20.gif", "AlignBC20.gif", "AlignBR20.gif" };

    private static final String[] rulerIconFiles = { "Ruler20.gif" };

    /**
     * Parallel to rulerTooltipsAuto and rulerModesAuto for the tail of the extended menu, where
     * entry 0 pairs with a null caption and becomes a separator. Entry 1 also serves as the CAD
     * button icon and as the fallback icon, and entry 3 as the auto button icon.
     */
    private static final String[] alignIconNames = { null, "align_points.png", "align_points_snap.png", "align_snap_area.png" };

    private static final String[] alignTooltips = {
            Messages.getMessage("AlignTopLeft"),
            Messages.getMessage("AlignTopCenter"),
            Messages.getMessage("AlignTopRight"),

            Messages.getMessage("AlignCenterLeft"),
            Messages.getMessage("AlignCentered"),
            Messages.getMessage("AlignCenterRight"),

            Messages.getMessage("AlignBottomLeft"),
            Messages.getMessage("AlignBottomCenter"),
            Messages.getMessage("AlignBottomRight") };

    private static final String[] rulerTooltips = {
            Messages.getMessage("AlignRuler") };

    /**
     * The null first caption makes showAlignMenu insert a separator, so its paired mode -1 is
     * never attached to a menu item.
     */
    private static final String[] rulerTooltipsAuto = { null,
        Messages.getMessage("AlignRuler"),
        Messages.getMessage("AlignRulerAuto"),
        Messages.getMessage("AlignAuto") };

    /**
     * Each mode value from 0 to 8 equals its position, which lets applyAlign store a chosen index
     * directly as selectedIndex and compare it with the stored align mode.
     */
    private static final int[] alignModes = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };

    private static final int[] rulerModes = { 9 };

    /**
     * Mode 9 applies the measured line, and mode 10 also moves the overlay region. Mode 11 enters
     * applyAlign's overlay-reset branch, which handles every value of 11 or more.
     */
    private static final int[] rulerModesAuto = { -1, 9, 10, 11 };

    /**
     * One shared listener serves every popup item; it reads the mode back from each item's action
     * command.
     */
    private ActionListener menuListener = new AlignMenuItemListener(this);

    private JLabel titleLabel;

    private JToggleButton marginButton;

    private JLabel offsetLabel;

    /**
     * Package-visible so that commitField can tell which axis was edited by comparing references.
     */
    SelectAllTextField horizontalField;

    SelectAllTextField verticalField;

    private JLabel spacerLabel;

    private JLabel unitLabel;

    /**
     * The number of the currently selected align tool.
     */

    private int selectedIndex = 0;

    /**
     * Set by AlignPageListener; the ruler modes move the offset only when this source reports both
     * isCircle and isCommitted.
     */
    Stroke2 pageSource = null;
    /**
     * Also set by AlignPageListener; the overlay reset and the autosnap region update read its
     * rectangle, sizes and resX. While it is null, the overlay reset does nothing.
     */
    PageState currentPage = null;

    private JButton alignButton;
    private JButton autoButton = null;
    /**
     * Parent component for every error and hint dialog the panel shows.
     */
    final Component ownerComponent;
    AnnotationSource controller;
    /**
     * Replaced by the controller's current page on each loadState, so the constructor argument
     * only lasts until the constructor's own call to loadState.
     */
    ImageSource settings;
    MeasureUnits units;

    /**
     * Active offset, either for diff or CAD.
     */
    Point2D.Double offset = new Point2D.Double(0.0, 0.0);
    /**
     * Selects the four-entry ruler tail of the popup (a separator plus modes 9 to 11) instead of
     * the single ruler entry. It is only true outside CAD mode with autoAlign enabled.
     */
    private boolean extendedAlign = true;
    /**
     * Chooses which group of ImageSource accessors the getters and setters below use: page offset,
     * group index and pinned flag in CAD mode, or diff offset, alignment and trim flag otherwise.
     */
    boolean cadMode;

    public AlignPanel(final AnnotationSource controller,
            ImageSource settings, EditorCanvas canvas, boolean cad) {
        super();
        this.controller = controller;
        this.settings = settings;
        this.cadMode = cad;
        // The units belong to the controller's settings; the listener added below refreshes the
        // panel each time they change.
        this.units = controller.settings.sync;
        this.extendedAlign = !cad && controller.settings.autoAlign;
        ownerComponent = controller.getOwnerComponent();
        
        // ----- buildControls
        titleLabel = new JLabel();
        alignButton = new JButton();
        autoButton = new JButton();
        marginButton = new JToggleButton();
        offsetLabel = new JLabel();
        horizontalField = new SelectAllTextField();
        spacerLabel = new JLabel();
        verticalField = new SelectAllTextField();
        unitLabel = new JLabel();
        // A fixed 50 by 23 size keeps both offset fields the same width in the flow layout.
        final Dimension fieldDimension = new Dimension(50, 23);
        AlignFieldListener handler = new AlignFieldListener(this);
        // Alignment 2 is FlowLayout.RIGHT, and both gaps are 2 pixels.
        setLayout(new FlowLayout(2, 2, 2));
        titleLabel.setText(Messages.getMessage("AlignLabel"));
        add(titleLabel);
        // align
        ComponentFactory.styleButton(alignButton, this, cadMode ? alignIconNames[1] : alignIconFiles[0], null,
                cadMode ? "AlignRuler" : "AlignCornerTT", null, new AlignButtonListener(this), null, null);

        add(alignButton);
        //
        if (!cadMode && this.controller.settings.autoAlign)
        {
            // The auto button is only built and added in the same case that enables extendedAlign.
            ComponentFactory.styleButton(autoButton, this, alignIconNames[3], null, "AlignAuto", null,
                    new PrimaryActionForwarder(this), null, null);

            add(Box.createRigidArea(new Dimension(5, 20)));
            add(autoButton);
        }
        //
        ComponentFactory.styleButton(marginButton, this, "Margins20.gif", "Margins20Disabled.gif",
                "AlignFromTrimBoxTT", null, new SecondaryActionForwarder(this), null, null);
        //
        if (!cadMode) {
            // The margin toggle is styled in both modes but only added outside CAD mode;
            // updateButtons still sets its selection from the pinned flag in CAD mode.
            add(Box.createRigidArea(new Dimension(5, 20)));
            add(marginButton);
        }
        offsetLabel.setText(new StringBuilder(" ").append(
                Messages.getMessage("AlignOffset")).toString());
        offsetLabel.setVerifyInputWhenFocusTarget(false);
        add(offsetLabel);
        horizontalField.setToolTipText(Messages.getMessage("AlignHorTT"));
        horizontalField.setMaximumSize(fieldDimension);
        horizontalField.setMinimumSize(fieldDimension);
        horizontalField.setPreferredSize(fieldDimension);
        // Both fields share one handler, which hands the edited field to commitField.
        horizontalField.commitHandler = handler;
        add(horizontalField);
        spacerLabel.setText(" ");
        add(spacerLabel);
        verticalField.setToolTipText(Messages.getMessage("AlignVertTT"));
        verticalField.setMaximumSize(fieldDimension);
        verticalField.setMinimumSize(fieldDimension);
        verticalField.setPreferredSize(fieldDimension);
        verticalField.commitHandler = handler;
        add(verticalField);
        unitLabel.setText(Messages.getMessage("UnitPixels"));
        unitLabel.setVerifyInputWhenFocusTarget(false);
        add(unitLabel);
        // ----- end of buildControls


        setMaximumSize(new Dimension(getPreferredSize().width, 30));
        // Controller changes reload the panel through loadState, unit changes call updateView, and
        // the canvas handler keeps pageSource and currentPage current.
        controller.addAnnotationListener(new AlignPanelListener(this));
        units.addListener(new AlignRefreshListener(this));

        canvas.addHandler(new AlignPageListener(this));

        // loadState fills settings, selectedIndex and offset and formats the fields. updateView
        // then replaces the initial pixel label with the current unit label and formats the fields
        // again in those units.
        loadState();
        updateView();

    }

    /*
     * The units have changed; refresh the unit label and the fields.
     */
    final void updateView() {
        // Also runs once from the constructor. The fields are reformatted because the same offset
        // reads differently in another unit.
        unitLabel.setText(units.getUnitLabel());
        updateFields();
    }

    private void updateButtons() {
        // The toggle mirrors the pinned flag in CAD mode and the trim-align flag otherwise, so it
        // follows the settings that loadState reloaded.
        marginButton.setSelected(cadMode ? settings.pinned() : settings.alignTrim());
        // A negative selectedIndex falls back to the ruler icon; any other value must be a valid
        // index into the nine anchor icons.
        alignButton.setIcon(UiUtils.loadIcon(selectedIndex >= 0 ? alignIconFiles[selectedIndex] : alignIconNames[1], this));
    }

    /**
     * Returns null while the settings hold no offset yet; loadState relies on this to decide
     * whether to initialise one.
     */
    private Point2D.Double currentOffset() {
        if (cadMode) {
            return settings.getPageOffset(); 
        } else {
            return settings.getDiffPageOffset();
        }
    }

    /** return true if anything has changed */
    final boolean setOffset2(double x, double y)
    {
        System.out.println("setOffset(" + (cadMode ? "cad" : "diff") + "): " + x + ", " + y);
        if (this.cadMode) {
            // the first CAD offset on an approval page is made relative to the
            // origin of the SVG document's transform
            
            if (settings.getPageOffset() == null && this.controller.hasApprovalPage()) {
                // Only the first CAD offset on an approval page, while getPageOffset is still
                // null, is corrected here. Without an SVG document the values are stored
                // unchanged.
                SvgDocument svgDocument = this.controller.getSvgDocument();
                if (svgDocument != null) {
                    AffineTransform t = svgDocument.inverseTransform;
                    Point2D.Double origin = new Point2D.Double(0, 0); 
                    Point2D.Double ink = new Point2D.Double(0, 0);
                    // Mapping the origin through the inverse transform gives that transform's
                    // translation. If it maps the origin to (10, 5), an entered (3, 0) becomes
                    // (13, 5) before the overprint correction.
                    t.transform(origin, ink);
                    x += ink.x;
                    y += ink.y;
                    
                    // correct for the overprint offset depending on the CAD anchor and flip
                    switch (settings.getPageRotation()) {
                    // Each rotation picks which overprint component corrects which axis. For
                    // example, with rotation 2, no mirroring and an overprint offset of (2, 4), x
                    // drops by 2 and y rises by 4. Any rotation other than 1, 2 or 3 takes the
                    // default case.
                    case 1: {
                        if (!settings.isPageMirrored()) {
                            x -= this.controller.getOverprintOffset().y;
                        }
                        break;
                    }
                    case 2: {
                        if (!settings.isPageMirrored()) {
                            x -= this.controller.getOverprintOffset().x;
                        }
                        y += this.controller.getOverprintOffset().y;
                        break;
                    }
                    case 3: {
                        if (settings.isPageMirrored()) {
                            x -= this.controller.getOverprintOffset().y;
                        }
                        y += this.controller.getOverprintOffset().x;
                        break;
                    }
                    default: {
                        if (settings.isPageMirrored()) {
                            x -= this.controller.getOverprintOffset().x;
                        }
                        break;
                    }
                    }

                    System.out.println("setOffset calulated center offset =" + ink.x + ", " + ink.y);
                }
            }    
            // Returns the setter's own change flag, which callers use to skip refreshPage when
            // nothing changed.
            return settings.setPageOffset(x, y);
        } else {
            return settings.setDiffOffset(x, y);
        }
    }

    /**
     * Reads the same setting that setAlignMode writes, so applyAlign can compare a chosen anchor
     * with the stored one.
     */
    private int currentAlignMode() {
        if (this.cadMode) {
            return settings.groupIndex();
        }
        return settings.alignment();
    }

    private void setAlignMode(int mode) {
    if (cadMode) {
            settings.setGroupIndex(mode);
        } else {
            settings.setAlignment(mode);
        }
    }

    private boolean isAlignFlag() {
        if (cadMode) {
           return settings.pinned();
        }
        return settings.alignTrim();
    }

    private void setAlignFlag(boolean af) {
        if (cadMode) {
            settings.setPinned(af);
        } else {
            settings.setAlignTrim(af);
        }
    }

    /**
     * Dispatches on index: negative values do nothing, 0 to 8 select an anchor and clear the
     * offset, 9 and 10 apply the measured line, and 11 or more reset the overlay region. Checked
     * exceptions from the controller propagate to the callers, which show them as errors.
     */
    public final void applyAlign(int index)
        throws MessageException, PropertyVetoException, IOException, InterruptedException, URISyntaxException
    {
        if (index < 0) {
            return;
        }

        if (index >= 9)
        {
            // 9 + 2 = 11, so only modes 9 and 10 reach the ruler code.
            if (index < 9+2)
            {
                // ruler modes: move the offset by the committed measured line

                if (this.pageSource != null && this.pageSource.isCircle() &&
                        this.pageSource.isCommitted()) {

                    DoubleRect diffview = new DoubleRect(this.pageSource.bounds);
                    double width = diffview.getWidth();
                    double height = diffview.getHeight();

                    // which corner of the reference points are we setting?
                    if (cadMode) {
                        // The measured width and height are added to the offset according to page
                        // rotation and mirroring. For example, bounds 30 wide and 20 high at
                        // rotation 1 add 20 to x and 30 to y when unmirrored; when mirrored, 20 is
                        // subtracted from x instead.
                        switch(settings.getPageRotation()) {
                        case 1: {
                            this.offset.x += settings.isPageMirrored() ? -height : height;
                            this.offset.y += width;
                            break;
                        }
                        case 2: {
                            this.offset.x += settings.isPageMirrored() ? -width : width;
                            this.offset.y -= height;
                            break;
                        }
                        case 3: {
                            this.offset.x += settings.isPageMirrored() ? height : -height;
                            this.offset.y -= width;
                            break;
                        }
                        default: {
                            this.offset.x += settings.isPageMirrored() ? width : -width;
                            this.offset.y += height;
                            break;
                        }
                        }
                    } else {
                        // Diff mode ignores rotation and adds the measured size directly.
                        this.offset.x += width;
                        this.offset.y += height;
                    }

                    // Only mode 10 auto-snaps the overlay region.
                    boolean autosnap = index > 9 ? true : false;

                    // we try to snap the align offset to an integer number of pixels
                    if (!cadMode) {
                        // offs aliases this.offset, so the rounding writes straight into the
                        // panel's offset. Each axis is scaled to pixels by the page resolution,
                        // passed through roundTo with zero as its second argument, and scaled
                        // back. A zero resolution skips the step rather than dividing by zero.
                        PageState state = this.controller.getPageState();
                        Point2D.Double offs = this.offset;
                        double pixelsPerMeterX = state.resX;
                        double pixelsPerMeterY = state.resY;
                        if (pixelsPerMeterX != 0 && pixelsPerMeterY != 0) {
                            offs.x = MeasureUnits.roundTo(offs.x * pixelsPerMeterX,0) / pixelsPerMeterX;
                            offs.y = MeasureUnits.roundTo(offs.y * pixelsPerMeterY,0) / pixelsPerMeterY;
                        }
                    }

                    if (autosnap) {
                        // Moves the region by its own size before the background shift below is
                        // applied.
                        diffview.min.x += diffview.getWidth();
                        diffview.min.y += diffview.getHeight();

                        // The change flag is not checked here; updateRegion runs in every case.
                        setOffset2(this.offset.getX(), this.offset.getY());

                        // shift the region so that it covers both the old and the new position
                        Point2D.Double diff = new Point2D.Double(this.offset.getX() - width,
                                this.offset.getY() - height);
                        Point2D.Double backgroundShift = new Point2D.Double();
                        // Negative components of the offset minus the measured size, and of the
                        // offset itself, widen the shift. For example, offset (-5, 10) with size
                        // (30, 20) gives diff (-35, -10), so the shift becomes (-35 + 5, -10) =
                        // (-30, -10).
                        if (diff.x < 0) {
                            backgroundShift.x += diff.x;
                        }
                        if (diff.y < 0) {
                            backgroundShift.y += diff.y;
                        }
                        if (this.offset.x < 0) {
                            backgroundShift.x -= this.offset.x;
                        }
                        if (this.offset.y < 0) {
                            backgroundShift.y -= this.offset.y;
                        }
                        diffview.translateX(backgroundShift.x);
                        diffview.translateY(backgroundShift.y);
                        try {
                            this.controller.updateRegion(diffview,
                                    this.currentPage.resX);
                        } catch (Exception e) {
                            // The panel's offset is moved back by the measured size and the error
                            // is rethrown. Java's precise rethrow lets this catch of Exception
                            // pass on only the checked types that updateRegion can throw.
                            this.offset.x -= width;
                            this.offset.y -= height;
                            throw e;
                        }
                    } else if (setOffset2(this.offset.getX(), this.offset.getY())) {
                        this.controller.refreshPage(settings, true);
                    }

                    return;
                }

                // the ruler annotation is not set or complete, so give the user a hint
                boolean noApproval = !this.controller.hasApprovalPage();
                UiUtils.showMessage(this.ownerComponent, Messages.getMessage(cadMode && !noApproval
                        ? "AlignRulerGraphicsCadHint" : "AlignRulerHint"),
                        Messages.getMessage("AlignRuler"), 1);
                return;
            }
            
            // snap the overlay region to the current page

            if (this.currentPage != null)
            {
                // resetting the overlay
                DoubleRect diff = this.currentPage.getRect();
                // The whole page rectangle is set first, so it remains the region when neither box
                // qualifies below.
                this.controller.updateRegion(diff, this.currentPage.resX);
                
                // A raw diff margin, when present, serves as both sizes; otherwise the trim box
                // and the raw diff transform supply them, and either may stay null.
                Point2D.Double trimbox = (this.settings.getRawDiffMargin() != null) ? 
                        this.settings.getRawDiffMargin() : 
                        (this.settings.getTrimBox() != null) ? 
                            new Point2D.Double(
                                this.settings.getTrimBox().getWidth(), 
                    this.settings.getTrimBox().getHeight()) 
                        : null;
                Point2D.Double bleedbox = (this.settings.getRawDiffMargin() != null) ? 
                        this.settings.getRawDiffMargin() : 
                        (this.settings.getRawDiffTransform() != null) ? 
                                new Point2D.Double(
                                    this.settings.getRawDiffTransform().getWidth(), 
                        this.settings.getRawDiffTransform().getHeight()) 
                            : null;
                
                // A box is used only if the page's shorter side exceeds 1.5 times the box's larger
                // side. For example, a 1000 by 800 page accepts a 300 by 200 box (800 > 450) but
                // not a 600 by 400 box (800 < 900). The bleed box is tried before the trim box.
                if (bleedbox != null && Math.min(this.currentPage.sizeX, this.currentPage
                                .sizeY) > 1.5 * Math.max(bleedbox.x, bleedbox.y)) {
                    
                    DoubleRect softMargin = new DoubleRect(0, 0, bleedbox.x, bleedbox.y);
                    // The bleed region moves by the positive part of the diff offset, so (-20, 15)
                    // shifts it by (0, 15). The trim region below moves by the positive part of
                    // the negated offset, which is (20, 0) for the same values.
                    softMargin.translateX(Math.max(this.settings.getDiffPageOffset().x, 0));
                    softMargin.translateY(Math.max(this.settings.getDiffPageOffset().y, 0));
                    this.controller.updateRegion(softMargin,
                            this.currentPage.resX);
                }
                else
                if (trimbox != null && Math.min(this.currentPage.sizeX, this.currentPage
                                .sizeY) > 1.5 * Math.max(trimbox.x, trimbox.y)) {
                    
                    DoubleRect softMargin = new DoubleRect(0, 0, trimbox.x, trimbox.y);
                    softMargin.translateX(Math.max(-this.settings.getDiffPageOffset().x, 0));
                    softMargin.translateY(Math.max(-this.settings.getDiffPageOffset().y, 0));
                    this.controller.updateRegion(softMargin,
                            this.currentPage.resX);
                }
            }
            return;
        }

        // Anchors 0 to 8 arrive here, and selectedIndex is updated even when nothing else changes.
        this.selectedIndex = index;
        // Nothing is stored or refreshed when the anchor already matches and the offset is zero.
        // Otherwise, choosing an anchor drops any offset, and a single refreshPage covers both
        // changes.
        if (index != currentAlignMode() || offset.x != 0 || offset.y != 0)
        {
            if (index != currentAlignMode()) {
                setAlignMode(index);
            }
            if (this.offset.x != 0 || this.offset.y != 0)
            {
                this.offset.setLocation(0, 0);
                setOffset2(this.offset.getX(), this.offset.getY());
            }
            this.controller.refreshPage(settings, true);
        }
    }

    private void snapToGrid(Point2D.Double offs)
    {
        PageState state = this.controller.getPageState();
        double resX = state.resX;
        double resY = state.resY;
        if (resX != 0 && resY != 0) {
            offs.x = MeasureUnits.roundTo(offs.x * resX,0) / resX;
            offs.y = MeasureUnits.roundTo(offs.y * resY,0) / resY;
        }
    }

    final void loadState() {
        // A null current page leaves selectedIndex, offset and the fields as they were.
        this.settings = this.controller.currentPage;
        if (this.settings != null) {
            // The stored align mode doubles as the icon index that updateButtons uses.
            this.selectedIndex = currentAlignMode();

            Point2D.Double c = currentOffset();

            if (c == null) {

                this.offset.setLocation(0, 0);

                // a CAD-aligned page without an offset stores the zero offset
                // and shows what the settings report back
                if (this.cadMode && this.settings.hasCadFile()) {
                    // On an approval page, storing zero through setOffset2 may add the SVG origin
                    // and the overprint correction, which is why the value is read back instead of
                    // kept at zero.
                    setOffset2(this.offset.getX(), this.offset.getY());
                    c = currentOffset();
                    this.offset.setLocation(c.x, c.y);
                }
            } else {
                this.offset.setLocation(c.x, c.y);
            }
            updateFields();
        }
    }

    private static void selectAllText(JTextField textField)
    {
        textField.setSelectionStart(0);
        // Selects the whole text so that the next keystroke replaces the rejected value.
        textField.setSelectionEnd(textField.getText().length());
    }

    private void updateFields()
    {
        // Takes the per-axis resolutions for formatValue from the controller's page state, not
        // from currentPage.
        PageState state = this.controller.getPageState();
        double resX = state.resX;
        double resY = state.resY;
        horizontalField.setText(units.formatValue(offset.getX(), resX, false));
        verticalField.setText(units.formatValue(offset.getY(), resY, false));
        updateButtons();
    }

    /**
     * Set while the error dialog is up, so a commit that fails during that time shows no dialog of
     * its own.
     */
    boolean errorShown = false;

    void commitField(JTextField field)
    {
        try
        {
            PageState state = this.controller.getPageState();
            double resX = state.resX;
            double resY = state.resY;

            if (field == horizontalField || field == verticalField )
            {
                // Decimal commas become points before parsing, so "1,5" turns into "1.5".
                // String.replace changes every comma, and the corrected text stays in the field.
                if (field.getText().indexOf(',') != -1)
                {
                    field.setText(field.getText().replace(',', '.'));
                }
            }

            if (field == horizontalField)
            {
                // Only the edited axis is parsed; the other axis keeps its value in offset, and
                // the settings receive both together.
                this.offset.x = units.parseValueWithScale(field.getText(), resX);
            }
            else if (field == verticalField)
            {
                this.offset.y = units.parseValueWithScale(field.getText(), resY);
            }
            // A parse failure throws before setOffset2 is reached, so bad input leaves the stored
            // offset unchanged.
            if (setOffset2(this.offset.getX(), this.offset.getY())) {
                this.controller.refreshPage(this.settings, true);
            }
        }
        catch (Exception e)
        {
            if (!this.errorShown)
            {
                this.errorShown = true;
                try
                {
                    // UiUtils.enabled is cleared only while the dialog shows and is restored in
                    // the finally block, even if showing the dialog throws.
                    UiUtils.enabled = false;
                    String message = Messages.getMessage("AlignNumberError");
                    UiUtils.showMessage(this.ownerComponent, message, Messages.getMessage("ErrorTitle"), 2);
                    // restore the field from the current offset
                    PageState state = this.controller.getPageState();
                    // After a parse failure the axis still holds its previous value in offset, so
                    // rewriting the text puts the last accepted number back.
                    if (field == horizontalField)
                    {
                        double resX = state.resX;
                        this.horizontalField.setText(this.units.formatValue(this.offset.getX(), resX, false));
                    }
                    else if (field == verticalField)
                    {
                        double resY = state.resY;
                        this.verticalField.setText(this.units.formatValue(this.offset.getY(), resY, false));
                    }
                    // Focus and selection return to the rejected field so the user can retype at
                    // once.
                    field.requestFocus();
                    selectAllText(field);
                }
                finally
                {
                    UiUtils.enabled = true;
                }
                this.errorShown = false;
            }
        }
    }

    /**
     * Creates and adds the panel's controls.
     */
    private void buildControls() {
        titleLabel = new JLabel();
        alignButton = new JButton();
        autoButton = new JButton();
        marginButton = new JToggleButton();
        offsetLabel = new JLabel();
        horizontalField = new SelectAllTextField();
        spacerLabel = new JLabel();
        verticalField = new SelectAllTextField();
        unitLabel = new JLabel();
        final Dimension fieldDimension = new Dimension(50, 23);
        AlignFieldListener handler = new AlignFieldListener(this);

        setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 2, 2));

        titleLabel.setText(Messages.getMessage("AlignLabel"));
        add(titleLabel);
        // align
        ComponentFactory.styleButton(alignButton, this, cadMode ? alignIconNames[1] : alignIconFiles[0], null,
                cadMode ? "AlignRuler" : "AlignCornerTT", null, new AlignButtonListener(this), null, null);
        add(alignButton);
        //
        if (!cadMode && this.controller.settings.autoAlign)
        {
            ComponentFactory.styleButton(autoButton, this, alignIconNames[3], null, "AlignAuto", null,
                    new PrimaryActionForwarder(this), null, null);
            add(Box.createRigidArea(new Dimension(5, 20)));
            add(autoButton);
        }
        //
        ComponentFactory.styleButton(marginButton, this, "Margins20.gif", "Margins20Disabled.gif",
                "AlignFromTrimBoxTT", null, new SecondaryActionForwarder(this), null, null);
        if (!this.cadMode)
        {
            add(Box.createRigidArea(new Dimension(5, 20)));
            add(marginButton);
        }
        offsetLabel.setText(new StringBuilder(" ").append(Messages.getMessage("AlignOffset")).toString());
        offsetLabel.setVerifyInputWhenFocusTarget(false);
        add(offsetLabel);
        horizontalField.setToolTipText(Messages.getMessage("AlignHorTT"));
        horizontalField.setMaximumSize(fieldDimension);
        horizontalField.setMinimumSize(fieldDimension);
        horizontalField.setPreferredSize(fieldDimension);
        horizontalField.commitHandler = handler;
        add(horizontalField);

        spacerLabel.setText(" ");
        add(spacerLabel);

        verticalField.setToolTipText(Messages.getMessage("AlignVertTT"));
        verticalField.setMaximumSize(fieldDimension);
        verticalField.setMinimumSize(fieldDimension);
        verticalField.setPreferredSize(fieldDimension);
        verticalField.commitHandler = handler;
        add(verticalField);

        unitLabel.setText(Messages.getMessage("UnitPixels")); // NOI18N
        unitLabel.setVerifyInputWhenFocusTarget(false);
        add(unitLabel);
    }

    /**
     * Any error from either applyAlign call ends in an error dialog and does not reach the caller.
     */
    void alignOrReset() {
        try
        {
            // snap to a committed measured line if there is one
            if (pageSource != null && pageSource.isCircle() &&
                    pageSource.isCommitted()) {
                applyAlign(11);
                return;
            }
            applyAlign(12);
        }
        catch (Throwable ex) {
            UiUtils.showError(this.ownerComponent, Messages.getMessage("AlignChangeError"), ex);
        }
    }

    /**
     * Writes the toggle's new state into the pinned flag in CAD mode or the trim-align flag
     * otherwise, then refreshes the page; failures are shown in a dialog instead of propagating.
     */
    void onToggle(ActionEvent evt) {
        JToggleButton button = (JToggleButton) evt.getSource();
        boolean af = button.isSelected();
        if (cadMode) {
            settings.setPinned(af);
        } else {
            settings.setAlignTrim(af);
        }

        try
        {
            this.controller.refreshPage(settings, true);
        }
        catch (Throwable e) {
            
            UiUtils.showError(this.ownerComponent, Messages.getMessage("AlignChangeError"), e);
        }
    }


    /**
     * Outside CAD mode, opens a popup listing the anchors followed by the ruler entries; the
     * chosen item's mode reaches applyAlign through AlignMenuItemListener.
     */
    public final void showAlignMenu(AWTEvent evt) {
        
        if (cadMode) {
            // in CAD mode the button applies the ruler instead of showing a menu
            try {
                applyAlign(9);
            }
            catch (Throwable ex) {
                UiUtils.showError(this.ownerComponent, Messages.getMessage("AlignChangeError"), ex);
            }
            return;
        }

        // Nine anchors plus either the four extended entries or the one ruler entry gives 13 or 10
        // slots, filled by the parallel copies below.
        final int count = alignModes.length + (extendedAlign ? 4 : 1);
        String[] icons = new String[count];
        String[] captions = new String[count];
        int[] values = new int[count];
        System
                .arraycopy(alignIconFiles, 0, icons, 0,
                        alignIconFiles.length);
        System
                .arraycopy(alignTooltips, 0, captions, 0,
                        alignTooltips.length);
        System.arraycopy(alignModes, 0, values, 0,
                alignModes.length);
        
        if (extendedAlign)
        {
            System.arraycopy(alignIconNames, 0, icons, alignModes.length, alignIconNames.length);
            System.arraycopy(rulerTooltipsAuto, 0, captions, alignModes.length, rulerTooltipsAuto.length);
            System.arraycopy(rulerModesAuto, 0, values, alignModes.length, rulerModesAuto.length);
        }
        else
        {
            System.arraycopy(rulerIconFiles, 0, icons, alignModes.length, rulerIconFiles.length);
            System.arraycopy(rulerTooltips, 0, captions, alignModes.length, rulerTooltips.length);
            System.arraycopy(rulerModes, 0, values, alignModes.length, rulerModes.length);
        }

        try {
            // The look-and-feel swap is undone in the finally block, so it is restored even when
            // building or showing the popup throws.
            this.controller.swapLookAndFeel();
            final JPopupMenu popup = new JPopupMenu();
            JMenuItem item;
            for (int index = 0; index < captions.length; ++index) {
                if (captions[index] == null) {
                    popup.addSeparator();
                } else {
                    item = new JMenuItem(captions[index], UiUtils
                            .loadIcon(icons[index], this));
                    item.setActionCommand(String.valueOf(values[index]));
                    item.addActionListener(menuListener);
                    // The item's position is compared with selectedIndex, and the two match for
                    // anchors 0 to 8.
                    item.setSelected(index == this.selectedIndex);
                    popup.add(item);
                }
            }
            Component source = (Component) evt.getSource();
            // Shows the popup at the right edge of the clicked button, level with its top; this
            // local offset shadows the field of the same name.
            int offset = source.getWidth();
            popup.show(source, offset, 0);
        } finally {
            this.controller.restoreLookAndFeel();
        }
    }

}
