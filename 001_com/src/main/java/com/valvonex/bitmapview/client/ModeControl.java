package com.valvonex.bitmapview.client;

import com.valvonex.bitmapview.client.xml.SvgDocument;
import com.valvonex.libndy.Bounds;
import com.valvonex.libndy.GuiUtils;
import com.valvonex.libndy.Messages;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * Controller component that allows to edit the positioning offset parameter.
 * It has UI widgets but the offset data is also stored within the controller; the offset can
 * also be calculated from ruler measurements.
 * Changes to this control are propagated via the ImageViewController model and to the page offset model.
 */
@SuppressWarnings("serial")
public final class ModeControl extends JPanel
{
    // whether the menu offers the automatic ruler modes
    boolean useAutoRuler = true;

    // Constructor parameters:

    /** View controller that owns the current page. */
    ImageViewController document;

    /** Offset shown in the fields; loaded from the page and written back to it. */
    Point2D.Double offset = new Point2D.Double(0, 0);

    /** Alignment mode selected for the page. */
    int alignmentMode = 0;

    /** The page whose offset is edited. */
    Page offsetModel;

    /** CAD-mode. */
    boolean cadMode;

    /** Length units used to format and parse the fields. */
    MeasureUnits unitFormatter;

    /** Ruler shape reported by the channel view; used for ruler based offsets. */
    DrawShape ruler = null;

    /** Image settings reported by the channel view. */
    BitmapSettings scaleInfo = null;

    /** Frame to display error dialogs on. */
    final Component owner;

    /** The error window got shown. Don't show any more windows while
     * the user is interacting with the number fields. */
    boolean errorShown = false;

    // Resource file names and the code for the menu items
    private static final String[] ALIGN_ICON_FILES =
    {
            "AlignTL20.gif", "AlignTC20.gif", "AlignTR20.gif",
            "AlignCL20.gif", "AlignCC20.gif", "AlignCR20.gif",
            "AlignBL20.gif", "AlignBC20.gif", "AlignBR20.gif",
    };
    private static final String[] RULER_ICON_FILES =
    {
            "Ruler20.gif",
    };
    /**
     * Icons, labels and codes are matched by index, so the three AUTO arrays must keep the same
     * length and order.
     */
    private static final String[] AUTO_ICON_FILES =
    {
            null, "align_points.png", "align_points_snap.png", "align_snap_area.png",
    };
    private static final String[] ALIGN_MENU_LABELS =
    {
            Messages.getString("AlignTopLeft"),
            Messages.getString("AlignTopCenter"),
            Messages.getString("AlignTopRight"),
            Messages.getString("AlignCenterLeft"),
            Messages.getString("AlignCentered"),
            Messages.getString("AlignCenterRight"),
            Messages.getString("AlignBottomLeft"),
            Messages.getString("AlignBottomCenter"),
            Messages.getString("AlignBottomRight"),
    };
    private static final String[] RULER_MENU_LABELS =
    {
            Messages.getString("AlignRuler"),
    };
    private static final String[] AUTO_MENU_LABELS =
    {
            null, Messages.getString("AlignRuler"), Messages.getString("AlignRulerAuto"), Messages.getString("AlignAuto"),
    };
    private static final int[] ALIGN_MENU_CODES =
    {
            0, 1, 2,
            3, 4, 5,
            6, 7, 8,
    };
    /**
     * Code 9 is the plain ruler mode, and applyAlignment also handles it for CAD mode.
     */
    private static final int[] RULER_MENU_CODES =
    {
            9,
    };
    private static final int[] AUTO_MENU_CODES =
    {
            -1, 9, 10, 11,
    };

    /** Handles alignment mode menu clicks. */
    private ActionListener menuItemListener = new ActionListener()
    {
        public final void actionPerformed(ActionEvent ev)
        {
            javax.swing.JMenuItem item = (javax.swing.JMenuItem) ev.getSource();
            String selectedCode = item.getActionCommand();
            // The action command is always the decimal code set on the item in showAlignMenu, so
            // the parse cannot meet a non-number from this menu.
            int alignCode = new Integer(selectedCode).intValue();
            try { applyAlignment(alignCode); }
            catch (Throwable e) { GuiUtils.showError(owner, Messages.getString("AlignChangeError"), e); }
        }
    };

