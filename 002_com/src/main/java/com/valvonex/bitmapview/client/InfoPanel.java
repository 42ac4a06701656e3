/*
 * Shows measurements for a bitmap page in a Swing panel: page size, trim size, resolution or
 * magnification, pointer coordinates and the current selection's position and extent. Page data
 * and the measurement units come from the AnnotationSource and its settings.sync MeasureUnits, and
 * every length is formatted together with a matching resolution. The canvas supplies the view
 * state and an optional AffineTransform that is applied to points before they are formatted. The
 * constructor builds the layout, fills in size and resolution once, and registers listener objects
 * on the units, the source and the canvas. setCanvas moves the canvas listeners whenever the
 * canvas changes.
 */
package com.valvonex.bitmapview.client;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.valvonex.core.DoubleRect;
import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

public final class InfoPanel extends JPanel {
    private Icon icon;
	AnnotationSource source;
    BitmapCanvas view = null;
    /**
     * Stroke being measured by refreshSelectionView; while it is null, that method only blanks the
     * four position labels.
     */
    Stroke2 selection = null;
    private JLabel sizeLabel;
    private JLabel trimSizeLabel;
    private JLabel resolutionLabel;
    JLabel firstLabel = new FontLabel(this);
    JLabel secondLabel = new FontLabel(this);
    JLabel firstValue = new FontLabel(this);
    JLabel secondValue = new FontLabel(this);
    JLabel widthLabel = new FontLabel(this);
    JLabel heightLabel = new FontLabel(this);
    JLabel widthValue = new FontLabel(this);
    JLabel heightValue = new FontLabel(this);
    JLabel xValue = new FontLabel(this);
    JLabel yValue = new FontLabel(this);
    private JCheckBox resolutionBox;
    private JCheckBox sizeBox;
    JCheckBox trimSizeBox;
    JLabel magnificationLabel;
    JLabel magnificationValue = new FontLabel(this);
    private MouseMotionListener mouseMotionListener;
    private ViewListener viewListener;
    private @SuppressWarnings("unused") String pendingText;
    private @SuppressWarnings("unused") String pendingTooltip;

    /**
     * Both listeners are shared by every check box built through createCheckBox, which picks one
     * of them by its flag.
     */
    private ActionListener unitListener = new UnitCheckListener(this);
    private ActionListener resolutionListener = new CheckBoxActionListener(this);

    private static double square(double x) {
        return x * x;
    }

    /**
     * Caps the maximum width at 1000 while keeping the preferred height
     */
    final void limitMaximumSize() {
        Dimension ps = getPreferredSize();
        ps.width = 1000;
        setMaximumSize(ps);
    }

    /**
     * Magnification is shown only for an approval page outside single-layer view, which is the
     * opposite of the resolution row's visibility, so the two never appear together. It is 100
     * times the view's resX divided by the constant, so a resX equal to the constant gives 100.00
     * % and twice that value gives 200.00 %.
     */
    final void refreshView() {
        boolean visible = this.source.hasApprovalPage() && !this.source.isSingleLayerView();
        this.magnificationLabel.setVisible(visible);
        this.magnificationValue.setVisible(visible);
        if(visible) {
            PageState imageRegion = this.view.viewState.currentView;
            // A missing view state or a zero resX blanks the value rather than showing 0 %.
            if((imageRegion != null) && (imageRegion.resX != 0)) {
                // 72 / 25.4
                double resolution = 2.834645669291339;
                double magnification = 100 * imageRegion.resX / resolution;
                this.magnificationValue.setText(MeasureUnits.formatDecimal(magnification, 2) + " %");
            }
            else {
                this.magnificationValue.setText("");
            }
        }
    }

