/*
 * Drives a modal print setup frame where the user picks a print type, resolution, fit or
 * magnification, area, channels, orientation and millimetre margins, sees a page preview, and
 * starts a print job. Values load from the document's PreferenceStore at construction and are
 * written back on close, while area and channel choices are stored as soon as they change.
 * Handlers set fields, then updateSelections or refreshPreview push them into widgets and the
 * shared PageFormat, and refreshLayout hides options that do not apply and repacks. print hands a
 * clone of the PageFormat to a PrintablePages pageable, and the static printing flag is set only
 * while a native dialog is open.
 */
package com.valvonex.bitmapview.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDesktopPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import com.valvonex.core.DoubleRect;
import com.valvonex.core.Log;
import com.valvonex.core.MessageException;
import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

public final class PrintSetupDialog extends ModalInternalFrame 
    {

    /** set while the page setup or print dialog is in use **/
    static boolean printing=false;

	/** registered listeners */
	private Vector listeners=new Vector(1,1);

    /** image that we print **/
    AnnotationSource document;

    /** viewer component **/
    BitmapCanvas viewer;

    /** listener used for refreshing the print preview **/
    private ViewListener viewerListener;
    /**
     * Attached to the document in the constructor and removed in dispose, paired with
     * viewerListener, which is attached to and removed from the viewer in the same places.
     */
    private ViewAdjuster documentListener;

    /**
     * The document's settings store; each persisted value sits under a fixed integer key, for
     * example 85 for printType, 86 for printArea, 87 for channels and 80 to 84 for the margins and
     * orientation.
     */
    private PreferenceStore prefs;

    /** print what? 0=current view 1=current window 2=image area 3=annotation overview 4=all pages **/
    int printType;
    
    /** print area  **/
    private int printArea;

    /** channels to print  **/
    private int channels;

    /** resolution of page **/
    double resolution;

    /** fit to page? **/
    boolean resizeToFit;

    /** magnification in percent **/
    double magnification=100;

    /** orientation of page **/
    int orientation;

    /** margins of page **/
    double marginTop;
    /**
     * Margins are in millimetres, converted from and to PageFormat points by readPageFormat and
     * applyPageFormat; they name the sides of the page as the user sees it, so the rotate methods
     * cycle them when the orientation flips.
     */
    double marginLeft;
    double marginBottom;
    double marginRight;

    /** units used for sizes **/
    MeasureUnits units;
    
    /** printing thread */
    Thread printThread=null;
    
    /** printer job */
    PrinterJob printerJob=PrinterJob.getPrinterJob();
    
    /** page format used for printing */
    PageFormat pageFormat=printerJob.defaultPage();

    /** preview of the page **/
    Component pageView;
    
    /**
     * Annotation table shown inside annotationsPanel; when printType is 3, refreshPreview narrows
     * its table to the printable width.
     */
    BitmapPanel annotationPanel=null;
    
    /**
     * allPages and allPagesWithAnnotations are kept mutually exclusive by their two change
     * handlers, and runPrintCommand reads both.
     */
    boolean allPages = false;
    boolean allPagesWithAnnotations = false;
    /**
     * Split view halves the annotation table width in landscape (see refreshPreview); persisted
     * under key 78.
     */
    boolean splitView = false;
    
    /**
     * Set while parseField shows its warning, so a second parse failure during that message box
     * does not open another one.
     */
    private boolean reportingError=false;


    /**
     * Each ButtonGroup is filled at the end of buildUi and allows only one of its radios to be
     * selected at a time.
     */
    private ButtonGroup areaGroup;

    /** channels selection group **/
	private ButtonGroup channelsGroup;

    /** orientation selection group **/
	private ButtonGroup orientationGroup;

    /** action selection group **/
	private ButtonGroup typeGroup;

    private JButton closeButton;

    private JButton pageSetupButton;

    private JButton printButton;

    /**
     * Hidden for the annotation overview, where refreshLayout forces resizeToFit on.
     */
    JCheckBox resizeCheckBox;

    private JLabel marginTopLabel;

    private JLabel spacerLabel;

    /**
     * The four margin check boxes carry the length unit label set by initLabels as their text.
     */
    private JCheckBox marginTopCheckBox;

    private JLabel marginBottomLabel;

    private JCheckBox marginBottomCheckBox;

    private JLabel marginRightLabel;

    private JCheckBox marginRightCheckBox;

    private JLabel marginLeftLabel;

    private JCheckBox marginLeftCheckBox;

    private JLabel areaLabel;

    private JLabel channelsLabel;

    private JLabel magnificationLabel;

    private JLabel percentLabel;

    private JLabel orientationLabel;

    private JLabel areaSpacerLabel;

    private JLabel channelsSpacerLabel;

    private JLabel resolutionLabel;

    /**
     * Its text is the resolution unit label, set by updateResolutionLabel.
     */
    private JCheckBox resolutionBox;

    private JPanel marginsHolderPanel;

    private JPanel lowerPanel;

    private JPanel buttonPanel;

    private JPanel orientationPanel;

    private JPanel marginsPanel;

    private JPanel bottomMarginPanel;

    private JPanel pagePreviewPanel;

    private JPanel leftMarginPanel;

    private JPanel rightMarginPanel;

    private JPanel topMarginPanel;

    /**
     * Hidden by refreshLayout whenever the frame would be taller than the viewer window.
     */
    private JPanel pageSetupPanel;

    /**
     * Visible only for print types 2, 3 and 4, as set in updateSelections.
     */
    private JPanel parametersPanel;

    private JPanel typePanel;

    /**
     * Visible only for print type 3.
     */
    private JPanel annotationsPanel;

    private JRadioButton entireImageRadio;

    private JRadioButton currentViewAreaRadio;

    private JRadioButton currentSelectionRadio;

    private JRadioButton channelsAllRadio;

    private JRadioButton channelsSelectedRadio;

    private JRadioButton landscapeRadio;

    private JRadioButton portraitRadio;

    private JRadioButton typeCurrentViewRadio;

    private JRadioButton typeCurrentWindowRadio;

    private JRadioButton typeImageAreaRadio;

    /**
     * Shown only while canPrintAnnotations holds.
     */
    private JRadioButton typeAnnotationOverviewRadio;
    
    /**
     * Shown only when the document has an image.
     */
    private JRadioButton typeAllPagesRadio;

    /**
     * Both all-pages check boxes appear only in annotation overview mode on a document with an
     * image.
     */
    JCheckBox allPagesCheckBox;
    
    JCheckBox allPagesWithAnnotationsCheckBox;
    
    JCheckBox splitViewCheckBox;

    /**
     * All six numeric fields share one ValueCommitListener as commitHandler, set in buildUi;
     * onFieldEdited parses whichever of them it is given.
     */
    SelectAllTextField magnificationField;

    SelectAllTextField marginBottomField;

    SelectAllTextField marginLeftField;

    SelectAllTextField marginRightField;

    SelectAllTextField marginTopField;

    SelectAllTextField resolutionField;

    /**
     * The steps run in a fixed order because each depends on the one before: settings before
     * widgets, widgets before listeners and labels, pageView before initLabels places it, and
     * updateSelections before refreshLayout measures the filled widgets.
     */
    public PrintSetupDialog(JDesktopPane parent, AnnotationSource document, BitmapCanvas viewer)
        {

        super(true, parent, Messages.getMessage("PrintSetupTitle"), document.getViewerWindow().getIcon(), true, false);

        this.document=document;

        this.viewer=viewer;

        // prefs and units both come from document.settings; units is the store's sync object.
        prefs=document.settings;

        units = prefs.sync;

        // Fills the fields from the store before any widget exists; updateSelections later copies
        // them into the widgets.
        loadSettings();

        buildUi();

        // Unit changes on the store's sync object reach this dialog through this callback.
        document.settings.sync.addListener(new ControllerCallback(this));
        viewerListener = new PrintPreviewRefreshListener(this);
        viewer.addHandler(viewerListener);
        documentListener = new PageSetupStateListener(this);
        document.addListener(documentListener);

        // Created after buildUi and before initLabels, which adds it to pagePreviewPanel.
        pageView=new PageSetupPreview(this);

        addInternalFrameListener(new PageSetupCloseListener(this));

        initLabels();

        // Pushes the loaded values into the widgets; refreshLayout then hides what does not apply
        // and repacks, so the frame is sized for the final set of visible rows.
        updateSelections();
 
        refreshLayout();
        
        }

    /////////////////////////////////////////////////////////////////////////////////////
    ///// private significant methods ///////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////

    private void loadSettings()
        {

        int defPrintType = 0;

        // getOrPutInt is used for the three int settings, and getDoubleSetting and getBoolSetting
        // for the others.
        printType = prefs.getOrPutInt(85, defPrintType);

        int defPrintArea = 0;

        printArea = prefs.getOrPutInt(86, defPrintArea);

        int defChannels = 0;

        channels = prefs.getOrPutInt(87, defChannels);

        // The literal is the resolution used when key 88 has no stored value.
        resolution = prefs.getDoubleSetting(88, 5.905511811023622);

        resizeToFit = prefs.getBoolSetting(89, true);
        
        splitView = prefs.getBoolSetting(78, false);
        
        // Magnification is read only when fitting is off; otherwise it keeps its initial 100.
        if (!resizeToFit)
            magnification = prefs.getDoubleSetting(79, 100.00);

        // Margins and orientation come last because loadMargins takes its defaults from the
        // printer's default page.
        loadMargins();

        }

    /**
     * Writes every dialog value except printArea and channels, which setPrintArea and setChannels
     * store at selection time; magnification is written only when fitting is off, so a fitted
     * session leaves the last manual percentage in the store.
     */
    private void saveSettings()
        {
        prefs.setIntSetting(85, printType);
        prefs.setDoubleSetting(88, resolution);
        prefs.setBoolSetting(89, resizeToFit);
        prefs.setBoolSetting(78, splitView);
        if (!resizeToFit)
            prefs.setDoubleSetting(79, magnification);
        prefs.setDoubleSetting(80, marginTop);
        prefs.setDoubleSetting(81, marginLeft);
        prefs.setDoubleSetting(82, marginBottom);
        prefs.setDoubleSetting(83, marginRight);
        prefs.setIntSetting(84, orientation);
        }
	
	/** add a listener */
	public final void addListener(LandscapeSetter listener) {
		listeners.add(listener);
	}


    /** override to stop listening */
    @Override
    public final void dispose()
        {
        // Detaches from the viewer and the document before the frame is disposed, so their later
        // events no longer reach this dialog.
        viewer.removeHandler(viewerListener);
        document.removeListener(documentListener);
        super.dispose();
        }

    /** stop the print thread, save the settings and close */
    final void closeDialog()
        {
        // The job reference is dropped first; the print thread is interrupted only when it is
        // still alive and not already interrupted, and its reference is then cleared so a second
        // close does not touch it.
        printerJob=null;
        if (printThread!=null) 
            {
            if (printThread.isAlive() && !printThread.isInterrupted())
                printThread.interrupt();
            printThread=null;
            }
        // Persists the same values as saveSettings in the same order; hiding comes before dispose.
        prefs.setIntSetting(85, printType);
        prefs.setDoubleSetting(88, resolution);
        prefs.setBoolSetting(89, resizeToFit);
        prefs.setBoolSetting(78, splitView);
        if (!resizeToFit)
            prefs.setDoubleSetting(79, magnification);
        prefs.setDoubleSetting(80, marginTop);
        prefs.setDoubleSetting(81, marginLeft);
        prefs.setDoubleSetting(82, marginBottom);
        prefs.setDoubleSetting(83, marginRight);
        prefs.setIntSetting(84, orientation);
        setVisible(false);
        dispose();
        }
		
	/** notify all listeners */
	private void fireListeners(boolean landscape)
        {
        // Each registered listener receives the same flag, in registration order.
        Enumeration enumeration=listeners.elements();
        while (enumeration.hasMoreElements())
            {
        	LandscapeSetter listener=(LandscapeSetter)enumeration.nextElement();
            listener.setLandscape(landscape);
            }
        }
		
	/** update labels in displayed items **/
    final void initLabels()
        {
        // All four margin boxes show the same length unit label; the preview is placed in the
        // centre of a new BorderLayout on pagePreviewPanel.
        String unitLabel = units.getUnitLabel();
        marginLeftCheckBox.setText(unitLabel);
        marginTopCheckBox.setText(unitLabel);
        marginRightCheckBox.setText(unitLabel);
        marginBottomCheckBox.setText(unitLabel);
        pagePreviewPanel.setLayout(new BorderLayout());
        pagePreviewPanel.add(pageView, BorderLayout.CENTER);
        }

    /** update labels in displayed items **/
    final void updateResolutionLabel()
        {
        String unitLabel = units.getResolutionUnitLabel();
        resolutionBox.setText(unitLabel);
        }

    /** update resolution in displayed field **/
    final void updateResolutionField()
        {
        // Formatting goes through units, so the shown resolution follows the current unit while
        // the stored resolution value stays as it is.
        resolutionField.setText(units.formatResolutionValue(resolution));
        }

    /** show panel compontents according to selection **/
    final boolean refreshLayout()
        {
    	// Decides which options fit the current document, viewer and print type, hides the rest,
    	// resets choices that became invalid and repacks; returns true when visibility or a
    	// selection changed.
    	BitmapCanvas viewer =this.viewer;
        boolean isFullDocument = document.hasImage();
        // The annotation overview counts only when it is both chosen and possible; all pages needs
        // an image.
        boolean isAnnotationOverview = canPrintAnnotations() && printType == 3;
        boolean isAllPages = isFullDocument && printType == 4;
        // The selection area is offered only outside the annotation overview and while the viewer
        // has an active selection.
        boolean hasSelectedObjects = !isAnnotationOverview && viewer.isSelectionActive();
        // True for types 2, 3 and 4, the same types for which updateSelections shows
        // parametersPanel.
        boolean canChangeLayers = printType != 0 && printType != 1;
        
        PageState visibleRegion = viewer.viewState.getView();
        PageState currentLayer = viewer.getCurrentLayer();
        // Without a current layer nothing can be measured, so all widgets stay as they are and no
        // change is reported.
        if (currentLayer == null)
            return false;
        // The view counts as the entire image when the layer is at least as large as the visible
        // region on both axes: a 2000 by 1500 layer with an 800 by 600 view is entire, so the
        // current view area radio is hidden.
        boolean isEntireImage = isAnnotationOverview || isAllPages || (currentLayer.sizeX >= visibleRegion.sizeX && currentLayer.sizeY >= visibleRegion.sizeY);
        // Channel options are hidden when the two annotation queries, differing only in their
        // second flag, return equal counts, and always in overview or all-pages mode.
        boolean isSingleLayer = isAnnotationOverview || isAllPages || document.findAnnotations(true, false).size() == document.findAnnotations(true, true).size();

        // Compared against the widgets' visibility before the changes below, so this tells whether
        // the visible set is about to change and a repack is needed.
        boolean changedPropertySets = !(hasSelectedObjects == currentSelectionRadio.isVisible() 
        		&& isEntireImage != currentViewAreaRadio.isVisible() 
        		&& isSingleLayer != channelsLabel.isVisible()
        		&& isAnnotationOverview != resizeCheckBox.isVisible());
        
        currentSelectionRadio.setVisible(hasSelectedObjects);
        currentViewAreaRadio.setVisible(!isEntireImage);
        areaLabel.setVisible(hasSelectedObjects || !isEntireImage);
        entireImageRadio.setVisible(hasSelectedObjects || !isEntireImage);
        areaSpacerLabel.setVisible(hasSelectedObjects || !isEntireImage);
        channelsLabel.setVisible(!isSingleLayer);
        channelsAllRadio.setVisible(!isSingleLayer);
        channelsSelectedRadio.setVisible(!isSingleLayer);
        channelsSpacerLabel.setVisible(!isSingleLayer);
        resizeCheckBox.setVisible(!isAnnotationOverview);
        allPagesCheckBox.setVisible(isAnnotationOverview && isFullDocument);
        allPagesWithAnnotationsCheckBox.setVisible(isAnnotationOverview && isFullDocument);
        splitViewCheckBox.setVisible(isAnnotationOverview);
        
        // Also computed before the resets that follow, so it is true when a stored choice is about
        // to be reset or a panel's visibility no longer matches the type.
        boolean changedSelectedValues = (isSingleLayer && channels == 1) 
        	|| (isEntireImage && printArea == 1) 
        	|| (!hasSelectedObjects && printArea == 2)
        	|| (!canPrintAnnotations() && printType == 3)
        	|| (isAnnotationOverview != annotationsPanel.isVisible())
        	|| (canChangeLayers != parametersPanel.isVisible());
        
        // Each reset falls back to a choice that is always available: all channels, the entire
        // image, or print type 2 when the overview or all pages cannot be printed.
        if (isSingleLayer && channels == 1)
            channels = 0;
        if (isEntireImage && printArea == 1)
            printArea = 0;
        if (!hasSelectedObjects && printArea == 2)
            printArea = 0;
        if (!canPrintAnnotations() && printType == 3)
            printType = 2;
        if (!document.hasImage()  && printType == 4)
            printType = 2;
        
        // The overview is always fitted to the page, which is why resizeCheckBox is hidden for it.
        if (printType == 3)
        	resizeToFit = true;
        
        // Widgets are refreshed only when a value was reset or a panel must toggle;
        // updateSelections also repaints the preview.
        if (changedSelectedValues)
            updateSelections();

        if (changedPropertySets)
	        packAndFit();
        
        // hide page setup panel if the dialog does not fit
        
        int maxHeight=(int)document.getViewerWindow().getSize().getHeight();
        // The frame fits if its preferred height is no larger than the viewer window: a 700 pixel
        // window and a 760 pixel preferred height hide the page setup panel.
        boolean dialogIsFit=maxHeight>=(int)getPreferredSize().getHeight();
        boolean isPageSetup=pageSetupPanel.isVisible();
        // Acts only when the panel's visibility disagrees with the fit test.
        if (isPageSetup!=dialogIsFit)
            {
            pageSetupPanel.setVisible(dialogIsFit);
            // When the panel was hidden and is shown again, pack measures the frame with it; if
            // that is taller than the window the panel is hidden again, so it is never left
            // visible while the frame overflows.
            if (!isPageSetup && pageSetupPanel.isVisible())
                {
                // was hidden: keep it only if the dialog still fits
                pack();
                if (maxHeight<(int)getPreferredSize().getHeight())
                    pageSetupPanel.setVisible(false);
                }
            packAndFit();
            }

	    return changedPropertySets || changedSelectedValues;
        }

	/**
	 * The overview needs the store's loadEnabled flag, either an image or selected annotations,
	 * and an approval page; the type radio's visibility and several resets depend on this.
	 */
	private boolean canPrintAnnotations() {
		PreferenceStore settings = document.settings;
		return settings.loadEnabled && 
			(document.hasImage() || hasSelectedObjects()) && 
			document.hasApprovalPage();
	}

    /** refresh field values, show panel compontents according to selection **/
    final void updateSelections()
        {

        // Computed before the visibility changes below, so it tells whether the panel or radio set
        // is about to change and the frame must be repacked.
        boolean selectionHasChanged = parametersPanel.isVisible() != (printType == 2 || printType == 3 || printType == 4)
        								|| annotationsPanel.isVisible() != (printType == 3)
        								|| canPrintAnnotations() != typeAnnotationOverviewRadio.isVisible()
        								|| document.hasImage() != typeAllPagesRadio.isVisible();
        
        // Exactly one type radio matches printType 0 to 4; the area and channel radios use the
        // same index scheme.
        typeCurrentViewRadio.setSelected(printType == 0);
        typeCurrentWindowRadio.setSelected(printType == 1);
        typeImageAreaRadio.setSelected(printType == 2);
        typeAnnotationOverviewRadio.setSelected(printType == 3);
        typeAllPagesRadio.setSelected(printType == 4);
        entireImageRadio.setSelected(printArea == 0);
        currentViewAreaRadio.setSelected(printArea == 1);
        currentSelectionRadio.setSelected(printArea == 2);
        channelsAllRadio.setSelected(channels == 0);
        channelsSelectedRadio.setSelected(channels == 1);
        updateResolutionField();
        updateResolutionLabel();
        resizeCheckBox.setSelected(resizeToFit);
        // Magnification is shown with three decimals and can be edited only when fitting is off.
        magnificationField.setText(MeasureUnits.formatDecimal(magnification, 3));
        splitViewCheckBox.setSelected(splitView);
        
        magnificationField.setEditable(!resizeToFit);
        magnificationField.setHorizontalAlignment(JTextField.LEFT);
        parametersPanel.setVisible(printType == 2 || printType == 3 || printType == 4);
        annotationsPanel.setVisible(printType == 3);
        typeAnnotationOverviewRadio.setVisible(canPrintAnnotations());
        typeAllPagesRadio.setVisible(document.hasImage());
        
        // Margins, orientation and page format are refreshed before any repack, so the packed size
        // includes the current annotation table width.
        refreshPreview();
        
        if (selectionHasChanged) {
        	packAndFit();
        }
        
        }

	/**
	 * Packs to the preferred size, pins that size as the minimum so the frame cannot be shrunk
	 * below its content, then keeps it inside the desktop.
	 */
	private void packAndFit() {
		pack();
        setMinimumSize(getSize());
        keepWithinDesktop((Point)null);
	}

	/** repaint the preview with new settings **/
    final void refreshPreview()
        {
        // Margins are formatted through units with the view resolution of the matching axis, from
        // getDefaultMargin, passed as the scale.
        marginLeftField.setText(units.formatValue(marginLeft, getDefaultMargin(true), false));
        marginTopField.setText(units.formatValue(marginTop, getDefaultMargin(false), false));
        marginRightField.setText(units.formatValue(marginRight, getDefaultMargin(true), false));
        marginBottomField.setText(units.formatValue(marginBottom, getDefaultMargin(false), false));
        // Any orientation other than portrait selects the landscape radio.
        landscapeRadio.setSelected(orientation != PageFormat.PORTRAIT);
        portraitRadio.setSelected(orientation == PageFormat.PORTRAIT);
        // Writes the margins into pageFormat before the table width and the preview read it.
        applyPageFormat();
        if (printType == 3 && annotationPanel != null) {
        	double width = pageFormat.getImageableWidth();
			// In landscape split view the printable width is shared by two columns with a 5 point
			// gap: 720 points becomes (720 - 5) / 2 = 357.5, truncated to 357 below.
			if (splitView && orientation != PageFormat.PORTRAIT) 
        		width = (width - 5) / 2;
			annotationPanel.getTablePanel().setPreferredSize(new Dimension((int)width, annotationPanel.getTablePanel().getPreferredSize().height));
	        // Removing the table and setting it again as the viewport view makes the scroll pane
	        // take up its new preferred width.
	        annotationPanel.getScrollPane().remove(annotationPanel.getTablePanel());
	        annotationPanel.getScrollPane().setViewportView(annotationPanel.getTablePanel());
	        try {
	            // A column fitting error is printed to standard output and does not stop the
	            // preview refresh.
	            annotationPanel.fitColumns((int)width);
	        } catch (MessageException e1) {
	            String message = e1.toString();
	            System.out.println(message);
	        }
	        annotationPanel.getScrollPane().validate();
        }
        pageView.repaint();
        }

	/** load margins, orientation, ... **/
    private void loadMargins()
        {
        // Fills the margin fields from the current page format so they act as defaults for unset
        // preference keys.
        readPageFormat();
        double newMarginTop = prefs.getDoubleSetting(80, marginTop);
        double newMarginLeft = prefs.getDoubleSetting(81, marginLeft);
        double newMarginBottom = prefs.getDoubleSetting(82, marginBottom);
        double newMarginRight = prefs.getDoubleSetting(83, marginRight);
        int newOrientation = prefs.getOrPutInt(84, orientation);
        // When the stored values equal those defaults the page format already matches them, so
        // nothing is reapplied.
        if (marginTop == newMarginTop
        		&& marginLeft == newMarginLeft
        		&& marginBottom == newMarginBottom
        		&& marginRight == newMarginRight
        		&& orientation == newOrientation)
            return;
        marginTop = newMarginTop;
        marginLeft = newMarginLeft;
        marginBottom = newMarginBottom;
        marginRight = newMarginRight;
        orientation = newOrientation;
        applyPageFormat();
        }

	/** save margins, orientation, ... **/
    private void saveMargins()
        {
        // Writes the margins and orientation under the same keys loadMargins reads.
        prefs.setDoubleSetting(80, marginTop);
        prefs.setDoubleSetting(81, marginLeft);
        prefs.setDoubleSetting(82, marginBottom);
        prefs.setDoubleSetting(83, marginRight);
        prefs.setIntSetting(84, orientation);
        }

	/** read margins (in mm) and orientation from the page format **/
    final void readPageFormat()
        {
        // PageFormat measures in points of 1/72 inch; multiplying by 25.4 / 72 gives millimetres,
        // so an imageable X of 72 points is a 25.4 mm left margin.
        marginTop = pageFormat.getImageableY() * 25.4 / 72;
        marginLeft = pageFormat.getImageableX() * 25.4 / 72;
        
        // Right and bottom margins are what remains after the imageable origin and extent: on a
        // 612 point wide page with X 72 and width 468, the right margin is 72 points, which is
        // 25.4 mm.
        marginRight = (pageFormat.getWidth() - pageFormat.getImageableX() - pageFormat.getImageableWidth()) * 25.4 / 72;
        
        marginBottom = (pageFormat.getHeight() - pageFormat.getImageableY() - pageFormat.getImageableHeight()) * 25.4 / 72;
        
        // These PageFormat getters report in the current orientation, so the margins read here are
        // the sides as the page is seen.
        orientation = pageFormat.getOrientation();
        }

    /** set shape of page **/
    final void applyPageFormat()
        {
        // Orientation is set first; the Paper is always described unrotated, so its imageable area
        // must be given in portrait coordinates.
        pageFormat.setOrientation(orientation);
        Paper paper = pageFormat.getPaper();
        // In landscape the user's top margin is the paper's left and the right margin is the
        // paper's top, so they supply X and Y, and width and height subtract top plus bottom and
        // right plus left; in portrait the margins map directly, 10 mm becoming 10 * 72 / 25.4,
        // about 28.35 points.
        if (orientation == PageFormat.LANDSCAPE)
            paper.setImageableArea(
            	marginTop * 72 / 25.4,
            	marginRight * 72 / 25.4,
            	paper.getWidth() - marginTop * 72 / 25.4 - marginBottom * 72 / 25.4,
            	paper.getHeight() - marginRight * 72 / 25.4 - marginLeft * 72 / 25.4);
        else
            paper.setImageableArea(
            	marginLeft * 72 / 25.4,
            	marginTop * 72 / 25.4,
            	paper.getWidth() - marginLeft * 72 / 25.4 - marginRight * 72 / 25.4,
            	paper.getHeight() - marginTop * 72 / 25.4 - marginBottom * 72 / 25.4);
        // getPaper returns a copy, so the changed paper must be set back for the imageable area to
        // take effect.
        pageFormat.setPaper(paper);
        }

	/**
	 * Creates every widget, then lays them out: typePanel at the top of the root pane,
	 * parametersPanel in the centre, and lowerPanel at the bottom with the annotation table, the
	 * page setup panel with margins around the preview, and the buttons; values and visibility are
	 * set later by updateSelections and refreshLayout.
	 */
	private void buildUi() {
		typeGroup = new ButtonGroup();
		channelsGroup = new ButtonGroup();
		orientationGroup = new ButtonGroup();
		areaGroup = new ButtonGroup();
		typePanel = new JPanel();
		typeCurrentViewRadio = new JRadioButton();
		typeCurrentWindowRadio = new JRadioButton();
		typeImageAreaRadio = new JRadioButton();
		typeAnnotationOverviewRadio = new JRadioButton();
		typeAllPagesRadio = new JRadioButton();
		allPagesCheckBox = new JCheckBox();
		allPagesWithAnnotationsCheckBox = new JCheckBox();
		splitViewCheckBox = new JCheckBox();
		parametersPanel = new JPanel();
		resolutionLabel = new JLabel();
		resolutionField = new SelectAllTextField();
		// The resolution unit box and the four margin unit boxes come from the viewer window's
		// createCheckBox, with true for this one and false for the margin boxes.
		resolutionBox = document.getViewerWindow().createCheckBox(true);
		resizeCheckBox = new JCheckBox();
		magnificationLabel = new JLabel();
		magnificationField = new SelectAllTextField();
		percentLabel = new JLabel();
		areaSpacerLabel = new JLabel();
		areaLabel = new JLabel();
		entireImageRadio = new JRadioButton();
		currentViewAreaRadio = new JRadioButton();
		currentSelectionRadio = new JRadioButton();
		channelsSpacerLabel = new JLabel();
		channelsLabel = new JLabel();
		channelsAllRadio = new JRadioButton();
		channelsSelectedRadio = new JRadioButton();
		lowerPanel = new JPanel();
		pageSetupPanel = new JPanel();
		orientationPanel = new JPanel();
		orientationLabel = new JLabel();
		portraitRadio = new JRadioButton();
		spacerLabel = new JLabel();
		landscapeRadio = new JRadioButton();
		annotationsPanel = new JPanel();
		marginsHolderPanel = new JPanel();
		marginsPanel = new JPanel();
		topMarginPanel = new JPanel();
		marginTopLabel = new JLabel();
		marginTopField = new SelectAllTextField();
		marginTopCheckBox = document.getViewerWindow().createCheckBox(false);
		leftMarginPanel = new JPanel();
		marginLeftLabel = new JLabel();
		marginLeftField = new SelectAllTextField();
		marginLeftCheckBox = document.getViewerWindow().createCheckBox(false);
		pagePreviewPanel = new JPanel();
		rightMarginPanel = new JPanel();
		marginRightLabel = new JLabel();
		marginRightField = new SelectAllTextField();
		marginRightCheckBox = document.getViewerWindow().createCheckBox(false);
		bottomMarginPanel = new JPanel();
		marginBottomLabel = new JLabel();
		marginBottomField = new SelectAllTextField();
		marginBottomCheckBox = document.getViewerWindow().createCheckBox(false);
		buttonPanel = new JPanel();
		pageSetupButton = new JButton();
		printButton = new JButton();
		closeButton = new JButton();

		// One size object shared by the numeric fields gives them all the same 50 by 21 pixel
		// size.
		Dimension fieldSize = new Dimension(50, 21);
		// A single commit handler instance is shared by all six numeric fields.
		ValueCommitListener editListener = new ValueCommitListener(this);

		getRootPane().setLayout(new BorderLayout());
		typePanel.setLayout(new BoxLayout(typePanel, BoxLayout.Y_AXIS));
		typePanel.setBorder(new TitledBorder(Messages.getMessage("PrintType"))); // NOI18N
		typeCurrentViewRadio.setText(Messages.getMessage("PrintTypeCurrentView"));
		typeCurrentViewRadio.addActionListener(new SetupActionRelay(this));
		typePanel.add(typeCurrentViewRadio);
		// The current window caption depends on the store's loadEnabled flag, the same flag
		// canPrintAnnotations requires.
		typeCurrentWindowRadio.setText(Messages.getMessage(prefs.loadEnabled ? "PrintTypeCurrentWindow" : "PrintTypeCurrentWindowNoA")); // NOI18N
		typeCurrentWindowRadio.addActionListener(new CloseActionRelay(this));
		typePanel.add(typeCurrentWindowRadio);
		typeImageAreaRadio.setText(Messages.getMessage("PrintTypeImageArea")); // NOI18N
		typeImageAreaRadio.addActionListener(new ImageAreaRadioListener(this));
		typePanel.add(typeImageAreaRadio);
		typeAllPagesRadio.setText(Messages.getMessage("PrintAllPages")); // NOI18N
		typeAllPagesRadio.addActionListener(new ControllerActionForwarder(this));
		typePanel.add(typeAllPagesRadio);
		typeAnnotationOverviewRadio.setText(Messages.getMessage("PrintTypeAnnotationOverview")); // NOI18N
		typeAnnotationOverviewRadio.addActionListener(new ControllerActionForwarderD(this));
		typePanel.add(typeAnnotationOverviewRadio);
		allPagesCheckBox.setText(Messages.getMessage("PrintAllPages")); // NOI18N
		allPagesCheckBox.addActionListener(new ControllerActionForwarderE(this));
		typePanel.add(allPagesCheckBox);
		allPagesWithAnnotationsCheckBox.setText(Messages.getMessage("PrintAllPagesWithAnnotations")); // NOI18N
		allPagesWithAnnotationsCheckBox.addActionListener(new ControllerActionForwarderF(this));
		typePanel.add(allPagesWithAnnotationsCheckBox);
		splitViewCheckBox.setText(Messages.getMessage("PrintAnnotationsSplitView")); // NOI18N
		splitViewCheckBox.addActionListener(new ControllerActionForwarderG(this));
		typePanel.add(splitViewCheckBox);
		getRootPane().add(typePanel, BorderLayout.NORTH);
		parametersPanel.setLayout(new GridBagLayout());
		parametersPanel.setBorder(new TitledBorder(Messages.getMessage("PrintParameters"))); // NOI18N
		resolutionLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		resolutionLabel.setText(Messages.getMessage("PrintParametersResolution")); // NOI18N
		// In the parameters grid, column 0 holds labels, column 1 fields or radios and column 2
		// unit labels that take the extra width; rows 3 and 7 are blank spacers before the area
		// and channel blocks.
		GridBagConstraints gridBagConstraints;
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.ipadx = 6;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		parametersPanel.add(resolutionLabel, gridBagConstraints);
		resolutionField.setMinimumSize(fieldSize);
		resolutionField.setPreferredSize(fieldSize);
		resolutionField.commitHandler = editListener;
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		parametersPanel.add(resolutionField, gridBagConstraints);
		resolutionBox.setHorizontalAlignment(SwingConstants.TRAILING);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.ipadx = 6;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		parametersPanel.add(resolutionBox, gridBagConstraints);
		resizeCheckBox.setText(Messages.getMessage("PrintParametersResizeToFit")); // NOI18N
		resizeCheckBox.addActionListener(new ControllerActionForwarderH(this));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		// RELATIVE width lets the fit check box span up to the last column of its row.
		gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
		parametersPanel.add(resizeCheckBox, gridBagConstraints);
		magnificationLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		magnificationLabel.setText(Messages.getMessage("PrintParametersMagnification") + " "); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.ipadx = 24;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		parametersPanel.add(magnificationLabel, gridBagConstraints);
		magnificationField.setMinimumSize(fieldSize);
		magnificationField.setPreferredSize(fieldSize);
		magnificationField.commitHandler = editListener;
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		parametersPanel.add(magnificationField, gridBagConstraints);
		percentLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		percentLabel.setText(Messages.getMessage("UnitPercent")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.ipadx = 6;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		parametersPanel.add(percentLabel, gridBagConstraints);
		areaSpacerLabel.setText(" "); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		parametersPanel.add(areaSpacerLabel, gridBagConstraints);
		areaLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		areaLabel.setText(Messages.getMessage("PrintArea")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.ipadx = 6;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		parametersPanel.add(areaLabel, gridBagConstraints);
		entireImageRadio.setText(Messages.getMessage("PrintAreaEntireImage")); // NOI18N
		entireImageRadio.addActionListener(new ZoomActionRelay(this));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		parametersPanel.add(entireImageRadio, gridBagConstraints);
		currentViewAreaRadio.setText(Messages.getMessage("PrintAreaCurrentView")); // NOI18N
		currentViewAreaRadio.addActionListener(new PrintActionRelay(this));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		parametersPanel.add(currentViewAreaRadio, gridBagConstraints);
		currentSelectionRadio.setText(Messages.getMessage("PrintAreaCurrentSelection")); // NOI18N
		currentSelectionRadio.addActionListener(new MarginActionRelay(this));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		parametersPanel.add(currentSelectionRadio, gridBagConstraints);
		channelsSpacerLabel.setText(" "); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		parametersPanel.add(channelsSpacerLabel, gridBagConstraints);
		channelsLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		channelsLabel.setText(Messages.getMessage("PrintChannels")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.ipadx = 6;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		parametersPanel.add(channelsLabel, gridBagConstraints);
		channelsAllRadio.setText(Messages.getMessage("PrintChannelsAll")); // NOI18N
		channelsAllRadio.addActionListener(new OrientationActionRelay(this));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		parametersPanel.add(channelsAllRadio, gridBagConstraints);
		channelsSelectedRadio.setText(Messages.getMessage("PrintChannelsSelected")); // NOI18N
		channelsSelectedRadio.addActionListener(new ScaleActionRelay(this));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 9;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		parametersPanel.add(channelsSelectedRadio, gridBagConstraints);
		getRootPane().add(parametersPanel, BorderLayout.CENTER);
		lowerPanel.setLayout(new BorderLayout());
		// The annotation table is created here, before refreshPreview can size it.
		annotationPanel = new BitmapPanel(document, 8, false, false);
		annotationsPanel.setLayout(new BoxLayout(annotationsPanel, BoxLayout.Y_AXIS));
		annotationsPanel.setBorder(new TitledBorder(Messages.getMessage("PrintAnnotations"))); // NOI18N
		annotationsPanel.add(annotationPanel);
		lowerPanel.add(annotationsPanel, BorderLayout.NORTH);
		pageSetupPanel.setLayout(new BorderLayout());
		pageSetupPanel.setBorder(new TitledBorder(Messages.getMessage("PrintPageSetup"))); // NOI18N
		orientationPanel.setLayout(new BoxLayout(orientationPanel, BoxLayout.X_AXIS));
		orientationPanel.setBorder(new EmptyBorder(new Insets(0, 6, 0, 6)));
		orientationLabel.setText(Messages.getMessage("PrintOrientation")); // NOI18N
		orientationPanel.add(orientationLabel);
		portraitRadio.setText(Messages.getMessage("PrintOrientationPortrait")); // NOI18N
		portraitRadio.addActionListener(new UnitActionRelay(this));
		orientationPanel.add(portraitRadio);
		spacerLabel.setText("   "); // NOI18N
		orientationPanel.add(spacerLabel);
		landscapeRadio.setText(Messages.getMessage("PrintOrientationLandscape")); // NOI18N
		landscapeRadio.addActionListener(new FitActionRelay(this));
		orientationPanel.add(landscapeRadio);
		pageSetupPanel.add(orientationPanel, BorderLayout.NORTH);
		marginsHolderPanel.setLayout(new BorderLayout());
		marginsPanel.setLayout(new BorderLayout());
		marginTopLabel.setText(Messages.getMessage("PrintMargTop")); // NOI18N
		topMarginPanel.add(marginTopLabel);
		marginTopField.setMaximumSize(fieldSize);
		marginTopField.setMinimumSize(fieldSize);
		marginTopField.setPreferredSize(fieldSize);
		marginTopField.commitHandler = editListener;
		topMarginPanel.add(marginTopField);
		topMarginPanel.add(marginTopCheckBox);
		marginsPanel.add(topMarginPanel, BorderLayout.NORTH);
		leftMarginPanel.setLayout(new BoxLayout(leftMarginPanel, BoxLayout.Y_AXIS));
		// The 75 pixel top inset pushes the left margin controls down beside the 200 by 200
		// preview; the right side uses the same inset.
		leftMarginPanel.setBorder(new EmptyBorder(new Insets(75, 3, 3, 3)));
		marginLeftLabel.setText(Messages.getMessage("PrintMargLeft")); // NOI18N
		marginLeftLabel.setAlignmentX(0.5F);
		leftMarginPanel.add(marginLeftLabel);
		marginLeftField.setMaximumSize(fieldSize);
		marginLeftField.setMinimumSize(fieldSize);
		marginLeftField.setPreferredSize(fieldSize);
		marginLeftField.setAlignmentX(0.5F);
		marginLeftField.commitHandler = editListener;
		leftMarginPanel.add(marginLeftField);
		marginLeftCheckBox.setAlignmentX(0.5F);
		leftMarginPanel.add(marginLeftCheckBox);
		marginsPanel.add(leftMarginPanel, BorderLayout.WEST);
		pagePreviewPanel.setBackground(new Color(255, 255, 255));
		pagePreviewPanel.setMinimumSize(new Dimension(200, 200));
		pagePreviewPanel.setPreferredSize(new Dimension(200, 200));
		marginsPanel.add(pagePreviewPanel, BorderLayout.CENTER);
		rightMarginPanel.setLayout(new BoxLayout(rightMarginPanel, BoxLayout.Y_AXIS));
		rightMarginPanel.setBorder(new EmptyBorder(new Insets(75, 3, 3, 3)));
		marginRightLabel.setText(Messages.getMessage("PrintMargRight")); // NOI18N
		marginRightLabel.setAlignmentX(0.5F);
		rightMarginPanel.add(marginRightLabel);
		marginRightField.setMaximumSize(fieldSize);
		marginRightField.setMinimumSize(fieldSize);
		marginRightField.setPreferredSize(fieldSize);
		marginRightField.setAlignmentX(0.5F);
		marginRightField.commitHandler = editListener;
		rightMarginPanel.add(marginRightField);
		marginRightCheckBox.setAlignmentX(0.5F);
		rightMarginPanel.add(marginRightCheckBox);
		marginsPanel.add(rightMarginPanel, BorderLayout.EAST);
		marginBottomLabel.setText(Messages.getMessage("PrintMargBottom")); // NOI18N
		bottomMarginPanel.add(marginBottomLabel);
		marginBottomField.setMaximumSize(fieldSize);
		marginBottomField.setMinimumSize(fieldSize);
		marginBottomField.setPreferredSize(fieldSize);
		marginBottomField.commitHandler = editListener;
		bottomMarginPanel.add(marginBottomField);
		bottomMarginPanel.add(marginBottomCheckBox);
		marginsPanel.add(bottomMarginPanel, BorderLayout.SOUTH);
		marginsHolderPanel.add(marginsPanel, BorderLayout.WEST);
		pageSetupPanel.add(marginsHolderPanel, BorderLayout.SOUTH);
		lowerPanel.add(pageSetupPanel, BorderLayout.CENTER);
		pageSetupButton.setText(Messages.getMessage("PrintPageSetupButton")); // NOI18N
		pageSetupButton.setMargin(new Insets(0, 2, 0, 2));
		pageSetupButton.setFocusPainted(false);
		pageSetupButton.setRolloverEnabled(true);
		pageSetupButton.addActionListener(new PageRangeActionRelay(this));
		buttonPanel.add(pageSetupButton);
		printButton.setText(Messages.getMessage("PrintPrintButton")); // NOI18N
		printButton.setMargin(new Insets(0, 2, 0, 2));
		printButton.setFocusPainted(false);
		printButton.setRolloverEnabled(true);
		printButton.addActionListener(new CopiesActionRelay(this));
		buttonPanel.add(printButton);
		closeButton.setText(Messages.getMessage("PrintCloseButton")); // NOI18N
		closeButton.setMargin(new Insets(0, 2, 0, 2));
		closeButton.setFocusPainted(false);
		closeButton.setRolloverEnabled(true);
		closeButton.addActionListener(new ColorActionRelay(this));
		buttonPanel.add(closeButton);
		lowerPanel.add(buttonPanel, BorderLayout.SOUTH);
		getRootPane().add(lowerPanel, BorderLayout.SOUTH);

		// button groups
	
		typeGroup.add(typeCurrentViewRadio);
		// Each of the five type radios joins one group, so selecting any of them clears the others
		// even while some are hidden.
		typeGroup.add(typeCurrentWindowRadio);
		typeGroup.add(typeImageAreaRadio);
		typeGroup.add(typeAnnotationOverviewRadio);
		typeGroup.add(typeAllPagesRadio);
	
		areaGroup.add(entireImageRadio);
		areaGroup.add(currentViewAreaRadio);
		areaGroup.add(currentSelectionRadio);
	
		channelsGroup.add(channelsAllRadio);
		channelsGroup.add(channelsSelectedRadio);

		orientationGroup.add(portraitRadio);
		orientationGroup.add(landscapeRadio);
	}

    void onResizeToFitChanged()
        {
        // Reads the box's state, then refreshes the widgets so magnificationField becomes editable
        // exactly when fitting is off.
        resizeToFit = resizeCheckBox.isSelected();
        updateSelections();
        }

    void onAllPagesChanged()
        {
        // Ticking all pages clears all pages with annotations, both the flag and its box;
        // unticking it leaves the other alone.
        allPages = allPagesCheckBox.isSelected();
        if (allPages && allPagesWithAnnotations)
        	{
        	allPagesWithAnnotations = false;
        	allPagesWithAnnotationsCheckBox.setSelected(false);
        	}
        }
    void onAllPagesWithAnnotationsChanged()
        {
        // The mirror rule: ticking all pages with annotations clears all pages.
        allPagesWithAnnotations = allPagesWithAnnotationsCheckBox.isSelected();
        if (allPagesWithAnnotations && allPages)
	    	{
	    	allPages = false;
	    	allPagesCheckBox.setSelected(false);
	    	}
        }

    void onSplitViewChanged()
        {
        // Split view only changes the table width, so a preview refresh is enough.
        splitView = splitViewCheckBox.isSelected();
        refreshPreview();
        }

    void onFieldEdited(SelectAllTextField field) {
    	// A failed parse keeps the previous value; the horizontal flag follows orientation, as
    	// left and right margins lie on the horizontal axis in portrait and top and bottom in
    	// landscape, which picks the resolution parseMargin scales by.
    	if (field.equals(marginLeftField)) 
        	marginLeft = parseMargin(marginLeftField, marginLeft, orientation == PageFormat.PORTRAIT);
        else if (field.equals(marginTopField))
        	marginTop = parseMargin(marginTopField, marginTop, orientation != PageFormat.PORTRAIT);
        else if (field.equals(marginBottomField))
        	marginBottom = parseMargin(marginBottomField, marginBottom, orientation != PageFormat.PORTRAIT);
        else if (field.equals(marginRightField))
        	marginRight = parseMargin(marginRightField, marginRight, orientation == PageFormat.PORTRAIT);
	    else if (field.equals(magnificationField))
	    	magnification = parseNumber(magnificationField, magnification);
	    else if (field.equals(resolutionField)) {
	    	// Resolution does not change the page layout, so the method returns without refreshing
	    	// the preview.
	    	resolution = parseLength(resolutionField, resolution);
	    	return;
	    }
        refreshPreview();
    }

    /**
     * Turns the margins a quarter turn so each stays on its paper edge: top 10, right 20, bottom
     * 30, left 40 become top 40, right 10, bottom 20, left 30, and rotateToPortrait's reverse
     * cycle restores the original four.
     */
    void rotateToLandscape()
        {
        // Already landscape: returning keeps repeated clicks from rotating the margins again.
        if (orientation == PageFormat.LANDSCAPE)
        	return;
        double temp = marginLeft;
        marginLeft = marginBottom;
        marginBottom = marginRight;
        marginRight = marginTop;
        marginTop = temp;
    	setOrientation(PageFormat.LANDSCAPE);
        }

    void rotateToPortrait()
        {
        // Already portrait: returning keeps repeated clicks from rotating the margins again.
        if (orientation == PageFormat.PORTRAIT)
        	return;
        double temp = marginLeft;
        marginLeft = marginTop;
        marginTop = marginRight;
        marginRight = marginBottom;
        marginBottom = temp;
        setOrientation(PageFormat.PORTRAIT);
        }

    void onClose()
        {
        closeDialog();
        }

    /** activate the printing **/
    void startPrinting() {
        // Marks the document busy before the thread starts; printThread is kept so closeDialog can
        // interrupt it.
        document.setBusy(true);
        printThread = new PageSetupThread(this);
        printThread.start();            
    }

	/** do page setup */
    void showPageSetup() {
        // Falls back to the job's default page when no format is held.
        if (pageFormat == null) 
            pageFormat = printerJob.defaultPage();
        // Pushes the current margins and orientation into the format so the native dialog opens
        // with them.
        applyPageFormat();
        try {
        	printing = true;
            // pageDialog returns the original format if the user cancels, so the read-back below
            // then restores the same margins.
            pageFormat = printerJob.pageDialog(pageFormat);
        }
        finally {
        	printing = false;
        }
        // Pulls the chosen margins and orientation back into the fields in millimetres before the
        // preview redraws.
        readPageFormat();
        refreshPreview();
    }

    void onChannelsSelected()
        {
        setChannels(1);
        }

    void onChannelsAll()
        {
        setChannels(0);
        }

    void onAreaCurrentSelection()
        {
        setPrintArea(2);
        }

    void onAreaCurrentView()
        {
        setPrintArea(1);
        }

    void onAreaEntireImage()
        {
        setPrintArea(0);
        }

    void onTypeImageArea()
        {
        setPrintType(2);
        }

    void onTypeCurrentWindow()
        {
        setPrintType(1);
        }

    void onTypeCurrentView()
        {
        setPrintType(0);
        }

	void onTypeAnnotationOverview()
    	{
    	setPrintType(3);
    	}

	void onTypeAllPages()
    	{
    	setPrintType(4);
    	}

	final boolean hasSelectedObjects()
    	{
		Vector annotationList;
		// True only when the query returns a non-null, non-empty list; canPrintAnnotations uses
		// this when the document has no image.
		if ((annotationList = document.findAnnotations(true, false, false)) != null 
				&& annotationList.size() > 0)
			return true;
	        
    	return false;
    	}

    private boolean hasImage() {
		return document.hasImage();
	}

	/** show the print dialog and print
     * @return always true
     * @throws PrinterException if printing fails
	*/
    final boolean print() throws PrinterException {

    	if (Log.enabled) {
			Log.log("doPrint: start");
	    }

        // With no held format the page dialog is shown first, and its result becomes the format.
        if (pageFormat==null) 
            pageFormat = printerJob.pageDialog(printerJob.defaultPage());

		// Margins are applied before cloning, so the clone carries the latest values.
		applyPageFormat();
        // The pages get a clone, so later edits to pageFormat in this dialog do not alter the
        // format handed to the job.
        PageFormat pf=(PageFormat)pageFormat.clone();
		
        printerJob.setJobName("Image Print");

		printerJob.setPageable(new PrintablePages(this, pf));
		
	    if (Log.enabled) {
			Log.log("doPrint: printDialog");
	    }

        try {
        	printing = true;
            // printDialog returns false when the user cancels, and then nothing is printed.
            boolean doIt = printerJob.printDialog();
            if (doIt) {
    		    if (Log.enabled) {
    			  Log.log("print started");
                }
    			
    			// runPrintCommand runs before printerJob.print, and its result is not used here.
    			runPrintCommand(true);
    			
                printerJob.print();
            
    			if (Log.enabled) {
    			  Log.log("print completed!");
                }
    			
    			// The preview is refreshed once the print call has returned.
    			refreshPreview();
                }
        }
        finally {
        	// Cleared in finally, so an exception from the dialog or the job leaves no stale flag.
        	printing = false;
        }
 
	    return true;
    }

	final PageState createPrintOptions() 
	{
        // compute print options
		BitmapCanvas viewer = this.viewer;
        // Works on a copy of the viewer's current view, so the live view is not changed.
        PageState printOptions = viewer.viewState.getView().copy(null);
        
    	// take the area from the chosen print area
        PageState currentLayer = viewer.getCurrentLayer();
		// Without a current layer there is nothing to base the options on, so null is returned.
		if (currentLayer == null)
			return null;
        switch (printArea) 
    	{
    	// Area 1 takes position, size and resolution from the current layer.
    	case 1:
    		printOptions.posX = currentLayer.posX;
    		printOptions.posY = currentLayer.posY;
	        printOptions.sizeX = currentLayer.sizeX;
	        printOptions.sizeY = currentLayer.sizeY;
	        printOptions.resX = currentLayer.resX;
	        printOptions.resY = currentLayer.resY;
    		break;

    	// Area 2 takes the bounding rectangle of the active selection but keeps the view's
    	// resolution; with no active selection, and for area 0, the view is used unchanged.
    	case 2:
    		if (viewer.isSelectionActive()) {
    			DoubleRect imageSelection = viewer.findSelection(false);
				printOptions.posX = imageSelection.getMinX();
	    		printOptions.posY = imageSelection.getMinY();
		        printOptions.sizeX = imageSelection.getWidth();
		        printOptions.sizeY = imageSelection.getHeight();
    		}
    		break;

    	}

        // select color channels
    	switch (channels) 
    	{
        // Channel choice 1 copies the layer's color mask; otherwise the view's own mask stays.
        case 1:
        	printOptions.colorMask = currentLayer.colorMask;
      		break;
    	}
        // Negation always follows the current layer, whatever the channel choice.
        printOptions.negate = currentLayer.negate;
		return printOptions;
	}

    boolean runPrintCommand(boolean printImage)
        {
        // Passes when there is an image and either the type is not 3 or one of the all-pages boxes
        // is ticked; types 0 to 2 then fall through to false below.
        if (!document.hasImage() || !(allPages || this.allPagesWithAnnotations || this.printType != 3))
        	return false;
        	
        if (this.printType == 3 || this.printType == 4)
        	{
            // Only the current page unless the type is 4 or all pages is ticked: type 3 with only
            // all pages with annotations ticked prints the current page, and type 4 always prints
            // every page.
            boolean currentPageOnly = this.printType != 4 && !this.allPages;
			// The argument picks between the document's page printing and its annotation page
			// printing, and the document's result is returned.
			if (printImage)
	        	return document.printPages(currentPageOnly);
	        else
	        	return document.printAnnotationPages(currentPageOnly);
        	}
        return false;
        }
    
    private static void selectFieldText(JTextField field)
        {
        // Selects the whole text, so after an error the user can retype the value at once.
        field.setSelectionStart(0);
        field.setSelectionEnd(field.getText().length());
        }

    final double parseField(JTextField field, double oldValue, boolean isMargin, boolean toPixels, boolean horizontal)
        {
        double value;
        try 
        	{
        	// Three modes, checked in order: a margin parsed with the axis resolution as scale, a
        	// length converted through units, or a plain double.
        	if (isMargin)
        		value = units.parseValueWithScale(field.getText(), horizontal ? getDefaultMargin(true) : getDefaultMargin(false));
        	else if (toPixels)
        		value = units.parseValue(field.getText());
        	else 
        		value = Double.parseDouble(field.getText());
            }
        catch (Exception e) 
        	{
            // The guard stops a nested warning while one is open; focus returns to the bad field
            // with its text selected before the modal message appears.
            if (!reportingError) 
            	{
                reportingError = true;
                field.requestFocus();
                selectFieldText(field);
                UiUtils.showMessage(this, Messages.getMessage("PrintErrorFloatingPointNumber"), Messages.getMessage("ErrorTitle"), JOptionPane.WARNING_MESSAGE);
                reportingError = false;
                }
        	value = oldValue;
            }
        return value;
        }

    private double parseLength(JTextField field, double oldValue)
        {
        // Length mode: the text is converted through units without margin scaling.
        return parseField(field, oldValue, false, true, false);
        }

    final double parseMargin(JTextField field, double oldValue, boolean horizontal)
        {
        // Margin mode: horizontal picks which view resolution scales the value.
        return parseField(field, oldValue, true, false, horizontal);
        }

    private double parseNumber(JTextField field, double oldValue)
        {
        // Plain double, used for magnification; units play no part.
        return parseField(field, oldValue, false, false, false);
        }

    double getDefaultMargin(boolean horizontal)
        {
    	BitmapCanvas viewer = this.viewer;
        PageState imageRegion = viewer.viewState.getView();
        // Returns the view resolution on the axis the caller means, swapping axes for a rotated
        // view: unrotated horizontal gives resX, rotated horizontal gives resY, and vertical the
        // reverse.
        if (horizontal != viewer.viewState.isRotated())
            return imageRegion.resX;
        else
            return imageRegion.resY;
        }

    private void setPrintType(int type)
        {
        // Only entering or leaving type 3 or 4 changes which panels show: 0 to 3 or 4 to 2 goes
        // through refreshLayout, while 0 to 2 only refreshes the widgets.
        boolean layoutChanged = (type == 3) != (printType == 3) || (type == 4) != (printType == 4);   
        printType = type;
        if (layoutChanged) 
        	{
            // When refreshLayout reports no change, only the preview is repainted.
            if (!refreshLayout())
                pageView.repaint();
            } 
        else
            updateSelections();
        }

    private void setPrintArea(int area)
        {
        this.printArea = area;
        // Stored at once under key 86, while most other settings wait for closeDialog.
        prefs.setIntSetting(86, area);
        refreshPreview();           
        }

    private void setChannels(int channel)
        {
        channels = channel;
        // Stored at once under key 87; no preview refresh follows.
        prefs.setIntSetting(87, channel);
        }

    final void setOrientation(int orientation)
        {
        // Callers rotate the margins first; this records the constant and refreshes, which
        // reapplies the page format.
        this.orientation = orientation;
        refreshPreview();
        }

	}