    private JButton alignButton;
    /** Triggers an automatic ruler offset calculation. */
    private JButton autoButton = null;
    /** Toggles between trimBox and regular document bounds. */
    private JToggleButton marginsToggle;
    private JLabel alignLabel;
    private JLabel unitLabel;
    private JLabel offsetLabel;
    private JLabel separatorLabel;
    /** Horizontal offset. */
    private SelectOnFocusTextField horizontalField;
    /** Vertical offset. */
    private SelectOnFocusTextField verticalField;

    /** Creates a new instance of ModeControl and links it to the interested parties. */
    public ModeControl(ImageViewController doc, Page model, ChannelModel channels, boolean cadMode)
    {
        this.document = doc;
        this.offsetModel = model;
        this.cadMode = cadMode;
        this.unitFormatter = doc.settings.units;
        // Automatic ruler modes are never offered in CAD mode, whatever the settings say.
        this.useAutoRuler = !cadMode && doc.settings.autoRuler;
        this.owner = doc.getFrame();

        // build the widgets
        initComponents();

        // fix the height of the component
        setMaximumSize(new java.awt.Dimension(getPreferredSize().width, 30));

        // reload the offset from the current page when notified
        doc.addListener(new ViewSettingsListener()
        { @Override public final void setEnabled(boolean toggle) throws Exception
        { if (!toggle) loadOffset(); } });

        // refresh the unit label and the fields when the units change
        unitFormatter.addListener(new Refreshable()
        { public final void refresh() { refreshDisplay(); } });

        // listen to change channel events to pick up ruler information
        channels.addViewListener(new ViewAdapter()
        {
            /** Called by the channel viewer to let us know if and where the ruler has been set. */
            @Override
            public final void onFilterChanged(DrawShape filter)
            { ruler = filter; }

            /** Called by the channel viewer to pass the image settings on. */
            @Override
            public final void onAnnotationChanged(BitmapSettings annotation) throws Exception
            { scaleInfo = annotation; }
        });

        // The offset must be loaded from the page before refreshDisplay formats it. Both steps
        // need the widgets built by initComponents.
        loadOffset();
        refreshDisplay();
    }

    /** Updates the unit label and the fields. */
    private void refreshDisplay()
    {
        unitLabel.setText(unitFormatter.getUnitName());
        refreshFields();
    }

    private void updateButtons()
    {
        marginsToggle.setSelected(isTrimBoxMode());
        // A negative mode shows the ruler icon. Values 0 to 8 index the fixed alignment icons.
        alignButton.setIcon(GuiUtils.loadIcon(alignmentMode >= 0 ? ALIGN_ICON_FILES[alignmentMode] : AUTO_ICON_FILES[1], this));
    }

    /** CAD mode and diff mode keep separate offsets in the page. */
    private Point2D.Double getBaseOffset()
    { return cadMode ? offsetModel.getCadOffset() : offsetModel.getDiffOffset(); }

    /** CAD mode and diff mode keep separate offsets in the page. */
    private boolean setOffset2(double x, double y)
    {
        System.out.println("setOffset(" + (cadMode ? "cad" : "diff") + "): " + x + ", " + y);
        if (cadMode)
        {
            // no CAD offset stored yet: derive it from the preview transform
            if (this.offsetModel.getCadOffset() == null && this.document.hasPreview())
            {
                SvgDocument svg = this.document.getPreviewXml();
                if (svg != null)
                {
                    // transform the origin to get the center offset
                    AffineTransform affine = svg.inverseTransform;
                    Point2D.Double srcP = new Point2D.Double(0, 0);
                    Point2D.Double tarP = new Point2D.Double(0, 0);
                    affine.transform(srcP, tarP);
                    // Only the translation part of the inverse transform moves the origin. For
                    // example, a translation of (12, -4) turns an entered (0, 0) into (12, -4)
                    // before the rotation step.
                    x += tarP.x; y += tarP.y;

                    // now apply rotation
                    switch (this.offsetModel.getRotation())
                    {
                    case 1: x -= this.offsetModel.isFlipped() ? 0 : this.document.getPageOffset().y; break;
                    case 2: x -= this.offsetModel.isFlipped() ? 0 : this.document.getPageOffset().x;
                            y += this.document.getPageOffset().y;
                            break;
                    case 3: x -= this.offsetModel.isFlipped() ? this.document.getPageOffset().y : 0;
                            y += this.document.getPageOffset().x;
                            break;
                    default: x -= this.offsetModel.isFlipped() ? this.document.getPageOffset().x : 0;
                    }

                    System.out.println("setOffset calulated center offset =" + tarP.x + ", " + tarP.y);
                }
            }

            // The return value tells callers whether to reselect the page. They redraw only on
            // true.
            return this.offsetModel.setCadOffset(x, y);
        }
        else
        {
            return this.offsetModel.setDiffOffset(x, y);
        }
    }