    final void updateSizeLabels() {
        // The trim-size row appears only on an approval page, and only when margins are shown or
        // the trim box differs from the raw diff margin by more than 0.01 in either dimension. For
        // example, widths of 210.0 and 210.005 differ by 0.005, so they do not count as a
        // difference.
        boolean visible = this.source.hasApprovalPage() &&
            (this.source.showMargins ||
                (this.source.currentPage.getTrimBox() != null) &&
                (this.source.currentPage.getRawDiffMargin() != null) &&
                ((Math.abs(this.source.currentPage.getTrimBox().getWidth() - this.source.currentPage.getRawDiffMargin().getX()) > 0.01) ||
                    (Math.abs(this.source.currentPage.getTrimBox().getHeight() - this.source.currentPage.getRawDiffMargin().getY()) > 0.01)));
        if(visible) {
            MeasureUnits units = this.source.settings.sync;
            PageState imageRegion = this.source.getPageState();
            // A region left null is skipped below. The second resolution defaults to the page
            // resolution, so both halves format alike unless a resolved point overrides it.
            DoubleRect firstRegion = null, secondRegion = null;
            int firstRotation = 0, secondRotation = 0;
            double regionW, regionH, resX = imageRegion.resX, resY = imageRegion.resY, resX2 = resX, resY2 = resY;
            // The trim box and page rotation are used only when hasFirstRegion reports false for
            // the tool mode. The second region follows the same rule below, using diffTrim and the
            // image rotation.
            if(!ToolModes.hasFirstRegion(this.source.getToolMode())) {
                firstRegion = this.source.currentPage.getTrimBox();
                firstRotation = this.source.currentPage.getPageRotation();
            }
            if(!ToolModes.hasSecondRegion(this.source.getToolMode())) {
                secondRegion = this.source.currentPage.diffTrim();
                secondRotation = this.source.currentPage.getImageRotation();
                
                // A resolved point supplies the second region's X and Y resolution.
                Point2D selectionPoint = this.source.getResolvedPoint();
                if(selectionPoint != null) {
                	resX2 = selectionPoint.getX();
                	resY2 = selectionPoint.getY();
                }
            }
            // The caption's colon is stripped because the caption is reused inside the tooltip
            // text.
            String caption = Messages.getMessage("InfoTrimSize").replaceAll(":", "");
            String widthCaption = caption;
            String heightCaption = caption;
            // With both regions present, each axis shows "current / previous" only when the two
            // formatted strings differ. This also extends that axis's caption for the tooltip.
            if((firstRegion != null) && (secondRegion != null)) {
            	widthCaption = caption;
            	heightCaption = caption;
            	double w1 = firstRegion.getWidth(), h1 = firstRegion.getHeight();
            	double w2 = secondRegion.getWidth(), h2 = secondRegion.getHeight();
            	// An odd rotation value swaps width with height and X resolution with Y
            	// resolution. Values 1 and 3 swap, while 0 and 2 leave the axes as they are.
            	if((firstRotation & 1) != 0) {
            		regionW = h1; regionH = w1; double temp = resX; resX = resY; resY = temp;
            	}
            	else {
            		regionW = w1; regionH = h1;
            	}
            	if((secondRotation & 1) != 0) {
            		// Swaps w2 and h2, with w1 as the temporary. w1 is no longer read at this
            		// point because regionW and regionH were already taken from it.
            		w1 = w2; w2 = h2; h2 = w1;
            		double temp = resX2; resX2 = resY2; resY2 = temp;
            	}
            	String valueX = units.formatValue(regionW, resX, false);
            	String secondX = units.formatValue(w2, resX2, false);
            	// Comparison is on formatted text, so values that round to the same display string
            	// are shown once without the "/" form.
            	if(!valueX.equals(secondX)) {
            		valueX = valueX + " / " + secondX;
            		widthCaption = widthCaption + " " + Messages.getMessage("CaptionCurrent") +
            			" / " + Messages.getMessage("CaptionPrevious");
            	}
            	String valueY = units.formatValue(regionH, resY, false);
            	String secondY = units.formatValue(h2, resY2, false);
            	if(!valueY.equals(secondY)) {
            		valueY = valueY + " / " + secondY;
            		heightCaption = heightCaption + " " + Messages.getMessage("CaptionCurrent") +
            			" / " + Messages.getMessage("CaptionPrevious");
            	}
                this.trimSizeBox.setText(Messages.format("InfoSizeValues",
                    new Object[] { valueX, valueY, units.getUnitLabel() }));
            	this.trimSizeBox.setToolTipText(Messages.format("InfoSizeValues",
            		new Object[] { widthCaption + " X", heightCaption + " Y", units.getUnitLabel() }));
            }
            else if((firstRegion != null) || (secondRegion != null)) {
                // When only the second region exists, it takes the first region's place along with
                // its resolution and rotation, so the code below handles both cases the same way.
                if(firstRegion == null) {
                    firstRegion = secondRegion; 
                    resX = resX2; resY = resY2;
                    firstRotation = secondRotation;
                }
                regionW = firstRegion.getWidth(); regionH = firstRegion.getHeight();
            	if((firstRotation & 1) != 0) {
            		double temp = regionW; regionW = regionH; regionH = temp;
            		double temp2 = resX; resX = resY; resY = temp2;
            	}
                this.trimSizeBox.setText(Messages.format("InfoSizeValues",
                    new Object[] { units.formatValue(regionW, resX, false),
                    	units.formatValue(regionH, resY, false), units.getUnitLabel() }));
            	this.trimSizeBox.setToolTipText(Messages.format("InfoSizeValues",
            		new Object[] { widthCaption + " X", heightCaption + " Y", units.getUnitLabel() }));
            }
            else {
                // When neither region is available, the label and the box are hidden even if the
                // checks above passed.
                visible = false;
            }
        }
        this.trimSizeBox.setVisible(visible);
        this.trimSizeLabel.setVisible(visible);
    }


    /**
     * Size always comes from the page state, with axes swapped when the page rotation is odd.
     * Resolution appears only in single-layer view, and a resolved point adds a second value
     * swapped by the image rotation.
     */
    final void updateResolution() {
        if(this.source == null) return;
        boolean visible = this.source.isSingleLayerView();
        this.resolutionBox.setVisible(visible);
        this.resolutionLabel.setVisible(visible);
        MeasureUnits units = this.source.settings.sync;

        PageState imageRegion = this.source.getPageState();
        double regionW = imageRegion.sizeX, regionH = imageRegion.sizeY;
        double resX = imageRegion.resX, resY = imageRegion.resY;
        if((this.source.currentPage.getPageRotation() & 1) != 0) {
            double t = regionW; regionW = regionH; regionH = t;
            t = resX; resX = resY; resY = t;
        }
        // These stay zero when there is no resolved point. Every later use checks selectionPoint
        // first, so the zeros are never shown.
        double resX2 = 0, resY2 = 0;
        Point2D selectionPoint = this.source.getResolvedPoint();
        if(selectionPoint != null) {
        	resX2 = selectionPoint.getX();
        	resY2 = selectionPoint.getY();
            if((this.source.currentPage.getImageRotation() & 1) != 0) {
                double t = resX2; resX2 = resY2; resY2 = t;
            }
        }
        this.sizeBox.setText(Messages.format("InfoSizeValues",
            new Object[] { units.formatValue(regionW, resX, false),
                units.formatValue(regionH, resY, false), units.getUnitLabel() }));
        this.sizeBox.setToolTipText(Messages.format("InfoSizeValues",
            new Object[] {
        		Messages.getMessage("InfoSize").replaceAll(":", "") + " X",
        		Messages.getMessage("InfoSize").replaceAll(":", "") + " Y",
        		units.getUnitLabel() }));

        // Reads the visibility set above, so the resolution text is built only in single-layer
        // view.
        if(this.resolutionBox.isVisible()) {
            String firstValue = units.formatResolutionValue(resX);
            String firstCaption = Messages.getMessage("InfoResolution").replaceAll(":", "");
            String secondCaption = Messages.getMessage("InfoResolution").replaceAll(":", "");
            // Exact double comparison: any difference at all adds the "/ second" form, even when
            // both values format the same.
            if((selectionPoint != null) && (resX2 != resX)) {
            	firstValue = firstValue + " / " + units.formatResolutionValue(resX2);
            	firstCaption = firstCaption + " " + Messages.getMessage("CaptionCurrent") +
            		" / " + Messages.getMessage("CaptionPrevious");
            }
            String secondValue = units.formatResolutionValue(resY);
            if((selectionPoint != null) && (resY2 != resY)) {
            	secondValue = secondValue + " / " + units.formatResolutionValue(resY2);
            	secondCaption = secondCaption + " " + Messages.getMessage("CaptionCurrent") +
            		" / " + Messages.getMessage("CaptionPrevious");
            }
            // Compares the full X and Y strings, including any "/" part. When they match, a single
            // value is shown instead of separate X and Y values.
            if(!firstValue.equals(secondValue)) {
                this.resolutionBox.setText(Messages.format("InfoResValues",
                    new Object[] { firstValue, secondValue, units.getResolutionUnitLabel() }));
            	this.resolutionBox.setToolTipText(Messages.format("InfoResValues",
            		new Object[] { firstCaption + " X", secondCaption + " Y", units.getResolutionUnitLabel() }));
            }
            else {
                this.resolutionBox.setText(firstValue + " " + units.getResolutionUnitLabel());
                this.resolutionBox.setToolTipText(firstCaption + " " + units.getResolutionUnitLabel());
            }
        }
    }