    /** CAD mode and diff mode keep separate alignments in the page. */
    private int getAlignCode()
    { return cadMode ? offsetModel.getCadAlign() : offsetModel.getDiffAlign(); }

    /** CAD mode and diff mode keep separate alignments in the page. */
    private void setAlignCode(int alignCode)
    {
        if (cadMode) offsetModel.setCadAlign(alignCode);
        else offsetModel.setDiffAlign(alignCode);
    }

    /** CAD mode and diff mode keep separate trimBox settings in the page. */
    private boolean isTrimBoxMode()
    { return cadMode ? offsetModel.isCadTrimBox() : offsetModel.isDiffTrimBox(); }

    /** CAD mode and diff mode keep separate trimBox settings in the page. */
    private void setTrimBoxMode(boolean toggle)
    {
        if (cadMode) offsetModel.setCadTrimBox(toggle);
        else offsetModel.setDiffTrimBox(toggle);
    }

    /** Applies an alignment code (0-8 fixed, 9-10 ruler, 11 and up automatic) to the page.
     * @throws Exception if the page could not be refreshed.
     */
    public final void applyAlignment(int alignCode) throws Exception
    {
        // Negative codes are ignored. -1 is the code paired with the separator slot in
        // AUTO_MENU_CODES.
        if (alignCode < 0) return;

        if (alignCode < 9)
        {
            // fixed alignment: check if anything changes first
            this.alignmentMode = alignCode;
            // Nothing is written and the page is not reselected when both the mode and a zero
            // offset already match.
            if (alignCode != getAlignCode() || this.offset.x != 0 || this.offset.y != 0)
            {
                // store the new mode and clear the offset
                if (alignCode != getAlignCode()) setAlignCode(alignCode);
                if (this.offset.x != 0 || this.offset.y != 0)
                {
                    this.offset.setLocation(0, 0);
                    setOffset2(this.offset.getX(), this.offset.getY());
                }
                document.selectPage(offsetModel, true);
            }
        }
        else if (alignCode < 11)
        {
            // ruler modes need a complete ruler line
            if (this.ruler != null && this.ruler.isLine() && this.ruler.isComplete())
            {
                // copy the ruler bounds so they can be changed
                Bounds bounds = new Bounds(this.ruler.bounds);
                // add the ruler extent to the offset, depending on the rotation in CAD mode
                double dx = bounds.getWidth(), dy = bounds.getHeight();
                // In CAD mode the ruler extent is mapped through the page rotation, and flipping
                // reverses the horizontal sign. For example, with rotation 1, unflipped, dx=10 and
                // dy=4, the offset moves by (+4, +10).
                if (this.cadMode)
                {
                    switch (this.offsetModel.getRotation())
                    {
                    case 1: this.offset.x += this.offsetModel.isFlipped() ? -dy : dy; this.offset.y += dx; break;
                    case 2: this.offset.x += this.offsetModel.isFlipped() ? -dx : dx; this.offset.y += -dy; break;
                    case 3: this.offset.x += this.offsetModel.isFlipped() ? dy : -dy; this.offset.y += -dx; break;
                    default: this.offset.x += this.offsetModel.isFlipped() ? dx : -dx; this.offset.y += dy;
                    }
                }
                else
                {
                    this.offset.x += dx;
                    this.offset.y += dy;
                }

                // Only diff offsets are snapped. CAD offsets keep the ruler's fractional extent.
                if (!this.cadMode) snapToResolution(this.offset);
                // Code 10 writes the offset and then opens the file over the area next to the
                // ruler. Code 9 only writes the offset.
                if (alignCode > 9)
                {
                    // shift the bounds by their own size
                    bounds.start.x += bounds.getWidth();
                    bounds.start.y += bounds.getHeight();

                    setOffset2(this.offset.getX(), this.offset.getY());
                    // imageOffset is the offset without the ruler extent that was just added. For
                    // example, offset (5, 3) with dx=10 and dy=4 gives (-5, -1).
                    Point2D.Double imageOffset = new Point2D.Double(this.offset.getX() - dx, this.offset.getY() - dy);

                    // Collects the negative parts of both offsets as a shift of the bounds.
                    // Continuing the example: imageOffset (-5, -1) and offset (5, 3) give a shift
                    // of (-5, -1). An offset of (-2, 3) would add +2 to x.
                    Point2D.Double topRightCut = new Point2D.Double();
                    if (imageOffset.x < 0) topRightCut.x += imageOffset.x;
                    if (imageOffset.y < 0) topRightCut.y += imageOffset.y;
                    if (this.offset.x < 0) topRightCut.x += -this.offset.x;
                    if (this.offset.y < 0) topRightCut.y += -this.offset.y;

                    bounds.moveX(topRightCut.x);
                    bounds.moveY(topRightCut.y);

                    // A failure is rethrown after the ruler extent is subtracted from the
                    // in-memory offset. Callers in this class catch it and show AlignChangeError.
                    try { this.document.openPageFile(bounds, this.scaleInfo.resX); }
                    catch (Exception e)
                    {
                        this.offset.x += -dx;
                        this.offset.y += -dy;
                        throw e;
                    }
                }
                else
                {
                    // The page is reselected only if the stored offset changed.
                    if (setOffset2(this.offset.getX(), this.offset.getY()))
                        document.selectPage(offsetModel, true);
                }
            }
            else
            {
                // no usable ruler: show a hint
                boolean isImageLoaded = !this.document.hasPreview();

                // the CAD hint is only shown when a preview exists
                GuiUtils.showMessage(owner,
                        Messages.getString(this.cadMode && !isImageLoaded ? "AlignRulerGraphicsCadHint" : "AlignRulerHint"),
                        Messages.getString("AlignRuler"), 1);
            }
        }
        else // automatic modes
        {
            // Without image settings from the channel view, the automatic modes do nothing.
            if (this.scaleInfo != null)
            {
                Bounds area = this.scaleInfo.getBounds();
                // The whole reported area is opened first. The size checks below may open a
                // second, smaller area.
                document.openPageFile(area, scaleInfo.resX);

                Point2D.Double imageSize = null;
                // A fixed size takes precedence over both the image area and the CAD area.
                if (offsetModel.getFixedSize() != null)
                {
                    imageSize = offsetModel.getFixedSize();
                }
                else if (offsetModel.getImageArea() != null)
                {
                    imageSize = new Point2D.Double(offsetModel.getImageArea().getWidth(), offsetModel.getImageArea().getHeight());
                }

                Point2D.Double cadSize = null;
                if (offsetModel.getFixedSize() != null)
                {
                    cadSize = offsetModel.getFixedSize();
                }
                else if (offsetModel.getCadArea() != null)
                {
                    cadSize = new java.awt.geom.Point2D.Double(offsetModel.getCadArea().getWidth(), offsetModel.getCadArea().getHeight());
                }

                // The CAD-sized area is opened only when the short side of the image is more than
                // 1.5 times the long side of the CAD size. For example, 3000x2000 against 1200x800
                // passes because 2000 > 1800.
                if (cadSize != null && Math.min(scaleInfo.sizeX, scaleInfo.sizeY) > 1.5 * Math.max(cadSize.x, cadSize.y))
                {
                    Bounds shortSide = new Bounds(0, 0, cadSize.x, cadSize.y);
                    // The CAD area is shifted by the positive part of the diff offset, while the
                    // image area below is shifted by its negative part. Both shifts are clamped at
                    // zero.
                    shortSide.moveX(Math.max(offsetModel.getDiffOffset().x, 0));
                    shortSide.moveY(Math.max(offsetModel.getDiffOffset().y, 0));
                    document.openPageFile(shortSide, scaleInfo.resX);

                }
                else if (imageSize != null && Math.min(scaleInfo.sizeX, scaleInfo.sizeY) > 1.5 * Math.max(imageSize.x, imageSize.y))
                {
                    Bounds shortSide = new Bounds(0, 0, imageSize.x, imageSize.y);
                    shortSide.moveX(Math.max(-offsetModel.getDiffOffset().x, 0));
                    shortSide.moveY(Math.max(-offsetModel.getDiffOffset().y, 0));
                    document.openPageFile(shortSide, scaleInfo.resX);
                }
            }
        }
    }

    private void snapToResolution(Point2D.Double point)
    {
        BitmapSettings scale = this.document.getPageImage();
        double dpiX = scale.resX, dpiY = scale.resY;

        // skip when a resolution is unknown
        if (dpiX == 0 || dpiY == 0) return;

        // The value is scaled to pixels, rounded with zero digits and scaled back. For example,
        // 1.234 at 100 dpi becomes 123.4, then 123, then 1.23.
        point.x = MeasureUnits.roundTo(point.x * dpiX, 0) / dpiX;
        point.y = MeasureUnits.roundTo(point.y * dpiY, 0) / dpiY;
    }

    private void loadOffset()
    {
        // The page is always taken from the controller, replacing the one given to the
        // constructor. With no current page, the fields keep their last values.
        this.offsetModel = document.currentPage;
        if (this.offsetModel != null)
        {
            alignmentMode = getAlignCode();

            Point2D.Double base = getBaseOffset();
            if (base == null)
            {
                this.offset.setLocation(0, 0);
                if (this.cadMode && this.offsetModel.hasCadDrawing())
                {
                    // No offset is stored yet. In CAD mode with a drawing, writing zero through
                    // setOffset2 makes it derive the offset from the preview transform, so the
                    // value is read back rather than kept at zero.
                    setOffset2(this.offset.getX(), this.offset.getY());
                    base = getBaseOffset();
                    this.offset.setLocation(base.x, base.y);
                }
            }
            else this.offset.setLocation(base.x, base.y);
            refreshFields();
        }
    }