    /**
     * All four position labels are cleared first, so a null or uncommitted selection leaves
     * nothing stale behind.
     */
    final void refreshSelectionView() {
        MeasureUnits units = this.view.settings.sync;
        PageState imageRegion = this.view.viewState.getView();

        this.firstLabel.setText("");
        this.secondLabel.setText("");
        this.firstValue.setText("");
        this.secondValue.setText("");

        if(this.selection == null) return;

        DoubleRect r = new DoubleRect(this.selection.bounds);
        String unitLabel = " " + units.getUnitLabel();
        AffineTransform transform = this.view.getTransform();
        // When a transform exists, only the two corners of the copy r are mapped, so width and
        // height can turn negative. For that reason, later code uses Math.abs and Math.min.
        if (transform != null) {
        	transform.transform(r.min, r.min);
        	transform.transform(r.max, r.max);
        }
        // A circle selection shows distance and angle only once committed. For a 3 by 4 rectangle,
        // the length is 5 and the angle is atan2(4, 3), which gives 53.13 degrees.
        if(this.selection.isCircle()) {
            if(this.selection.isCommitted()) {
                double length = Math.sqrt(square(r.getWidth()) + square(r.getHeight()));
                double angle = Math.atan2(r.getHeight(), r.getWidth()) / Math.PI * 180.0;
                int rotation = this.source.settings.getOrPutInt(25, 0);
                // Setting 25 equal to 1 negates the angle; every other value keeps it as computed.
                if(rotation == 1) {
                    angle = -angle;
                }
                this.firstLabel.setText(" " + Messages.getMessage("InfoDist"));
                this.secondLabel.setText(" " + Messages.getMessage("InfoAngle"));
                this.firstValue.setText(" " + units.formatValue(length, imageRegion.resX, false) + unitLabel);
                this.secondValue.setText(" " + MeasureUnits.formatDecimal(angle, 2) +
                    Messages.getMessage("UnitDegreeShort2"));
            }
        }
        else if(this.selection.isPolygon()) {
            if(this.selection.isCommitted()) {
                // A wide polygon shows only X and its width, and any other polygon shows only Y
                // and its height. Taking the minimum of the two corners gives the smaller
                // coordinate whatever order the transform left them in.
                if(this.selection.isWide()) {
                    this.firstLabel.setText(" " + Messages.getMessage("InfoX"));
                    this.secondLabel.setText("");
                    this.firstValue.setText(" " + units.formatValue(Math.min(r.getMinX(), r.getMaxX()),
                        imageRegion.resX, false) + unitLabel);
                    this.secondValue.setText("");
                }
                else {
                    this.firstLabel.setText("");
                    this.secondLabel.setText(" " + Messages.getMessage("InfoY"));
                    this.firstValue.setText("");
                    this.secondValue.setText(" " + units.formatValue(Math.min(r.getMinY(), r.getMaxY()),
                        imageRegion.resY, false) + unitLabel);
                }
            }
        }
        else if(!this.selection.isNew()) {
            this.firstLabel.setText(" " + Messages.getMessage("InfoX"));
            this.secondLabel.setText(" " + Messages.getMessage("InfoY"));
            this.firstValue.setText(" " + units.formatValue(r.getMinX(), imageRegion.resX, false) + unitLabel);
            this.secondValue.setText(" " + units.formatValue(r.getMinY(), imageRegion.resY, false) + unitLabel);
        }

        // Width and height show only for committed selections. They are hidden on whichever axis a
        // polygon does not measure.
        if(this.selection.isCommitted()) {
            if(this.selection.isPolygon() && !this.selection.isWide()) {
                this.widthLabel.setText("");
                this.widthValue.setText("");
            }
            else {
                this.widthLabel.setText(" " + Messages.getMessage("InfoWidth"));
                this.widthValue.setText(" " + units.formatValue(Math.abs(r.getWidth()),
                    imageRegion.resX, false) + unitLabel);
            }
            if(this.selection.isPolygon() && this.selection.isWide()) {
                this.heightLabel.setText("");
                this.heightValue.setText("");
            }
            else {
                this.heightLabel.setText(" " + Messages.getMessage("InfoHeight"));
                this.heightValue.setText(" " + units.formatValue(Math.abs(r.getHeight()),
                    imageRegion.resY, false) + unitLabel);
            }
        }
        else {
            this.widthLabel.setText("");
            this.heightLabel.setText("");
            this.widthValue.setText("");
            this.heightValue.setText("");
        }

        // Label text changes the preferred height, so the maximum size is recapped after each
        // update.
        limitMaximumSize();
    }