    /** Selects the entire contents of a text field. */
    private static void selectAll(javax.swing.JTextField component)
    {
        component.setSelectionStart(0);
        component.setSelectionEnd(component.getText().length());
    }

    /** Updates the text field contents to match the offset value. */
    private void refreshFields()
    {
        BitmapSettings scale = this.document.getPageImage();
        double dpiX = scale.resX;
        double dpiY = scale.resY;

        horizontalField.setText(unitFormatter.formatLength(this.offset.getX(), dpiX, false));
        verticalField.setText(unitFormatter.formatLength(this.offset.getY(), dpiY, false));
        updateButtons();
    }

    /** Called with a field when the value is to be updated.
     * If all is fine then the client must redraw the page image.
     */
    private void commitField(javax.swing.JTextField component)
    {
        try
        {
            BitmapSettings scale = this.document.getPageImage();
            double dpiX = scale.resX;
            double dpiY = scale.resY;

            // A decimal comma is turned into a point before parsing, and the field shows the
            // changed text.
            if ((component == horizontalField || component == verticalField) && component.getText().indexOf(',') != -1)
            { component.setText(component.getText().replace(',', '.')); }

            if (component == horizontalField)
                this.offset.x = unitFormatter.parseLengthScaled(component.getText(), dpiX);
            else if (component == verticalField)
                this.offset.y = unitFormatter.parseLengthScaled(component.getText(), dpiY);

            // Both coordinates are written even when only one field changed, because the page
            // stores them as a pair.
            if (setOffset2(this.offset.getX(), this.offset.getY()))
                document.selectPage(offsetModel, true);
        }
        catch (Exception e)
        {
            // The flag keeps a second error dialog from opening while this one is showing, for
            // example when a focus change commits the field again.
            if (!errorShown)
            {
                errorShown = true;
                component.requestFocus();
                selectAll(component);
                // Focus restoring is switched off only while the dialog is open. The finally block
                // turns it back on even if showing fails.
                try { GuiUtils.restoreFocus = false; GuiUtils.showMessage(owner, Messages.getString("AlignNumberError"), Messages.getString("ErrorTitle"), 2); }
                finally { GuiUtils.restoreFocus = true; }
                errorShown = false;
            }
        }
    }