    /**
     * Converts a canvas point to page coordinates through the view state, then applies the canvas
     * transform if there is one. It formats X and Y with the view's own resolution for each axis.
     */
    public final void showPointer(Point position) {
        Point2D.Double point = this.view.viewState.toPage(position);
        AffineTransform transform = this.view.getTransform();
        if (transform != null) transform.transform(point, point);
        PageState imageRegion = this.view.viewState.getView();
        MeasureUnits units = this.view.settings.sync;
        String unitLabel = " " + units.getUnitLabel();
        this.xValue.setText(units.formatValue(point.getX(), imageRegion.resX, false) + unitLabel);
        this.yValue.setText(units.formatValue(point.getY(), imageRegion.resY, false) + unitLabel);
    }

    /**
     * The constructor needs a non-null source, because the size and resolution updates and the
     * listener registration all read it.
     */
    public InfoPanel(AnnotationSource source, BitmapCanvas view) {
        super();
        this.source = source;

        // The panel stacks three parts vertically: the size rows, a separator, and a two-column
        // part with pointer coordinates and selection measurements.
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        UiUtils.loadIcon("popup.gif", this);
        this.sizeLabel = new FontLabel(this, Messages.getMessage("InfoSize"));
        this.sizeLabel.setAlignmentY(1.0f);
        // The size and trim-size boxes open the unit chooser. Only the resolution box uses the
        // resolution listener.
        this.sizeBox = createCheckBox(false);
        this.trimSizeLabel = new FontLabel(this, Messages.getMessage("InfoTrimSize"));
        this.trimSizeLabel.setAlignmentY(1.0f);
        this.trimSizeBox = createCheckBox(false);
        this.resolutionLabel = new FontLabel(this, Messages.getMessage("InfoResolution"));
        this.resolutionLabel.setAlignmentY(1.0f);
        this.magnificationLabel = new FontLabel(this, Messages.getMessage("InfoMagnification"));
        this.magnificationValue.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
        this.resolutionBox = createCheckBox(true);
        JPanel topPanel = new JPanel();
        topPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        topPanel.setLayout(new GridBagLayout());
        // Each label is followed by its box with gridwidth REMAINDER, which ends the row. The
        // resolution row instead holds four cells, resolutionLabel, magnificationLabel,
        // resolutionBox and magnificationValue, and at most one label/value pair of them is
        // visible at a time.
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.FIRST_LINE_START;
        c.weightx = 0.0; c.weighty = 0.0;
        c.insets = new Insets(2, 0, 0, 4);
        topPanel.add(this.sizeLabel, c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1.0;
        c.insets = new Insets(0, 0, 0, 0);
        topPanel.add(this.sizeBox, c);
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        c.weightx = 0.0;
        c.insets = new Insets(2, 0, 0, 4);
        topPanel.add(this.trimSizeLabel, c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1.0;
        c.insets = new Insets(0, 0, 0, 0);
        topPanel.add(this.trimSizeBox, c);
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        c.weightx = 0.0;
        c.insets = new Insets(2, 0, 0, 4);
        topPanel.add(this.resolutionLabel, c);
        c.insets = new Insets(0, 0, 0, 0);
        topPanel.add(this.magnificationLabel, c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        topPanel.add(this.resolutionBox, c);
        topPanel.add(this.magnificationValue, c);

        JPanel separator = ComponentFactory.createHorizontalSeparator();

        JLabel pointerIcon = new JLabel(UiUtils.loadIcon("info_pointer.png", this));
        JPanel coordinatePanel = new JPanel();
        coordinatePanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
        coordinatePanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        coordinatePanel.setLayout(new GridBagLayout());
        // The pointer icon spans its own row, followed by X and Y label/value rows. The filler
        // gets all extra height through weighty 1.0, which keeps the rows at the top.
        c = new GridBagConstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0; c.weighty = 0.0;
        coordinatePanel.add(pointerIcon, c);
        c.anchor = GridBagConstraints.FIRST_LINE_START;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 1;
        c.weightx = 0.5;
        coordinatePanel.add(new FontLabel(this, Messages.getMessage("InfoX") + " "), c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        coordinatePanel.add(this.xValue, c);
        c.gridwidth = 1;
        coordinatePanel.add(new FontLabel(this, Messages.getMessage("InfoY") + " "), c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        coordinatePanel.add(this.yValue, c);
        c.fill = GridBagConstraints.VERTICAL;
        c.weighty = 1.0;
        JPanel filler = new JPanel();
        filler.setMinimumSize(new Dimension(1, 1));
        filler.setPreferredSize(new Dimension(1, 1));
        coordinatePanel.add(filler, c);

        JPanel verticalSeparator = ComponentFactory.createVerticalSeparator();

        JPanel areaPanel = new JPanel();
        areaPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
        areaPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        areaPanel.setLayout(new GridBagLayout());
        // The vertical separator spans the five rows at the left edge: the icon row plus the four
        // label/value rows that refreshSelectionView fills.
        c = new GridBagConstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.VERTICAL;
        c.gridwidth = 1;
        c.gridheight = 5;
        c.weightx = 0.0;
        c.weighty = 1.0;
        areaPanel.add(verticalSeparator, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0; c.weighty = 0.0;
        areaPanel.add(new JLabel(UiUtils.loadIcon("info_size_area.png", this)), c);
        c.anchor = GridBagConstraints.FIRST_LINE_START;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 1;
        c.weightx = 0.5;
        areaPanel.add(this.firstLabel, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        areaPanel.add(this.firstValue, c);
        c.gridwidth = 1;
        areaPanel.add(this.secondLabel, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        areaPanel.add(this.secondValue, c);
        c.gridwidth = 1;
        areaPanel.add(this.widthLabel, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        areaPanel.add(this.widthValue, c);
        c.gridwidth = 1;
        areaPanel.add(this.heightLabel, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        areaPanel.add(this.heightValue, c);

        JPanel bottomPanel = new JPanel();
        bottomPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        // GridLayout gives the coordinate and area panels equal widths.
        bottomPanel.setLayout(new GridLayout(1, 2));
        bottomPanel.add(coordinatePanel);
        bottomPanel.add(areaPanel);

        this.add(topPanel);
        this.add(separator);
        this.add(bottomPanel);

        // These two updates read only source, so they can run before a canvas is attached.
        updateResolution();
        updateSizeLabels();
        limitMaximumSize();

        // Listeners are attached to the units, the source and the canvas last, once every label
        // they may update exists.
        source.settings.sync.addListener(new ResetCallback(this));
        source.addListener(new InfoPanelViewStateListener(this));
        this.mouseMotionListener = new PointTracker(this);
        this.viewListener = new StateChangeAdapter(this);
        this.setCanvas(view);
    }

    /**
     * Each box starts with empty text, which the update methods fill in later.
     */
    public final JCheckBox createCheckBox(boolean isResolution) {
        final PopupCheckBox box = new PopupCheckBox("");
        box.addActionListener(isResolution ? this.resolutionListener : this.unitListener);
        box.setAlignmentY(1.0f);
        return box;
    }


    /**
     * Passing the current canvas returns early, so its handler and mouse listener are never added
     * twice. The old canvas loses both before the new one gains them.
     */
    public final void setCanvas(BitmapCanvas newView) {
        if(newView == this.view) return;
        if(this.view != null) {
            this.view.removeHandler(this.viewListener);
            this.view.removeMouseMotionListener(this.mouseMotionListener);
        }
        this.view = newView;
        newView.addHandler(this.viewListener);
        newView.addMouseMotionListener(this.mouseMotionListener);
    }
}