    /** Builds the widgets. */
    private void initComponents()
    {
        alignLabel = new JLabel();
        alignButton = new JButton();
        autoButton = new JButton();
        marginsToggle = new JToggleButton();
        offsetLabel = new JLabel();
        horizontalField = new SelectOnFocusTextField();
        separatorLabel = new JLabel();
        verticalField = new SelectOnFocusTextField();
        unitLabel = new JLabel();

        Dimension buttonSize = new Dimension(50, 23);
        // Both fields share one listener. commitField tells them apart by identity.
        NumberFieldListener commitOnAction = new NumberFieldListener() { @Override public final void valueEntered(SelectOnFocusTextField component) { commitField(component); } };

        setLayout(new FlowLayout(FlowLayout.RIGHT, 2, 2));

        alignLabel.setText(Messages.getString("AlignLabel"));
        add(alignLabel);

        ButtonHelper.styleButton(alignButton, this, cadMode ? AUTO_ICON_FILES[1] : ALIGN_ICON_FILES[0], null, cadMode ? "AlignRuler" : "AlignCornerTT", null, new ActionListener() { public void actionPerformed(ActionEvent ev) { showAlignMenu(ev); } }, null, null);
        add(alignButton);

        // The auto button is added under the same condition that sets useAutoRuler.
        if (!this.cadMode && document.settings.autoRuler)
        {
            ButtonHelper.styleButton(autoButton, this, AUTO_ICON_FILES[3], null, "AlignAuto", null, new ActionListener() { public void actionPerformed(ActionEvent ev) { applyRulerMode(); } }, null, null);
            add(Box.createRigidArea(new Dimension(5, 20)));
            add(autoButton);
        }

        // The toggle is styled in every mode but added to the panel only outside CAD mode.
        ButtonHelper.styleButton(marginsToggle, this, "Margins20.gif", "Margins20Disabled.gif", "AlignFromTrimBoxTT", null, new ActionListener() { public void actionPerformed(ActionEvent ev) { onMarginsToggled(ev); } }, null, null);
        if (!this.cadMode)
        {
            add(Box.createRigidArea(new Dimension(5, 20)));
            add(marginsToggle);
        }

        offsetLabel.setText(" " + Messages.getString("AlignOffset"));
        // Clicking the label does not trigger input verification of the field that has focus.
        offsetLabel.setVerifyInputWhenFocusTarget(false);
        add(offsetLabel);

        horizontalField.setToolTipText(Messages.getString("AlignHorTT"));
        horizontalField.setMaximumSize(buttonSize);
        horizontalField.setMinimumSize(buttonSize);
        horizontalField.setPreferredSize(buttonSize);
        horizontalField.setCommitListener(commitOnAction);
        add(horizontalField);

        separatorLabel.setText(" ");
        add(separatorLabel);

        verticalField.setToolTipText(Messages.getString("AlignVertTT"));
        verticalField.setMaximumSize(buttonSize);
        verticalField.setMinimumSize(buttonSize);
        verticalField.setPreferredSize(buttonSize);
        verticalField.setCommitListener(commitOnAction);
        add(verticalField);

        unitLabel.setText(Messages.getString("UnitPixels"));
        unitLabel.setVerifyInputWhenFocusTarget(false);
        add(unitLabel);
    }

    /** Applies one of the automatic modes, depending on whether a complete ruler line exists. */
    private void applyRulerMode()
    {
        try
        {
            if (this.ruler != null && this.ruler.isLine() && this.ruler.isComplete())
            {
                // Both codes reach the automatic branch of applyAlignment, which handles every
                // code from 11 up.
                applyAlignment(11);
            }
            else
            {
                applyAlignment(12);
            }
        }
        catch (Throwable e) { GuiUtils.showError(owner, Messages.getString("AlignChangeError"), e); }
    }

    /** When the marginsToggle button has been clicked, update the view mode and make
     * sure the change registered to the model. */
    private void onMarginsToggled(ActionEvent ev)
    {
        setTrimBoxMode(((JToggleButton) ev.getSource()).isSelected());
        try { document.selectPage(this.offsetModel, true); }
        catch (Throwable e) { GuiUtils.showError(owner, Messages.getString("AlignChangeError"), e); }
    }

    /** Shows the alignment menu, or applies the ruler mode directly in CAD mode. */
    public final void showAlignMenu(java.awt.AWTEvent ev)
    {
        // CAD mode has no menu. The button applies ruler mode 9 directly.
        if (this.cadMode)
        {
            try { applyAlignment(9); }
            catch (Throwable e) { GuiUtils.showError(owner, Messages.getString("AlignChangeError"), e); }
            return;
        }

        // build the menu arrays
        String[] icon_files;
        String[] menu_labels;
        int[] menu_codes;
        // Nine fixed entries plus either the four automatic slots or the single ruler entry give
        // 13 or 10 items.
        int length = ALIGN_ICON_FILES.length + (this.useAutoRuler ? AUTO_ICON_FILES : RULER_ICON_FILES).length;
        menu_labels = new String[length];
        menu_codes = new int[length];
        icon_files = new String[length];
        System.arraycopy(ALIGN_ICON_FILES, 0, icon_files, 0, ALIGN_ICON_FILES.length);
        System.arraycopy(ALIGN_MENU_LABELS, 0, menu_labels, 0, ALIGN_MENU_LABELS.length);
        System.arraycopy(ALIGN_MENU_CODES, 0, menu_codes, 0, ALIGN_MENU_CODES.length);
        if (this.useAutoRuler)
        {
            System.arraycopy(AUTO_ICON_FILES, 0, icon_files, ALIGN_ICON_FILES.length, AUTO_ICON_FILES.length);
            System.arraycopy(AUTO_MENU_LABELS, 0, menu_labels, ALIGN_MENU_LABELS.length, AUTO_MENU_LABELS.length);
            System.arraycopy(AUTO_MENU_CODES, 0, menu_codes, ALIGN_MENU_CODES.length, AUTO_MENU_CODES.length);
        }
        else
        {
            System.arraycopy(RULER_ICON_FILES, 0, icon_files, ALIGN_ICON_FILES.length, RULER_ICON_FILES.length);
            System.arraycopy(RULER_MENU_LABELS, 0, menu_labels, ALIGN_MENU_LABELS.length, RULER_MENU_LABELS.length);
            System.arraycopy(RULER_MENU_CODES, 0, menu_codes, ALIGN_MENU_CODES.length, RULER_MENU_CODES.length);
        }

        try
        {
            document.setLookAndFeel();
            JPopupMenu popup = new JPopupMenu();
            for (int ix = 0; ix < menu_labels.length; ix++)
            {
                // A null label becomes a separator, so the leading null entry of the automatic
                // arrays never becomes a menu item and its code -1 is never sent.
                if (menu_labels[ix] == null) popup.addSeparator();
                else
                {
                    JMenuItem item = new JMenuItem(menu_labels[ix], GuiUtils.loadIcon(icon_files[ix], this));
                    item.setActionCommand(String.valueOf(menu_codes[ix]));
                    item.addActionListener(this.menuItemListener);
                    // The index equals the code for the nine fixed entries.
                    item.setSelected(ix == this.alignmentMode);
                    popup.add(item);
                }
            }

            Component button = (Component) ev.getSource();
            // The popup opens at the right edge of the button.
            popup.show(button, button.getWidth(), 0);
        }
        finally
        {
            // The look and feel is restored even if building or showing the popup fails.
            document.restoreLookAndFeel();
        }
    }

}
