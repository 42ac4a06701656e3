package com.valvonex.bitmapview.client;

import com.dorviza.annotations.AnnotationList;
import com.valvonex.bitmapview.client.esvg.SvgDocument;
import com.valvonex.core.DoubleRect;
import com.valvonex.core.Element2;
import com.valvonex.core.JavaVersion;
import com.valvonex.core.Log;
import com.valvonex.core.MarkupReader;
import com.valvonex.core.MessageException;
import com.valvonex.core.Messages;
import com.valvonex.core.Node2;
import com.valvonex.core.UiUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

public final class AnnotationSource implements ViewerTask
{
	private static boolean firstPassPending = false;
	private static boolean secondPassPending = false;
	private final Color accentBlue = new Color(0.0f, 0.5f, 1.0f);
	private final Color accentOrange = new Color(1.0f, 0.5f, 0.0f);

	private String label;

	/** Registered listeners to view settings */
	private Vector listeners = new Vector(1, 1);

	/** Map of directories to alternative locations */
	private HashMap pathMap = new HashMap();

	/** Counter of nested wait cursor requests */
	static int waitCursorCount = 0;

	/** Edition flag of the running viewer: trial license */
	private static boolean trialLicense = false;

	/** Parent frame */
	MainWindow2 viewerWindow;

	private boolean serverMode;

	private boolean localMode;

	/** Program specific settings */
	public PreferenceStore settings;
	public PreferenceStore display;
	public PreferenceStore properties;

	/** Cache of page images */
	public PreviewCache renderer;

	/** Icons of the document list, made on demand */
	IconCache annotationLayer = null;

	/** Last result received from the server */
	private CollaborationResponse currentResult;

	/** Server command object */
	ResourceLoader server;
	ResourceLoader connection;

	/** The list of pages */
	Vector pages;

	/** The page to display */
	ImageSource currentPage = null;
	ImageSource page = null;
	ImageSource source = null;
	ImageSource canvas = null;
	PageSequence currentPageList = null;

	/** Color model id */
	int colorModel;

	/** Color matching depth */
	int colorMatching;
	int pageIndex;
	int alignment;

	/** Session handler */
	public ApprovalController session;

	private Color overprintColor;

	/**
	 * View orientation:
	 * 0:normal
	 * 1:90 degr
	 * 2:180 degr
	 * 3:270 degr
	 */
	int rotation = 0;
	int orientation = 0;
	boolean mirrored = false;
	boolean mirror = false;
	boolean viewFromBack = false;
	boolean virtualFrameBuffer = false;
	boolean frameBuffer = false;

	/** Grid flag */
	boolean showMargins = false;
	boolean margins = false;
	/** Snapping to the trim box corners follows the shown margins (the canvas draws the boxes then) */
	boolean snapToTrimBox = false;
	boolean redactionSnap = false;

	/** Grid size */
	int marginsShowMode = 0;
	int marginsMode = 0;

	boolean inverted = false;
	boolean negated = false;

	/** Background color of bitmap view */
	private Color backgroundColor = Color.white;
	private ViewTransform viewRegion = new ViewTransform();

	boolean backgroundVisible = false;
	boolean backgroundShown = false;
	boolean useViewBackground = false;

	/** Ruler colors */
	private Color primaryColor;
	private Color secondaryColor;

	private Color seamColor;

	private DoubleRect seamRect = null;

	private Color marginColor;
	private Color markColor;

	private Color rulerColor;

	/** Seamless display flags */
	boolean seamless = false;
	boolean seamOverlap = false;
	boolean seamLines = true;
	boolean seamlessCheck = false;
	boolean seamlessOverlap = false;

	/** Flag for collation change detection */
	boolean documentChanged = false;

	/** Annotation lists per annotation set */
	private ObjectList[] pageResults0 =
	{
		null, null, null, null, null,
		null, null, null, null
	};
	private ObjectList[] pageResults1 =
	{
		null, null, null, null, null,
		null, null, null, null
	};

	private ObjectList allAnnotations = new ObjectList();
	/** List of annotations currently shown */
	private ObjectList visibleAnnotations;

	/** Current filter */
	private FilterExpression annotationFilter = null;
	private NamedFilterNode customFilter = null;

	private Vector annotationList = null;

	/** Flag for grouping of channels */
	private boolean groupAnnotations = false;

	/** Selected annotation */
	private Annotation selectedAnnotation = null;

	private int annotMode = 1;
	private int annotIndex = 0;
	int toolMode = 0;

	private double resolution = 0.0;
	private int resolutionMode = 0;

	int zoom = 0;
	private int markerOptions = 4;

	/** Mask with versions in view region */
	private long visibleMask = 0L;

	/** Colors, one for each channel pair */
	private Color[] diffColors = new Color[2];

	/** Channel panel of the side bar */
	BitmapViewPanel channelsPanel = null;

	/** Layer table state of the current page */
	PageMargins layerSettings = null;
	PageMargins savedState = new PageMargins();

	/** Color dialog */
	JColorChooser colorChooser = new JColorChooser(Color.white);

	/** Cancel button flag from color chooser */
	boolean colorChanged = false;

	/** State of the vector (CAD) view */
	public ViewState revision = new ViewState();
	ViewState cadSettings = revision;
	ViewState colorFilter = revision;
	ViewState layerFilter = revision;
	ViewState viewMode = revision;

	private SvgDocument normalImage = null;

	/** Second document, for two sided jobs the back side */
	private SvgDocument secondImage = null;

	private boolean imageReady = false;

	private boolean labelsVisible;
	private boolean boxesVisible;
	private boolean commentsVisible;
	private boolean tagsVisible;

	private LookAndFeel originalLookAndFeel = UIManager.getLookAndFeel();
	private LookAndFeel savedLookAndFeel = null;
	private int lookAndFeelDepth = 0;
	private AffineTransform viewTransform = null;

	private int printMode = 0;

	/** Timer to switch between the two timed diff modes */
	Timer refreshTimer = null;

	/** Thread used to load image parameters */
	ImageParameterThread paramThread;

	/** Lock used to avoid a nested channel dialog */
	boolean pageDialogBusy = false;

	public final void setPrintMode(int status) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		boolean changed = (this.printMode != 0) != (status != 0);
		this.printMode = status;
		if (changed)
		{
			if (this.printMode != 0)
			{
				this.setToolMode(9);
			}
			else if (this.toolMode == 9)
			{
				this.setToolMode(0);
			}
			this.showPage(this.currentPage, false);
		}
	}

	/** Reader spread mode: 0 single pages, 1 spreads */
	public final void setRotation(int status) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.setPrintMode(status);
	}

	public final int getPrintMode()
	{
		return this.printMode;
	}

	public final int getRotation()
	{
		return this.printMode;
	}

	public final boolean isCurrentPageLoaded()
	{
		if (this.currentPage != null && this.currentPage.hasPageIndex())
		{
			return true;
		}
		return false;
	}

	public final boolean isMultiPage()
	{
		return this.isCurrentPageLoaded();
	}

	public final boolean isCurrentPageMarked()
	{
		if (this.currentPage != null && this.currentPage.isPaged())
		{
			return true;
		}
		return false;
	}

	public final boolean hasMarkedPages()
	{
		if (isTrialLicense())
		{
			return false;
		}
		if (this.pages.size() > 1)
		{
			for (int i = 0; i < this.pages.size(); i++)
			{
				Object o = this.pages.get(i);
				if (o instanceof ImageSource && ((ImageSource)o).isPaged())
				{
					return true;
				}
			}
		}
		return false;
	}

	/** Stops the image parameter thread, if running */
	final void stopParamThread()
	{
		ImageParameterThread t = this.paramThread;
		if (t != null)
		{
			t.cancelled = true;
			if (t.isAlive())
			{
				try
				{
					t.checkAccess();
					t.interrupt();
				}
				catch (SecurityException e)
				{
					if (Log.enabled)
					{
						System.out.println("ImageParameterThread interrupt blocked by security manager: " + e.getMessage());
					}
				}
			}
			this.paramThread = null;
		}
	}

	static void finishParameterLoad(AnnotationSource controller)
	{
		controller.stopParamThread();
	}

	/** Constructor */
	public AnnotationSource(boolean server, boolean local, PreferenceStore settings, MainWindow2 panel, ResourceLoader productPlugin,
			Vector pages, ApprovalController documentSession, int colorModel)
		throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.serverMode = server;
		this.localMode = local;
		this.settings = settings;
		this.display = settings;
		this.properties = settings;
		this.viewerWindow = panel;
		trialLicense = panel.applet.trialEdition;
		this.server = productPlugin;
		this.connection = productPlugin;
		this.pages = pages != null ? pages : new Vector(0);

		for (int i = 1; i < this.pages.size(); i++)
		{
			ImageSource p = (ImageSource)this.pages.get(i);
			if (p.isPaged())
			{
				for (int j = i - 1; j >= 0; j--)
				{
					ImageSource o = (ImageSource)this.pages.get(j);
					if (o.bindTo(p))
					{
						break;
					}
				}
			}
		}

		this.session = documentSession;
		this.colorModel = colorModel;
		if (isEmbeddedApplet())
		{
			secondPassPending = true;
		}

		this.colorMatching = settings.getOrPutInt(28, settings.getIntSetting(403, 1));
		this.pageIndex = this.colorMatching;
		this.renderer = new PreviewCache(panel, this, server ? 0 : 25, server ? 1024 * 1024 * 20 : 1024 * 1024 * 8);
		this.renderer.setImageQuality(colorModel);

		this.overprintColor = new Color(settings.getOrPutInt(90, Color.white.getRGB()));
		for (int i = 0; i < this.diffColors.length; i++)
		{
			this.diffColors[i] = new Color(settings.getOrPutInt(91 + i, PageState.DEFAULT_HALFTONE_COLORS[i].getRGB()));
		}
		this.seamColor = new Color(settings.getOrPutInt(93, Color.green.getRGB()));
		this.marginColor = new Color(settings.getOrPutInt(94, this.accentBlue.getRGB()));
		this.markColor = new Color(settings.getOrPutInt(95, this.accentOrange.getRGB()));

		/* Initialize custom ruler colors */
		this.backgroundVisible = false;
		this.primaryColor = new Color(settings.getOrPutInt(9, Theme.getDefaultColor().getRGB()));
		this.secondaryColor = new Color(settings.getOrPutInt(8, Color.white.getRGB()));
		this.rulerColor = new Color(settings.getOrPutInt(17, Theme.getFallbackFillColor().getRGB()));

		/* Initialize custom grid values */
		this.showMargins = settings.getBoolSetting(12, this.showMargins);
		this.marginsShowMode = settings.getOrPutInt(47, this.marginsShowMode);
		this.syncAliases();
		this.boxesVisible = settings.getBoolSetting(41, true);
		this.labelsVisible = settings.getBoolSetting(23, true);
		this.commentsVisible = settings.getBoolSetting(24, true);
		this.tagsVisible = settings.getBoolSetting(33, true);

		this.markerOptions = settings.getOrPutInt(56, this.markerOptions);
		this.viewRegion.parseXml(new MarkupReader(new StringReader(settings.getStringSetting(59, ""))));

		if (this.pages.size() > 0)
		{
			for (Enumeration e = this.pages.elements(); e.hasMoreElements(); )
			{
				((ImageSource)e.nextElement()).setColors(this.backgroundVisible, this.primaryColor, this.secondaryColor);
			}
		}

		/* Initialize default annotation state */
		resetArray(this.pageResults0);
		resetArray(this.pageResults1);
		this.visibleAnnotations = this.pageResults0[this.annotIndex];
		this.annotationFilter = null;
		boolean haveFilter;
		String filterXml;
		if ((haveFilter = settings.getBoolSetting(68, false))
			&& (filterXml = settings.getStringSetting(69, "")) != null && filterXml.trim().length() > 0)
		{
			try
			{
				this.annotationFilter = FilterExpression.parse(filterXml);
			}
			catch (IOException e)
			{
				UiUtils.showError(panel, "Failed to re-load saved current annotation filter", e);
			}
		}
		String customXml;
		if ((customXml = settings.getStringSetting(70, "")) != null && customXml.trim().length() > 0)
		{
			try
			{
				this.customFilter = (NamedFilterNode)FilterExpression.parse(customXml);
			}
			catch (IOException e)
			{
				UiUtils.showError(panel, "Failed to re-load saved custom annotation filter", e);
			}
		}

		// Load page
		if (server)
		{
			this.loadPage(new ImageSource(settings.rotationIndex), true, false, false);
			return;
		}
		if (this.pages.size() > 0 && (ImageSource.startPageIndex >= this.pages.size() || ImageSource.startPageIndex < 0))
		{
			System.out.println("Page list index out of bounds: " + ImageSource.startPageIndex + "; list length=" + this.pages.size() + "; will go to page 0 instead");
			ImageSource.startPageIndex = 0;
		}
		ImageSource pageOne = this.pages.size() > 0 ? (ImageSource)this.pages.get(ImageSource.startPageIndex) : null;
		if (!server && isAppletRunning())
		{
			try
			{
				this.reloadPageFile(pageOne);
			}
			catch (MessageException e)
			{
				UiUtils.showError(panel, "", e);
			}
		}
		try
		{
			this.loadPage(pageOne, true, false, false);
		}
		catch (Throwable e)
		{
			UiUtils.showError(panel, Messages.format("ServerImageParmsError",
				new Object[] {pageOne.getName()}), e);
			pageOne.clear();
			this.loadPage(pageOne, true, false, false);
		}
	}

	/** Loads the first document; run later by the start-up */
	public final void loadDocument() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.showPage(this.currentPage, true);
	}

	/** Document for the current mode and visible layers */
	public final SvgDocument getPreviewXml()
	{
		return this.getXmlOrDefault(ToolModes.showsPrevious(this.toolMode) ? 1 : 0, this.getVisibleMask(true));
	}

	public final SvgDocument getPreviewXmlAlt()
	{
		return this.getXmlOrDefault(ToolModes.showsPrevious(this.toolMode) ? 1 : 0, this.getVisibleMask(true));
	}

	public final SvgDocument getSvgDocument()
	{
		return this.getPreviewXml();
	}

	public final SvgDocument getPrimaryCad()
	{
		return this.getXmlOrDefault(0, this.getVisibleMask(true));
	}

	public final SvgDocument getSecondaryCad()
	{
		return this.getXmlForMode(1, this.getVisibleMask(true));
	}

	public final SvgDocument getXmlForMode(int item, long layers)
	{
		if (this.isImageReady())
		{
			if (!this.isServerBacked() || !this.hasApprovalPage())
			{
				return this.secondImage;
			}
			Vector pageList = filterChannels(this.getAnnotationList(), layers, ComponentUtils.isHidden(item) ? 1 : item, true, true);
			if (pageList.size() == 1)
			{
				return ((ColorChannel)pageList.get(0)).profile;
			}
		}
		return null;
	}

	public final SvgDocument getSecondaryLayer(int item, long layers)
	{
		return this.getXmlForMode(item, layers);
	}

	/** Same as {@link #getXmlForMode getXmlForMode} but returning the first document by default */
	public final SvgDocument getXmlOrDefault(int item, long layers)
	{
		if (this.isImageReady())
		{
			if (!this.isServerBacked() || !this.hasApprovalPage())
			{
				if (!this.hasApprovalPage() && this.isPrintNeeded())
				{
					if (ToolModes.showsCurrent(item))
					{
						return this.normalImage;
					}
					if (ToolModes.showsPrevious(item))
					{
						return this.secondImage;
					}
					return this.normalImage;
				}
				return this.normalImage;
			}
			Vector pageList = filterChannels(this.getAnnotationList(), layers, ComponentUtils.isHidden(item) ? 0 : item, true, true);
			if (pageList.size() == 1)
			{
				ColorChannel page = (ColorChannel)pageList.get(0);
				return page.profile;
			}
		}
		return null;
	}

	public final SvgDocument getLayer(int item, long layers)
	{
		return this.getXmlOrDefault(item, layers);
	}

	/** Snapping to page objects: only when the page is shown from its own vector document (see getTransformFor) */
	public final boolean isObjectSnapEnabled()
	{
		return this.isImageReady() && (!this.isServerBacked() || !this.hasApprovalPage());
	}

	/** Returns the pixel transform for the given mode */
	public final AffineTransform getTransformFor(int item, long layers)
	{
		if (this.isImageReady() && (!this.isServerBacked() || !this.hasApprovalPage()))
		{
			return this.getXmlOrDefault(item, layers).inverseTransform;
		}
		if (this.viewTransform != null)
		{
			return this.viewTransform;
		}
		return null;
	}

	public final AffineTransform getLayerTransform(int item, long layers)
	{
		return this.getTransformFor(item, layers);
	}

	/** Set a page without file details; no loading is performed */
	public final void setCurrentPage(ImageSource page)
	{
		if (this.currentPage.getName().length() == 0)
		{
			this.pages.remove(this.currentPage);
		}
		if (page != this.currentPage)
		{
			this.pages.insertElementAt(page, 0);
			this.currentPage = page;
			this.syncAliases();
		}
	}

	public final ImageSource getCurrentPage()
	{
		return this.currentPage;
	}

	public final void saveCurrentPage() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		ImageSource current = this.currentPage;
		if (current != null && this.isSessionActive())
		{
			DocumentPage preReloadPage = this.session.currentImage;
			try
			{
				this.setBusy(true);
				this.session.setCurrentImage((DocumentPage)current);
				this.session.setCadAlignment();
			}
			finally
			{
				this.session.setCurrentImage(preReloadPage);
				this.setBusy(false);
			}
		}
	}

	private void reloadPageFile(ImageSource p) throws MessageException, IOException, InterruptedException
	{
		this.openPageFile(p, null);
	}

	/** Add or replace page files */
	public final void openPageFile(ImageSource page, Boolean forceQuery) throws MessageException, IOException, InterruptedException
	{
		if (page != null)
		{
			if (this.isSessionActive())
			{
				DocumentPage preReloadPage = this.session.currentImage;
				try
				{
					this.session.setCurrentImage((DocumentPage)page);
					this.session.fetchBasicDocumentInfo();
				}
				finally
				{
					this.session.setCurrentImage(preReloadPage);
				}
			}
			else
			{
				String path = page.mainOverridePath();
				if (path != null)
				{
					String other = page.diffOverridePath();
					this.openFile(new File(path), false, page, false, forceQuery);
					if (other != null && page.getEnableDiff())
					{
						boolean before = page.getEnableDiff();
						page.setDiffFile(null);
						this.openFile(new File(other), true, page, false, forceQuery);
						page.setEdited(before);
					}
				}
			}
		}
	}

	private void notifyNewImage() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (Log.enabled)
		{
			Log.log("Notify new image");
		}
		this.notifyImageSelectionChanged(false);

		if (this.isServerBacked() && this.getPageCount() > 0)
		{
			int parts;
			firstPassPending = (parts = this.server.showDialog(this.getChannels(), this.viewerWindow.mainFrame, this.viewerWindow.mainFrame,
				firstPassPending, secondPassPending, true)) == 1;
			secondPassPending = parts == 2;
			if (parts == 3)
			{
				this.notifyPageType();
			}
		}
	}

	/**
	 * Set a new page selected in the list
	 *
	 * @param   page
	 *            the new page to select
	 */
	public final void showPage(ImageSource page, boolean force) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.renderer.clear();
		if (Log.enabled)
		{
			Log.log("Cache reset");
		}

		if (page != this.currentPage)
		{
			if (this.currentPage.getName().length() == 0)
			{
				this.pages.remove(this.currentPage);
			}
			else
			{
				this.refreshPageList();
			}
		}

		if (this.documentChanged && (!this.currentPage.isPaged() || !page.isPaged() || this.currentPage.getPageSequence() != page.getPageSequence()))
		{
			UiUtils.showMessage(this.viewerWindow, Messages.getMessage("CollDocChange"), Messages.getMessage("CollTitle"), 2);
			this.documentChanged = false;
			this.notifyCollation();
		}

		ImageSource colorPage;
		if (page.isPageSet(this.printMode) && (colorPage = page.findPage(this.printMode, this.pages)) != null && colorPage.getImageFile() == null)
		{
			this.reloadPageFile(colorPage);
		}

		this.loadPage(page, false, true, force);
	}

	public final void showPage(DocumentPage page, boolean force) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.showPage((ImageSource)page, force);
	}

	public final void openPage(ImageSource page, boolean force) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.showPage(page, force);
	}

	public final void applyPage(ImageSource page, boolean force) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.showPage(page, force);
	}

	public final void applyChange(ImageSource page, boolean force) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.showPage(page, force);
	}

	public final void refreshPage(ImageSource page, boolean force) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.showPage(page, force);
	}

	public final void selectDocument(DocumentPage page, boolean force) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.showPage((ImageSource)page, force);
	}

	final void applyPageState(ViewCallback key, PageState pageSettings)
	{
		this.renderer.requestPreview(key, pageSettings);
	}

	/** Apply a server result to the current page and notify listeners */
	private void applyResult(CollaborationResponse result, Vector channels, boolean newPage, boolean forceRefresh) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		try
		{
			this.currentResult = result;

			// Get marks and settings back into current page
			if (this.currentResult.fileBounds != null)
			{
				this.currentPage.setOffsetAndSize(this.currentResult.fileBounds, false, true);
			}
			if (this.currentResult.fileMedianBounds != null)
			{
				this.currentPage.setMainTrimBox(this.currentResult.fileMedianBounds);
			}
			if (this.currentResult.diffBounds != null)
			{
				this.currentPage.setDiffOffsetAndSize(this.currentResult.diffBounds, false, true);
			}
			if (this.currentResult.diffMedianBounds != null)
			{
				this.currentPage.setDiffTrimBox(this.currentResult.diffMedianBounds);
			}
			this.currentPage.setSharedTrim(this.currentResult.imageInfo);
			if (this.currentResult.distance != null)
			{
				this.currentPage.setDist(this.currentResult.distance);
			}
			if (this.currentResult.scale != null)
			{
				this.currentPage.setScale(this.currentResult.scale);
			}
			if (this.currentResult.diffDistance != null)
			{
				this.currentPage.setDiffDist(this.currentResult.diffDistance);
			}
			if (this.currentResult.diffScale != null)
			{
				this.currentPage.setDiffScale(this.currentResult.diffScale);
			}
			try
			{
				this.normalImage = null;
				this.secondImage = null;
				this.imageReady = false;
				if (JavaVersion.isJava14)
				{
					if (this.serverMode)
					{
						this.currentResult.cadData = this.currentPage.getCadFileName();
					}
					if (this.currentResult.cadData != null)
					{
						if (this.currentResult.cadDeltaData == null)
						{
							this.normalImage = CollaborationResponse.loadVectorFile(this.server, this.currentResult.cadData, this.currentResult.cadStyle, this.currentResult.imageInfo, this.currentPage.getPageOffset(), this.currentPage.alignment(), this.currentPage.alignTrim(), this.currentPage.getPageRotation(), this.currentPage.isPageMirrored(), this.hasApprovalPage(), true);
							this.imageReady = this.normalImage != null;
						}
						else
						{
							this.normalImage = CollaborationResponse.loadVectorFile(this.server, this.currentResult.cadData, this.currentResult.cadStyle, this.currentResult.imageInfo, null, 0, false, 0, false, this.hasApprovalPage(), false);
							this.imageReady = this.normalImage != null;
							Point2D.Double disp = this.currentPage.getPageOffset() != null ?
									(Point2D.Double)this.currentPage.getPageOffset().clone() :
								new Point2D.Double(0.0, 0.0);
							disp.x += this.normalImage.minX;
							disp.y += this.normalImage.maxY;
							this.secondImage = CollaborationResponse.loadVectorFile(this.server, this.currentResult.cadDeltaData, this.currentResult.cadStyle, this.currentResult.imageInfo, disp, this.currentPage.alignment(), this.currentPage.alignTrim(), this.currentPage.getPageRotation(), this.currentPage.isPageMirrored(), this.hasApprovalPage(), true);
							this.imageReady |= this.secondImage != null;
						}
					}
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				UiUtils.showError(this.viewerWindow, Messages.format("ServerCadReadError",
					new Object[] {this.currentPage.getCadFileName()}), e);
			}

			// Create pixel transform for display
			AffineTransform matrix = this.hasApprovalPage() || this.isReadOnlyPage() ? new AffineTransform(1, 0, 0, 1, 0, 0) : null;
			if (matrix != null)
			{
				double w = this.currentResult.imageInfo.sizeX;
				double h = this.currentResult.imageInfo.sizeY;
				AffineTransform rotate = null;
				switch (this.currentPage.getPageRotation())
				{
				case 0:
					if (this.currentPage.isPageMirrored())
					{
						rotate = new AffineTransform(-1.0, 0.0, 0.0, 1.0, w, 0.0);
					}
					break;
				case 1:
					rotate = this.currentPage.isPageMirrored() ? new AffineTransform(0, 1, 1, 0, 0, 0) :
						new AffineTransform(0.0, 1.0, -1.0, 0.0, h, 0.0);
					break;
				case 2:
					rotate = this.currentPage.isPageMirrored() ? new AffineTransform(1.0, 0.0, 0.0, -1.0, 0.0, h) :
						new AffineTransform(-1.0, 0.0, 0.0, -1.0, w, h);
					break;
				case 3:
					rotate = this.currentPage.isPageMirrored() ? new AffineTransform(0.0, -1.0, -1.0, 0.0, h, w) :
						new AffineTransform(0.0, -1.0, 1.0, 0.0, 0.0, w);
					break;
				default:
					break;
				}
				if (rotate != null)
				{
					matrix.concatenate(rotate);
				}
			}
			this.viewTransform = matrix;

			if (this.settings.loadEnabled)
			{
				try
				{
					this.currentPage.setHasAnnotations(this.currentResult.exists);

					resetArray(this.pageResults0);
					this.selectedAnnotation = null;
					if (this.currentResult.exists)
					{
						this.pageResults0[0] = fetchAnnotations(
							this.server, 0, this.currentPage, this.settings.getUserName(),
							this.settings.overrides,
							this.getBorderPoint(false, false),
							this.currentPage.combinedScale(), false, false, this.settings.isExpired(),
							this);
					}
					if (this.currentResult.existsExt)
					{
						ObjectList all = fetchAnnotations(
							this.server, -1, this.currentPage, this.settings.getUserName(),
							this.settings.overrides,
							this.getBorderPoint(false, true),
							this.currentPage.combinedScale(), false, true, this.settings.isExpired(), this);
						distributeAnnotations(this.pageResults0, all);
					}
					if (this.settings.dirty && this.pageResults0[0].isEmpty())
					{
						this.visibleAnnotations = this.pageResults0[0];

						DoubleRect rect = this.getPageState().getRect();
						Annotation annot;
						if ((annot = this.createAnnotation(rect, (String)null)) != null)
						{
							annot.setPopupOrigin(rect.max);
							annot.setPopupSize(new Point(400, 150));
						}
					}
					this.visibleAnnotations = this.pageResults0[this.annotIndex];
					boolean haveFilter;
					if (!(haveFilter = this.settings.getBoolSetting(68, false)))
					{
						this.annotationFilter = null;
					}
					resetArray(this.pageResults1);
					if (this.currentResult.diffExists && this.getPrintMode() == 0)
					{
						this.pageResults1[0] = fetchAnnotations(
							this.server, 0, this.currentPage, "some non-existing user name",
							this.settings.overrides, this.getBorderPoint(true, false),
							this.currentPage.diffCombinedScale(), true, false, this.settings.isExpired(),
							this);
					}
					if (this.currentResult.diffExistsExt && this.getPrintMode() == 0)
					{
						ObjectList all = fetchAnnotations(
							this.server, -1, this.currentPage, "some non-existing user name",
							this.settings.overrides, this.getBorderPoint(true, true),
							this.currentPage.diffCombinedScale(), true, true, this.settings.isExpired(), this);
						distributeAnnotations(this.pageResults1, all);
					}

					if (this.toolMode != 0)
					{
						int prev = this.toolMode;
						this.toolMode = 0;
						if (prev != 9)
						{
							this.annotMode = 1;
							this.annotIndex = 0;
						}
						this.setToolMode(prev);
					}
				}
				catch (Throwable e)
				{
					e.printStackTrace();
					UiUtils.showError(this.viewerWindow, Messages.format("AnnOpenError",
						new Object[] {this.currentPage.getImageFile()}), e);
					resetArray(this.pageResults0);
					this.visibleAnnotations = this.pageResults0[0];
					this.selectedAnnotation = null;
					boolean haveFilter;
					if (!(haveFilter = this.settings.getBoolSetting(68, false)))
					{
						this.annotationFilter = null;
					}
				}
			}

			if (this.currentResult.imageInfo.channels == null)
			{
				throw new MessageException("No image data read");
			}
			this.currentResult.imageInfo.colorMask = (1L << this.currentResult.imageInfo.channels.size()) - 1L;

			this.currentResult.imageInfo.singleSepBlack = this.settings.getOrPutInt(5, 0);

			// Initialize target colors of history markers
			for (int i = 0; i < this.diffColors.length; i++)
			{
				this.currentResult.imageInfo.halftoneColors[i] = this.diffColors[i];
			}

			// Initialize channel indexes
			for (int i = 0; i < this.currentResult.imageInfo.channels.size(); i++)
			{
				ColorChannel chan = (ColorChannel)this.currentResult.imageInfo.channels.get(i);
				chan.index = i;
				chan.savedIndex = i;
				chan.mask |= 1L << i;
				chan.resetToDefault();
			}

			// Initialize pair indicators
			for (int i = 0; i < this.currentResult.imageInfo.channels.size(); i++)
			{
				ColorChannel first = (ColorChannel)this.currentResult.imageInfo.channels.get(i);
				for (int j = i + 1; j < this.currentResult.imageInfo.channels.size(); j++)
				{
					ColorChannel other = (ColorChannel)this.currentResult.imageInfo.channels.get(j);
					if (other.mask == 1L << j && first.kind == 2 && other.kind == 3
						&& first.sameLabel(other, this.colorMatching))
					{
						first.mask |= 1L << j;
						other.mask |= 1L << i;
						break;
					}
				}
			}
			this.groupAnnotations = anyNonEmpty(this.currentResult.imageInfo.channels) && (isAppletRunning() || this.isLocalMode());
			if (this.groupAnnotations)
			{
				ChannelGroup.units = this.settings;
				Vector chans = new Vector(this.currentResult.imageInfo.channels.size());
				for (int i = 0; i < this.currentResult.imageInfo.channels.size(); i++)
				{
					chans.add(new ChannelGroup((ColorChannel)this.currentResult.imageInfo.channels.get(i)));
				}
				this.currentResult.imageInfo.channels = chans;
			}

			// Merge old channel state with result
			if (channels != null)
			{
				if (newPage)
				{
					forceRefresh = this.getPageCount() == channels.size();
				}
				long usedPairs = 0L;
				for (int i = 0; i < this.getPageCount(); i++)
				{
					ColorChannel oldChan = this.getPageAt(i);
					for (int j = 0; j < channels.size(); j++)
					{
						ColorChannel newChan = (ColorChannel)channels.get(j);
						if (forceRefresh && oldChan.savedIndex == newChan.savedIndex
							|| oldChan.filePath != null && oldChan.filePath.equals(newChan.filePath)
							&& oldChan.defaultName.equals(newChan.defaultName) && oldChan.kind % 2 == newChan.kind % 2)
						{
							oldChan.copyFrom(newChan);
							usedPairs |= 1L << j;
						}
					}
				}
				if (usedPairs != (1L << channels.size()) - 1L)
				{
					for (int i = 0; i < this.getPageCount(); i++)
					{
						ColorChannel chan = this.getPageAt(i);
						chan.index = i;
					}
				}

				this.updateMatchingPairs();
			}
			this.annotationList = this.mergeAnnotations(this.getChannels());

			int overlayMode;
			if (!this.hasApprovalPage() && !this.isReadOnlyPage())
			{
				overlayMode = 1;
			}
			else if (!this.isImageReady() && !this.isReadOnlyPage())
			{
				overlayMode = 0;
			}
			else
			{
				overlayMode = 2;
			}
			this.revision.viewMode = overlayMode;
			this.revision.bitmapMode = this.settings.getOrPutInt(37, 2);

			MeasureUnits.setPixelUnits(this.isSingleLayerView());

			int set;
			if ((set = this.annotIndex) != 0 && !this.isSourceAvailable(set))
			{
				set = 0;
			}
			if (set == 0 && !this.settings.syncEnabled && !this.isSourceAvailable(set))
			{
				set = this.findFirstNonEmpty();
			}
			if (set != this.annotIndex && set != -1)
			{
				this.setAnnotationSource(set, false);
			}

			this.applyNewPage(newPage);

			this.notifyNewImage();
		}
		finally
		{
			this.setBusy(false);
		}
	}

	static void applyParameters(AnnotationSource controller, CollaborationResponse result, Vector channels, boolean newPage, boolean forceRefresh) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		controller.applyResult(result, channels, newPage, forceRefresh);
	}

	private void applyNewPage(boolean newPage) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (newPage)
		{
			if (this.pages.contains(this.currentPage))
			{
				this.currentPage.applyTo(this);
			}
			else
			{
				if (!this.pages.contains(this.currentPage))
				{
					this.pages.add(0, this.currentPage);
				}
				this.rotation = this.currentPage.getPageRotation();
				this.mirrored = this.currentPage.isPageMirrored();
				this.inverted = false;
				this.viewFromBack = false;
			}
			if (this.session == null && (this.currentPage.getPageNo() == null || this.currentPage.getPageNo().intValue() == 1))
			{
				this.settings.pushEntry(this.currentPage);
			}

			// Reset viewpoint and zoom
			this.backgroundColor = Color.white;
			this.viewRegion.mode = 0;
			this.seamless = false;
			this.seamOverlap = false;
			this.seamRect = null;
			this.resolution = this.settings.getIntSetting(407, 0);
			this.resolutionMode = this.settings.getOrPutInt(408, this.settings.getIntSetting(408, 0));
		}
	}

	public final String getMsiParam()
	{
		int msi = this.settings.getOrPutInt(62, -1);
		if (msi != -1)
		{
			return "&msi=" + msi;
		}
		return "&msi=" + (this.settings.readOnly ? "1" : "0");
	}

	public final String getVqParam()
	{
		int customValue = this.settings.getSelectedIndex();
		if (customValue != -1)
		{
			return "&vq=" + customValue;
		}
		return "";
	}

	public final String getAaParam()
	{
		int aa = this.settings.getOrPutInt(64, -1);
		if (aa != -1)
		{
			return "&aa=" + aa;
		}
		return "&aa=" + (this.settings.autoRefresh ? "1" : "0");
	}

	/** Create request parameters for current page */
	public final String buildQueryString(boolean image) throws MessageException, IOException
	{
		int trimMode = this.settings.getOrPutInt(46, 1);
		String constraint = this.currentPage.buildQueryString(false, this.printMode, this.pages);

		if (this.printMode != 0 && trimMode == 1 || trimMode == 2)
		{
			constraint += "&trimmed=1";
		}
		if (!this.settings.showStatus)
		{
			constraint += "&dz=0";
		}

		constraint += this.getMsiParam();

		if (image)
		{
			constraint += this.getAaParam();
		}
		return constraint + this.getVqParam();
	}

	public final String getBaseUrl(boolean image) throws MessageException, IOException
	{
		return this.buildQueryString(image);
	}

	static PageSequence getPageSequence(ImageSource p)
	{
		if (p == null)
		{
			return null;
		}
		return p.getPageSequence();
	}

	/** Reload files of the pages in the current document */
	public final void updatePageList(boolean forceNotify) throws MessageException, IOException, InterruptedException
	{
		if (this.session == null && this.isCurrentPageLoaded())
		{
			PageSequence pages = getPageSequence(this.currentPage);
			for (int p = 0; p < pages.cache.size(); p++)
			{
				ImageSource page = (ImageSource)pages.cache.get(p);
				if (page.needsReload(false) || forceNotify)
				{
					this.reloadPageFile(page);
				}
			}
		}
	}

	public final boolean isMarkedCurrentPage()
	{
		return this.currentPage.isMarked();
	}

	/** Mark page (or current page), optionally all pages of the same document */
	public final void markPage(boolean mark, boolean massmark, ImageSource sourcePage) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		(sourcePage != null ? sourcePage : this.currentPage).setMarked(mark);
		if (massmark && this.isCurrentPageLoaded())
		{
			PageSequence pages = getPageSequence(this.currentPage);
			for (int p = 0; p < pages.cache.size(); p++)
			{
				ImageSource page = (ImageSource)pages.cache.get(p);
				page.setMarked(mark);
			}
		}
		this.notifyPageChanged();
	}

	public final void reloadPage(boolean mark, boolean massmark, DocumentPage sourcePage) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.markPage(mark, massmark, sourcePage);
	}

	/** Mark the given page from a mode menu: marked and optionally all pages of its document */
	public final void applyMode(boolean mark, boolean massmark, ImageSource sourcePage) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.markPage(mark, massmark, sourcePage);
	}

	/** Popup to mark page(s) */
	public final void showPopupMenu(MouseEvent event, ImageSource sourcePage)
	{
		boolean markBase = sourcePage != null ? sourcePage.isMarked() : this.isMarkedCurrentPage();
		final String[] LABELS = {Messages.getMessage("MarkedOff"), Messages.getMessage("MarkedOn"),
			Messages.getMessage("MarkedOnAll"), Messages.getMessage("MarkedOffAll")};
		final int[] VALUES = {0, 1, 2, 3};
		final boolean[] CHECKED = {markBase, !markBase, true, true};
		this.swapLookAndFeel();
		try
		{
			ComponentFactory.showMenuForEvent(event, LABELS, null,
				VALUES, CHECKED, null, null,
				new ModeMenuListener(this, sourcePage));
		}
		finally
		{
			this.restoreLookAndFeel();
		}
	}

	public final void handleMarkMouse(MouseEvent event, ImageSource sourcePage)
	{
		this.showPopupMenu(event, sourcePage);
	}

	public final void showContextMenu(MouseEvent event, int id)
	{
		if (id == -1 && this.getAnnotIndex() != 0)
		{
			this.viewerWindow.sideView.annotations.showCopyMenu(event);
			return;
		}
		this.viewerWindow.sideView.annotations.showContextMenu(event, -1);
	}

	public final void showPopup(MouseEvent event, int id)
	{
		this.showContextMenu(event, id);
	}

	public final void showPopupMenu(MouseEvent event, int id)
	{
		this.showContextMenu(event, id);
	}

	/**
	 * Go to first marked page
	 *
	 * @return true if succeeded
	 */
	final boolean goToFirstPage(boolean filter)
	{
		boolean found = false;

		if (this.currentPage.isPaged())
		{
			PageSequence pages = this.currentPage.getPageSequence();
			for (int page = 0; page < pages.size; page++)
			{
				ImageSource candidate = (ImageSource)pages.cache.get(page);
				if (candidate == null)
				{
					continue;
				}
				if (candidate.isBlank())
				{
					continue;
				}
				if (filter && !candidate.isMarked())
				{
					continue;
				}
				try
				{
					this.showPage(candidate, false);
					found = true;
					if (Log.enabled)
					{
						Log.log("Setting first page to index: " + page + " of " + pages.size);
					}
					break;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return found;
	}

	/**
	 * Go to next page
	 *
	 * @return true if succeeded
	 */
	final boolean goToNextPage(boolean filter)
	{
		boolean found = false;
		PageSequence pages;
		int pos;
		if (this.currentPage.isPaged() && (pos = (pages = this.currentPage.getPageSequence()).cache.indexOf(this.currentPage)) < pages.size - 1)
		{
			for (int page = pos + 1; page < pages.size; page++)
			{
				ImageSource candidate = (ImageSource)pages.cache.get(page);
				if (candidate == null)
				{
					continue;
				}
				if (!candidate.hasMainFile())
				{
					continue;
				}
				if (filter && !candidate.isMarked())
				{
					continue;
				}
				try
				{
					this.showPage(candidate, false);
					found = true;
					if (Log.enabled)
					{
						Log.log("Setting next page to index: " + page + " of " + pages.size);
					}
					break;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return found;
	}

	/** Load page context */
	private void loadPage(ImageSource page, boolean newPage, boolean loadFile, boolean refresh) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.setBusy(true);

		if (loadFile)
		{
			this.notifyImageSize(refresh);

			if (Log.enabled)
			{
				Log.log("Set new image");
			}
		}

		boolean restart = page != this.currentPage;
		getPageSequence(page);
		if (Log.enabled)
		{
			Log.log("setImage restart = " + restart);
		}
		this.currentPage = page;
		this.currentPageList = getPageSequence(this.currentPage);
		this.syncAliases();

		if (this.session != null && this.currentPage instanceof DocumentPage)
		{
			DocumentPage sessionPage = (DocumentPage)this.currentPage;
			if (restart)
			{
				this.session.setCurrentImage(sessionPage);
			}
			if (sessionPage.needsReload(restart))
			{
				try
				{
					this.session.fetchBasicDocumentInfo();
				}
				catch (MessageException exception)
				{
					/* If the page cannot be opened, remove it from the page list and
					 * select another page at the same position if possible. */
					this.setBusy(false);
					exception.printStackTrace();
					System.out.println("Session callback getdocumentinfo failed");
					UiUtils.showError(this.viewerWindow, Messages.getMessage("DocumentViewError") + " " + sessionPage, exception);
					int pos = 0;
					if (this.pages.contains(this.currentPage))
					{
						pos = this.pages.indexOf(this.currentPage);
						this.pages.remove(this.currentPage);
					}
					if (this.pages.size() > 0)
					{
						ImageSource pick = (ImageSource)this.pages.get(Math.min(pos, this.pages.size() - 1));
						if (!newPage)
						{
							this.showPage(pick, false);
						}
						else
						{
							this.loadPage(pick, true, loadFile, refresh);
						}
					}
					else
					{
						this.currentPage.clear();
						this.renderer.close();
						UiUtils.showMessage(this.viewerWindow, Messages.getMessage("ViewerCloseWarning"),
							Messages.getMessage("NdyErrorTitle"), 2);
						this.session.markFinished();
					}
					return;
				}
			}
		}

		int newType = this.toolMode;
		if (this.currentPage != null && (this.currentPage.hasDiffFile()
				|| !ComponentUtils.isColorSpaceMode(this.toolMode) && this.toolMode != 1))
		{
			if (this.currentPage.isPageSet(this.printMode))
			{
				newType = 9;
			}
			else if (this.toolMode == 9)
			{
				newType = 0;
			}
		}
		else
		{
			newType = 0;
			this.annotMode = 1;
		}
		if (newType != this.toolMode)
		{
			this.setToolMode(newType);
		}

		if (this.currentPage != null && (this.currentPage.hasMainFile()
			|| this.currentPage.getCadFileName() != null || this.currentPage.isBlank()))
		{
			boolean sessionOpen = false;

			if (restart && this.session != null)
			{
				this.session.setCurrentImage((DocumentPage)this.currentPage);
				try
				{
					this.session.fetchApprovalState();
				}
				catch (Exception exception)
				{
					exception.printStackTrace();
					System.out.println("Session callback getapproval failed");
				}
				sessionOpen = true;
			}

			// Get channels from current state
			Vector channels = null;
			if (restart)
			{
				channels = page.channels();
			}
			else
			{
				Vector old;
				if (this.currentResult != null && (old = this.getChannels()) != null)
				{
					channels = new Vector(old.size());
					for (int i = 0; i < old.size(); i++)
					{
						channels.add(new ColorChannel((ColorChannel)old.get(i)));
					}
				}
			}

			String params;
			try
			{
				params = this.buildQueryString(true);
			}
			catch (MessageException e)
			{
				this.setBusy(false);
				throw e;
			}
			catch (IOException e)
			{
				this.setBusy(false);
				throw e;
			}

			// Optional color params
			if (this.colorModel != 1)
			{
				params += "&colormodel=" + this.colorModel;
			}
			if (this.colorMatching != 0)
			{
				params += "&colormatching=" + this.colorMatching;
			}
			if (this.settings.loadEnabled && !isTrialLicense())
			{
				params += "&afs=1";
			}

			if (this.isServerBacked() || this.session != null)
			{
				try
				{
					CollaborationResponse result;
					if (this.isReadOnlyPage() && this.currentPage.getRawDiffMargin() != null)
					{
						result = new CollaborationResponse();
						result.imageInfo.resX = 0.0;
						result.imageInfo.resY = 0.0;
						result.imageInfo.sizeX = this.currentPage.getRawDiffMargin().getX();
						result.imageInfo.sizeY = this.currentPage.getRawDiffMargin().getY();
						result.imageInfo.channels = new Vector();
					}
					else
					{
						result = this.server.openStream(5, params);
					}

					this.applyResult(result, channels, restart, sessionOpen);
					return;
				}
				catch (MessageException e)
				{
					this.setBusy(false);
					throw e;
				}
				catch (IOException e)
				{
					this.setBusy(false);
					throw e;
				}
				catch (InterruptedException e)
				{
					this.setBusy(false);
					throw e;
				}
				catch (URISyntaxException e)
				{
					this.setBusy(false);
					throw e;
				}
			}
			this.currentResult = new CollaborationResponse();
			// Load the image parameters on a separate thread
			this.paramThread = new ImageParameterThread(this, params, channels, restart, sessionOpen);
			this.paramThread.start();
		}
		else
		{
			try
			{
				CollaborationResponse result;
				if (this.isServerBacked())
				{
					result = this.server.openStream(14, "");
				}
				else
				{
					result = new CollaborationResponse();
				}
				this.currentResult = result;

				this.rotation = this.settings.getRotation();
				this.mirrored = this.settings.isFlipped();
				this.inverted = false;
				this.viewFromBack = false;
				this.backgroundColor = Color.white;
				this.viewRegion.mode = 0;
				this.seamless = false;
				this.seamOverlap = false;
				this.seamRect = null;
				resetArray(this.pageResults0);
				this.visibleAnnotations = this.pageResults0[0];
				this.selectedAnnotation = null;
				boolean haveFilter;
				if (!(haveFilter = this.settings.getBoolSetting(68, false)))
				{
					this.annotationFilter = null;
				}
				this.annotationList = null;
				this.applyNewPage(restart);

				if (loadFile)
				{
					this.notifyNewImage();
				}
			}
			finally
			{
				this.setBusy(false);
			}
		}
	}

	/** Increase or decrease wait cursor nesting depth */
	public final void setBusy(boolean start)
	{
		if (start)
		{
			waitCursorCount++;
		}
		else if (waitCursorCount > 0)
		{
			waitCursorCount--;
		}
		if (Log.enabled)
		{
			Log.log("WaitCursor counter = " + waitCursorCount);
		}
		if (waitCursorCount > 0)
		{
			if (this.viewerWindow.applet.glassPane.isVisible())
			{
				return;
			}
			if (waitCursorCount == 1)
			{
				// Show the wait cursor only after a short delay
				new WaitCursorDelayThread(this).start();
			}
			Thread.yield();
		}
		else
		{
			synchronized (this.viewerWindow.applet.glassPane)
			{
				if (this.viewerWindow.applet.glassPane.isVisible())
				{
					if (Log.enabled)
					{
						Log.log("WaitCursor off");
					}
					this.viewerWindow.applet.glassPane.setVisible(false);
				}
			}
		}
	}

	/** Whether the wait cursor is requested */
	public static boolean isBusy()
	{
		return waitCursorCount > 0;
	}

	public final void lock()
	{
		this.swapLookAndFeel();
	}

	public final void unlock()
	{
		this.restoreLookAndFeel();
	}

	public final void setLoading(boolean start)
	{
		this.setBusy(start);
	}

	public final void setRefreshing(boolean start) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.notifyImageSelectionChanged(start);
	}

	public final void setBulkLoading(boolean start)
	{
		this.setBusy(start);
	}

	public final void setSuspended(boolean start)
	{
		this.setBusy(start);
	}

	/** Store current state into the current page */
	public final void stop()
	{
		if (this.currentPage != null)
		{
			this.currentPage.applyFrom(this);
			this.currentPage.setChannels(this.getChannels());
		}
	}

	private void refreshPageList()
	{
		this.stop();
	}

	/** Find distinct list of all annotation targets */
	public final Object[] getAuthors()
	{
		HashSet targetSet = new HashSet();
		for (Enumeration e = this.getAnnotations(false, false, false).elements(); e.hasMoreElements();)
		{
			Annotation annot = (Annotation)e.nextElement();
			targetSet.add(annot.getLabel());
		}
		return targetSet.toArray();
	}

	/** Retrieve XML details of given annotation */
	public final String getAnnotationXml(Annotation annot)
	{
		return Annotation.computeSequenceLabel(annot, this.getSortedAnnotations(true));
	}

	/** Retrieve XML details of selected annotation */
	public final String getAnnotationsXml()
	{
		if (this.selectedAnnotation == null)
		{
			return "";
		}
		return "<selected>" + this.selectedAnnotation.name + "</selected>";
	}

	/** Return rectangle enclosing annotation and all related annotations */
	public final DoubleRect getUnion(Annotation page)
	{
		DoubleRect union = new DoubleRect(page.getBounds());
		for (Enumeration e = this.getAnnotations(true, true, false).elements(); e.hasMoreElements();)
		{
			Annotation annot = (Annotation)e.nextElement();
			if (page != annot && page.isRelatedTo(annot) && annot.getBounds() != null)
			{
				union = (DoubleRect)union.createUnion(annot.getBounds());
			}
			annot.hideDialog();
		}
		return union;
	}

	/** Approval constraint validation */
	public final boolean canEdit(Component parent)
	{
		if (this.settings.syncEnabled && !this.settings.isExpired() && this.annotMode == 1)
		{
			if (!this.isApprovalAllowed())
			{
				return true;
			}
			if (this.session != null)
			{
				DocumentPage sessionPage = (DocumentPage)this.currentPage;
				if (!sessionPage.isApprovalSet())
				{
					try
					{
						this.setBusy(true);
						this.session.fetchFullDocumentInfo();

						if (sessionPage.getApprovalCode() != null)
						{
							this.run();
						}
					}
					catch (Exception e)
					{
						UiUtils.showError(this.viewerWindow, "", e);
					}
					finally
					{
						this.setBusy(false);
					}
				}
				if (sessionPage.isApproved())
				{
					if (this.settings.isSuspended())
					{
						if (parent != null)
						{
							UiUtils.showMessage(parent, Messages.getMessage("AnnAlreadyApprovedBlocked"),
								Messages.getMessage("AnnTitle"), 2);
							return false;
						}
						return true;
					}
					if (this.settings.isActive() && parent != null)
					{
						if (UiUtils.showConfirm(parent, Messages.getMessage("AnnAlreadyApproved"),
							Messages.getMessage("AnnTitle"), 0) != 0)
						{
							return false;
						}
						this.settings.clearStatus();
					}
				}
				else if (DocumentPage.isCompleted(sessionPage.getApprovalCode()))
				{
					if (this.settings.isBlocked())
					{
						if (parent != null)
						{
							UiUtils.showMessage(parent, Messages.getMessage("AnnAlreadyRejectedBlocked"),
								Messages.getMessage("AnnTitle"), 2);
							return false;
						}
						return true;
					}
					if (this.settings.isVerified() && parent != null)
					{
						if (UiUtils.showConfirm(parent, Messages.getMessage("AnnAlreadyRejected"),
							Messages.getMessage("AnnTitle"), 0) != 0)
						{
							return false;
						}
						this.settings.clearStatus();
					}
				}
				else
				{
					int approvalConstraint;
					if (sessionPage.isActiveStatus() && (approvalConstraint = this.settings.getCount()) != 0 && sessionPage.isActiveStatus())
					{
						boolean masterApprover = this.session.isExclusive();
						boolean approver = this.session.isLocked();
						boolean waiting = this.session.hasOpenState() && !this.session.canRequestApproval();
						switch (approvalConstraint)
						{
						case 1:
							if (!approver && parent != null)
							{
								UiUtils.showMessage(parent, Messages.getMessage("AnnNotApproverBlocked"),
									Messages.getMessage("AnnTitle"), 2);
								return false;
							}
							return true;
						case 2:
							if (!approver && !masterApprover && parent != null)
							{
								UiUtils.showMessage(parent, Messages.getMessage("AnnNotApproverOrMasterBlocked"),
									Messages.getMessage("AnnTitle"), 2);
								return false;
							}
							return true;
						case 3:
							if (!waiting && parent != null)
							{
								UiUtils.showMessage(parent, Messages.getMessage("AnnNotPendingApproverBlocked"),
									Messages.getMessage("AnnTitle"), 2);
								return false;
							}
							return true;
						case 4:
							if (!waiting && !masterApprover && parent != null)
							{
								UiUtils.showMessage(parent, Messages.getMessage("AnnNotPendingApproverOrMasterBlocked"),
									Messages.getMessage("AnnTitle"), 2);
								return false;
							}
							return true;
						default:
							return false;
						}
					}
				}
			}
			return true;
		}
		return false;
	}

	/** Whether the annotations of the current page may be edited */
	public final boolean hasSelection()
	{
		return this.canEdit((Component)null);
	}

	/** Assign an id if needed and add the annotation to the default list */
	public final void addAnnotation(Annotation newRecord) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (newRecord.name == null)
		{
			String id;
			do
			{
				id = Annotation.generateId();
			}
			while (!this.isIdUnused(id));
			newRecord.name = id;
		}
		this.pageResults0[0].add(newRecord);
		if (this.annotIndex != 0)
		{
			this.setAnnotationSource(0, true);
		}
		if (this.currentPage != null)
		{
			this.currentPage.setHasAnnotations(true);
		}
		if (newRecord.inReplyTo == null)
		{
			this.selectAnnotation(newRecord);
		}
	}

	/** Make new annotation, optionally with given id */
	public final Annotation createAnnotation(DoubleRect area, String annotId) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (this.canEdit(this.viewerWindow))
		{
			this.updatePrintSettings();
			Annotation newRecord;
			if (annotId != null)
			{
				newRecord = new Annotation(area, null, "", area.isEmpty()
					? 2 : 0, this.settings.getUserName(), null, null, false, this, this.settings);
				if (Annotation.containsBodyTag(annotId))
				{
					newRecord.setHtmlText(annotId, true);
				}
				else
				{
					newRecord.setContents(annotId);
				}
			}
			else
			{
				newRecord = new Annotation(area, null, Messages.getMessage("AnnDefault"), area.isEmpty()
					? 2 : 0, this.settings.getUserName(), null, null, false, this, this.settings);
			}
			this.addAnnotation(newRecord);
			return newRecord;
		}
		return null;
	}

	/** Replace the geometry and optionally the text of the selected annotation tree by the given ones */
	public final Annotation updateAnnotation(DoubleRect area, String text) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		return this.createAnnotation(area, text);
	}

	/** Amount of shown annotations that are not outdated */
	private int countVisibleAnnotations()
	{
		int count = 0;
		for (Enumeration e = this.visibleAnnotations.elements(); e.hasMoreElements();)
		{
			Annotation item = (Annotation)e.nextElement();
			if (!item.isDeleted())
			{
				count++;
			}
		}
		return count;
	}

	public final void activateAnnotations()
	{
		if (this.visibleAnnotations != null)
		{
			for (Enumeration e = this.visibleAnnotations.elements(); e.hasMoreElements();)
			{
				Annotation item = (Annotation)e.nextElement();
				item.showDialog();
			}
		}
	}

	public final void deactivateAnnotations()
	{
		if (this.visibleAnnotations != null)
		{
			for (Enumeration e = this.visibleAnnotations.elements(); e.hasMoreElements();)
			{
				Annotation item = (Annotation)e.nextElement();
				item.hideDialog();
			}
		}
	}

	public final void hideAnnotations()
	{
		this.deactivateAnnotations();
	}

	public final void applyUpdate() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (this.selectedAnnotation == null)
		{
			return;
		}
		this.deleteAnnotation(this.resolveAnnotation(this.selectedAnnotation));
	}

	/** Register change listener */
	public final void addListener(ViewAdjuster listener)
	{
		this.listeners.add(listener);
	}

	/** Unregister change listener */
	public final void removeListener(ViewAdjuster listener)
	{
		this.listeners.remove(listener);
	}

	public final void addAnnotationListener(ViewAdjuster listener)
	{
		this.addListener(listener);
	}

	public final void removeAnnotationListener(ViewAdjuster listener)
	{
		this.removeListener(listener);
	}

	public final void addViewAdjuster(ViewAdjuster listener)
	{
		this.addListener(listener);
	}

	public final void addViewStateListener(ViewAdjuster listener)
	{
		this.addListener(listener);
	}

	public final void addPlayerListener(ViewAdjuster listener)
	{
		this.addListener(listener);
	}

	public final void addCallback(ViewAdjuster listener)
	{
		this.addListener(listener);
	}

	public final void removeCallback(ViewAdjuster listener)
	{
		this.removeListener(listener);
	}

	public final void addChangeListener(ViewAdjuster listener)
	{
		this.addListener(listener);
	}

	public final void addSettingsListener(ViewAdjuster listener)
	{
		this.addListener(listener);
	}

	public final void addCollapseListener(ViewAdjuster listener)
	{
		this.addListener(listener);
	}

	public final void addPageSelectionListener(ViewAdjuster listener)
	{
		this.addListener(listener);
	}

	public final void addModeListener(ViewAdjuster listener)
	{
		this.addListener(listener);
	}

	public final void setListener(ViewAdjuster listener)
	{
		this.addListener(listener);
	}

	public final void setFlagListener(ViewAdjuster listener)
	{
		this.addListener(listener);
	}

	public final void undo() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.refreshAnnotations();
	}

	private void deleteAnnotation(Annotation next) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (next == null)
		{
			return;
		}
		if (next.isEditable())
		{
			if (UiUtils.showConfirm(this.viewerWindow, Messages.getMessage("AnnDelete"),
				Messages.getMessage("AnnTitle"), 0) == 0)
			{
				if (next.hasParent())
				{
					next = next.findRoot();
				}
				next.deleteWithReplies();
				if (this.countVisibleAnnotations() == 0 && this.currentPage != null)
				{
					this.currentPage.setHasAnnotations(false);
				}
				this.selectNext(1);
				return;
			}
			if (next.hasParent())
			{
				Annotation select = next.findRoot();
				next.deleteWithReplies();
				this.selectAnnotation(select);
				return;
			}
		}
		else
		{
			UiUtils.showMessage(this.viewerWindow, Messages.getMessage("AnnReadOnlyError"),
				Messages.getMessage("AnnTitle"), 2);
		}
	}

	public final void toggleInvert() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.inverted = !this.inverted;
		this.notifyShowMarks();
	}

	public final void toggleNegate() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.toggleInvert();
	}

	/** Rotate display by a quarter turn, direction depending on the flip state */
	public final void rotate(boolean flipped) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (this.mirrored != flipped)
		{
			this.rotation--;
			if (this.rotation < 0)
			{
				this.rotation = 3;
			}
		}
		else
		{
			this.rotation++;
			if (this.rotation > 3)
			{
				this.rotation = 0;
			}
		}
		this.notifyDisplay();
	}

	/** Find the active annotation the given annotation refers to */
	public final Annotation resolveStatus(Annotation master)
	{
		if (this.visibleAnnotations != null && master != null && master.isStatusAnnotation())
		{
			for (Iterator it = this.visibleAnnotations.iterator(); it.hasNext();)
			{
				Annotation other = (Annotation)it.next();
				if (master.inReplyTo != null && master.inReplyTo.equals(other.name)
					&& !other.isDeleted() && !other.isDuplicate())
				{
					return other;
				}
			}
			return null;
		}
		return null;
	}

	/** Collect the annotation and its descendants, sorted per level */
	public final void collectLinked(Annotation root, Vector col, boolean retarget)
	{
		boolean byPage = this.settings.getOrPutInt(54, 0) == 1;
		col.add(root);
		if (this.visibleAnnotations == null)
		{
			return;
		}
		Vector sub = new Vector(1, 1);
		for (Iterator it = this.visibleAnnotations.iterator(); it.hasNext();)
		{
			Annotation other = (Annotation)it.next();
			if (root.name != null
				&& root.name.equals(other.inReplyTo)
				&& !other.isDeleted() && !other.isDuplicate()
				&& (retarget || !other.isStatusAnnotation()))
			{
				int j;
				for (j = 0; j < sub.size()
						&& (other.isStatusAnnotation() != ((Annotation)sub.get(j)).isStatusAnnotation()
						? !other.isStatusAnnotation()
						: (!byPage || ((Annotation)sub.get(j)).getCreationDate().compareTo(other.getCreationDate()) <= 0)
						&& (byPage || ((Annotation)sub.get(j)).getModifiedDate().compareTo(other.getModifiedDate()) <= 0)); j++)
				{
				}
				if (other.getPage() == null)
				{
					other.setPage(this.viewerWindow.navigator);
				}
				sub.add(j, other);
			}
		}
		for (int j = 0; j < sub.size(); j++)
		{
			this.collectLinked((Annotation)sub.get(j), col, retarget);
		}
	}

	/** Collect all annotations sharing the root of the given one */
	public final void collectReplies(Annotation event, Vector col)
	{
		if (event != null && this.visibleAnnotations != null)
		{
			Annotation root = event.findRoot();
			for (Iterator it = this.visibleAnnotations.iterator(); it.hasNext();)
			{
				Annotation other = (Annotation)it.next();
				if (root == other.findRoot() && !other.isDeleted() && !other.isDuplicate())
				{
					col.add(other);
				}
			}
		}
	}

	public final void toggleMirror() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.mirrored = !this.mirrored;
		this.notifyDisplay();
	}

	public final void setViewFromBack(boolean dir) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (this.viewFromBack != dir)
		{
			this.viewFromBack = dir;
			this.notifyDisplay();
		}
	}

	/** Set orientation and view mode */
	public final void setDisplayState(int displayMode, boolean flipped, boolean rotated) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (this.rotation != displayMode
			|| this.mirrored != flipped
			|| this.viewFromBack != rotated)
		{
			this.rotation = displayMode;
			this.mirrored = flipped;
			this.viewFromBack = rotated;
			this.notifyDisplay();
		}
	}

	/** Change state of overlay */
	public final void applyViewState(ViewState newSettings) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (this.revision.equals(newSettings))
		{
			return;
		}
		this.settings.setIntSetting(37, newSettings.bitmapMode);
		this.revision = newSettings.copy();

		this.notifyOverlay();
	}

	public final ViewState getViewState()
	{
		return this.revision;
	}

	public final void toggleOverlayMode() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.revision.viewMode = this.revision.viewMode == 0 ? 1 : 0;
		this.notifyOverlay();
	}

	/** Set background color of bitmap view; a non-white color is also saved as overprint color */
	public final void setOverprint(Color newCol) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (this.backgroundColor.equals(newCol))
		{
			return;
		}
		this.backgroundColor = newCol;

		if (!this.backgroundColor.equals(Color.white))
		{
			this.overprintColor = this.backgroundColor;
			this.settings.setIntSetting(90, this.overprintColor.getRGB());
		}
		this.notifyBackground();
	}

	public final void setViewTransform(ViewTransform newRegion) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (this.viewRegion.sameAs(newRegion))
		{
			return;
		}
		this.viewRegion.copyFrom(newRegion);
		if (newRegion.mode != 0)
		{
			this.settings.setStringSetting(59, newRegion.toXml());
		}
		this.notifyViewRegion();
	}

	public final void updateSettings(ViewTransform newRegion) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.setViewTransform(newRegion);
	}

	public final void applyViewTransform(ViewTransform newRegion) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.setViewTransform(newRegion);
	}

	/** Set ruler colors */
	public final void setBackground(boolean matched, Color primary, Color secondary) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (this.backgroundVisible == matched
			&& this.secondaryColor.equals(secondary)
			&& this.primaryColor.equals(primary))
		{
			return;
		}
		this.backgroundVisible = matched;
		if (secondary != null)
		{
			this.secondaryColor = secondary;
			this.settings.setIntSetting(8, this.secondaryColor.getRGB());
		}
		if (primary != null)
		{
			this.primaryColor = primary;
			this.settings.setIntSetting(9, this.primaryColor.getRGB());
		}
		this.notifyRulers();
	}

	/** Change diff colors and notify the view */
	public final void setHalftoneColors(Color[] newColors) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		boolean change = false;
		for (int i = 0; i < this.diffColors.length; i++)
		{
			if (!this.diffColors[i].equals(newColors[i]))
			{
				change = true;
				this.diffColors[i] = newColors[i];
				this.settings.setIntSetting(91 + i, this.diffColors[i].getRGB());
			}
		}
		if (change)
		{
			this.notifyDiffColors();
		}
	}

	public final Color getModeColor(int number)
	{
		return this.diffColors[number];
	}

	/** Show the color dialog; returns false when cancelled */
	private boolean chooseColor(final Color initial, String prompt)
	{
		ColorSwatch swatch = new ColorSwatch(initial);
		swatch.setSize(swatch.getPreferredSize());
		swatch.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
		this.colorChooser.setPreviewPanel(swatch);
		this.colorChooser.setColor(initial);
		JDialog dialog = JColorChooser.createDialog(this.viewerWindow, prompt, true,
			this.colorChooser,
			new ColorChosenLogger(this),
			new ColorSelectAction(this, initial));
		this.colorChanged = false;
		dialog.setVisible(true);
		if (!this.colorChanged)
		{
			return true;
		}
		return false;
	}

	public final Color pickColor(Color initial, String prompt)
	{
		if (!this.chooseColor(initial, prompt))
		{
			return initial;
		}
		return this.colorChooser.getColor();
	}

	public final void chooseOverprintColor() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (!this.chooseColor(this.overprintColor, Messages.getMessage("OverprintPrompt")))
		{
			return;
		}
		this.setOverprint(this.colorChooser.getColor());
		UiUtils.host.refresh();
	}

	/** Change ruler colors using the color dialog; side 3 restores the defaults */
	public final void setBackgroundMode(int side, Color oldFore, Color oldBack) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		Color newFore = Theme.getDefaultColor();
		Color newBack = Color.white;
		if (side != 3)
		{
			if (!this.chooseColor(side == 0 ? oldFore : oldBack, Messages.getMessage("BackgroundTitle")))
			{
				return;
			}
			if (side != 0)
			{
				newFore = this.colorChooser.getColor();
			}
			if (side != 1)
			{
				newBack = this.colorChooser.getColor();
			}
		}
		if (side == 0)
		{
			newFore = oldBack;
		}
		else if (side == 1)
		{
			newBack = oldFore;
		}
		if (!newFore.equals(oldBack)
			|| !newBack.equals(oldFore))
		{
			this.setBackground(side != 3, newFore, newBack);
		}
		UiUtils.host.refresh();
	}

	public final boolean selectAnnotation(Annotation prop)
	{
		return this.selectAnnotation(prop, true, true, false, false, true);
	}

	public final boolean activateFocus(Annotation prop)
	{
		return this.selectAnnotation(prop);
	}

	public final boolean setCurrentAnnotation(Annotation prop)
	{
		return this.selectAnnotation(prop);
	}

	public final boolean setSelectedAnnotation(Annotation prop)
	{
		return this.selectAnnotation(prop);
	}

	public final boolean deselect(Annotation prop)
	{
		return this.selectAnnotation(prop);
	}

	/** Same as selectAnnotation(Annotation, 5 booleans); Annotation.refreshPage calls it by this name */
	public final boolean updateAnnotation(Annotation prop, boolean update, boolean refresh, boolean first, boolean last, boolean scroll)
	{
		return this.selectAnnotation(prop, update, refresh, first, last, scroll);
	}

	public final boolean selectAnnotation(Annotation prop, boolean update, boolean refresh, boolean first, boolean last, boolean scroll)
	{
		if (this.selectedAnnotation == prop)
		{
			return false;
		}
		Annotation old = this.selectedAnnotation;
		this.selectedAnnotation = prop;
		Annotation annot;
		if ((annot = this.resolveAnnotation(prop)) != null
			&& annot.findRootDialog() != null
			&& annot.findRootDialog().selectAnnotation(prop))
		{
			annot.findRootDialog().activateAnnotation();
		}
		if (update)
		{
			try
			{
				this.notifyFilters(false, first, last, refresh, false);
			}
			catch (Exception e)
			{
				System.out.println(e.getMessage());
				e.printStackTrace();
			}
		}
		if (scroll && annot != null
			&& annot.findRootDialog() != null && !annot.findRootDialog().isSelected())
		{
			try
			{
				annot.findRootDialog().setSelected(true);
			}
			catch (Throwable e)
			{
				System.out.println(e.getMessage());
				e.printStackTrace();
			}
		}
		else if (old != null && scroll && old.findRootDialog() != null && old.findRootDialog().isSelected())
		{
			try
			{
				old.findRootDialog().setSelected(false);
			}
			catch (Throwable e)
			{
				System.out.println(e.getMessage());
				e.printStackTrace();
			}
		}
		return true;
	}

	/** Follow references to the annotation that is shown, or null if outdated or deleted */
	private Annotation resolveAnnotation(Annotation source)
	{
		if (source == null)
		{
			return null;
		}
		if (source.isDeleted())
		{
			return null;
		}
		if (source.inReplyTo == null)
		{
			if (source.isDuplicate())
			{
				return null;
			}
			return source;
		}
		if (this.visibleAnnotations != null)
		{
			Iterator i = this.visibleAnnotations.iterator();
			while (i.hasNext())
			{
				Annotation link = (Annotation)i.next();
				if (link.name.equals(source.inReplyTo))
				{
					return this.resolveAnnotation(link);
				}
			}
		}
		return null;
	}

	public final Annotation getHoverAnnotation()
	{
		if (this.selectedAnnotation == null)
		{
			return null;
		}
		return this.resolveAnnotation(this.selectedAnnotation);
	}

	public final Annotation getSelectedAnnotation()
	{
		return this.selectedAnnotation;
	}

	public final Annotation getSelected()
	{
		return this.selectedAnnotation;
	}

	public final Annotation getCurrentAnnotation()
	{
		return this.selectedAnnotation;
	}

	public final Annotation getFocusedAnnotation()
	{
		return this.selectedAnnotation;
	}

	public final Annotation selectedAnnotation()
	{
		return this.selectedAnnotation;
	}

	/** Whether the given annotation is the selected one */
	public final boolean isSelected(Annotation annot)
	{
		return annot != null && annot == this.getHoverAnnotation();
	}

	/** Add default print settings */
	public final void updatePrintSettings()
	{
		boolean save = this.settings.smoothScroll
			&& this.settings.getBoolSetting(49, this.settings.smoothScroll);
		boolean doMulti = this.settings.getBoolSetting(45, true);
		int sides = save ? this.settings.getOrPutInt(48, 0x7b) : 0;
		boolean fullFlags = (sides & 0x08) != 0;
		if (!this.settings.getBoolSetting(107, true))
		{
			this.settings.setBoolSetting(107, true);
		}
		if (save && !doMulti && !fullFlags)
		{
			this.settings.setIntSetting(48, sides | 0x08);
		}
	}

	public final boolean isPrintSettingSet()
	{
		if (!this.settings.smoothScroll)
		{
			return this.settings.getBoolSetting(107, true);
		}
		int sides;
		if (this.settings.getBoolSetting(49, this.settings.smoothScroll) && ((sides = this.settings.getOrPutInt(48, 0x7b)) & 0x08) != 0)
		{
			if (!ComponentUtils.isColorSpaceMode(this.toolMode))
			{
				return this.settings.getBoolSetting(107, true);
			}
			return true;
		}
		if (this.settings.getBoolSetting(45, true))
		{
			return this.settings.getBoolSetting(107, true);
		}
		return true;
	}

	/** Latest date of the shown annotations */
	public final Date getLastModified()
	{
		Date latest = null;
		if (this.visibleAnnotations != null)
		{
			for (Iterator it = this.visibleAnnotations.iterator(); it.hasNext();)
			{
				Annotation item = (Annotation)it.next();
				if (latest != null && !latest.before(item.getModifiedDate()))
				{
					continue;
				}
				latest = item.getModifiedDate();
			}
		}
		return latest;
	}

	public final NamedFilterNode getCustomFilter()
	{
		return this.customFilter;
	}

	private void setCustomFilter(NamedFilterNode newFilter)
	{
		this.customFilter = newFilter;
		String filterXml = "";
		if (newFilter != null)
		{
			filterXml = newFilter.toXml();
		}
		this.settings.setStringSetting(70, filterXml);
	}

	public final FilterExpression getCurrentFilter()
	{
		return this.annotationFilter;
	}

	/** Apply annotation filter */
	public final boolean applyFilter(FilterExpression newFilter, boolean force) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		boolean newState;
		if (newFilter == null)
		{
			if (this.annotationFilter == null)
			{
				return false;
			}
			newState = true;
		}
		else
		{
			newState = !newFilter.equals(this.annotationFilter);
			if (!force && !newState)
			{
				return false;
			}
		}
		String filterXml = "";
		if (newFilter != null)
		{
			filterXml = newFilter.toXml();
		}
		this.settings.setStringSetting(69, filterXml);
		this.annotationFilter = newFilter;
		if (newFilter instanceof NamedFilterNode)
		{
			this.setCustomFilter((NamedFilterNode)newFilter);
		}
		this.deactivateAnnotations();
		this.notifyFilters(true, false, false, false, false);

		this.viewerWindow.navigator.repaint();

		return newState;
	}

	public final boolean setFilter(FilterExpression newFilter, boolean force) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		return this.applyFilter(newFilter, force);
	}

	/** Re-applies the current filter; with a filter given, that one */
	public final boolean refreshFilter(FilterExpression newFilter) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		return this.applyFilter(newFilter != null ? newFilter : this.annotationFilter, true);
	}

	public final boolean matchesFilter(Annotation prop)
	{
		if (this.annotationFilter != null && this.annotationFilter.accepts(prop))
		{
			return true;
		}
		return false;
	}

	public final Vector getAnnotations(boolean selection, boolean recursive, boolean preview)
	{
		return this.getAnnotations(selection, recursive, preview, true);
	}

	public final Vector findAnnotations(boolean selection, boolean recursive, boolean preview)
	{
		return this.getAnnotations(selection, recursive, preview);
	}

	public final Vector getSelectedAnnotations(boolean selection, boolean recursive, boolean preview)
	{
		return this.getAnnotations(selection, recursive, preview);
	}

	public final Vector getModifiedAnnotations(boolean selection, boolean recursive, boolean preview)
	{
		return this.getAnnotations(selection, recursive, preview);
	}

	/** Returns the filtered annotations, sorted by date or page */
	public final Vector getAnnotations(boolean selection, boolean recursive, boolean preview, boolean parents)
	{
		boolean byPage = this.settings.getOrPutInt(54, 0) == 1;
		boolean unfiltered = !(this.annotationFilter != null && this.annotIndex == 0);
		boolean showAll = unfiltered || this.annotationFilter.isEmpty();
		boolean withParents = parents & (unfiltered || this.annotationFilter.isCompound());
		Vector annotList = new Vector();
		if (this.visibleAnnotations == null)
		{
			return annotList;
		}
		for (Iterator it = this.visibleAnnotations.iterator(); it.hasNext();)
		{
			Annotation prop = (Annotation)it.next();
			boolean matches = unfiltered || this.annotationFilter.accepts(prop);
			if (!prop.isDeleted() && !prop.isDuplicate() && (!selection || prop.inReplyTo == null) && (recursive || !prop.hasParent())
				&& (withParents || !prop.isStatusAnnotation()) && (showAll || !preview || matches))
			{
				if (preview && !matches)
				{
					// Check annotation tree for an annotation matching the filter
					Vector related = new Vector();
					this.collectLinked(prop, related, true);
					boolean found = false;
					for (Enumeration e2 = related.elements(); e2.hasMoreElements();)
					{
						if (this.matchesFilter((Annotation)e2.nextElement()))
						{
							found = true;
							break;
						}
					}
					if (!found)
					{
						continue;
					}
				}
				boolean inserted = false;
				for (int i = 0; i < annotList.size(); i++)
				{
					Annotation item = (Annotation)annotList.elementAt(i);
					if (byPage && item.getCreationDate().compareTo(prop.getCreationDate()) <= 0
						|| !byPage && item.getModifiedDate().compareTo(prop.getModifiedDate()) <= 0)
					{
						annotList.add(i, prop);
						inserted = true;
						break;
					}
				}
				if (!inserted)
				{
					annotList.add(prop);
				}
			}
		}
		return annotList;
	}

	/** The annotations of the current list that the table shows */
	public final Vector getAnnotations(boolean preview)
	{
		return this.getSortedAnnotations(preview);
	}

	/** Sorted annotation trees, each root followed by its descendants */
	public final Vector getSortedAnnotations(boolean preview)
	{
		Vector allList;
		if ((allList = PageState.reverse(this.getAnnotations(true, false, preview))) != null && allList.size() > 0)
		{
			for (int pos = allList.size() - 1; pos >= 0; pos--)
			{
				Vector descList = new Vector();
				this.collectLinked((Annotation)allList.get(pos), descList, true);
				if (descList.size() > 1)
				{
					allList.addAll(pos + 1, descList.subList(1, descList.size()));
				}
			}
		}
		return allList;
	}

	private void selectNext(int delta)
	{
		this.goToAnnotation(delta, false, true, true);
	}

	/** Select the next (or previous) annotation in the filtered list */
	public final void goToAnnotation(int delta, boolean backwards, boolean update, boolean refresh)
	{
		boolean recursive = delta != 0;
		boolean preview = delta == 2 || delta == 3;
		boolean selection = delta == 3;
		Vector list;
		if ((list = this.getAnnotations(recursive, selection, true, false)).size() == 0)
		{
			this.selectAnnotation((Annotation)null);
			return;
		}
		if (list.size() != 1 && this.selectedAnnotation != null)
		{
			Annotation root = this.selectedAnnotation;
			if (recursive)
			{
				root = this.resolveAnnotation(this.selectedAnnotation);
			}
			int before = list.indexOf(root);
			this.selectAnnotation((Annotation)list.get((backwards ? before + list.size() - 1 : before + 1) % list.size()),
				update, refresh, preview, selection, true);
			return;
		}
		this.selectAnnotation((Annotation)list.get(backwards ? list.size() - 1 : 0),
			update, refresh, preview, selection, true);
	}

	/** A row chosen in the annotation list: the annotation settings are set to show (001 AnnotationPanel) */
	public final void moveFocus()
	{
		this.updatePrintSettings();
	}

	/** Toggle background color between white and the overprint color */
	public final void toggleOverprint() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (this.backgroundColor.equals(Color.white))
		{
			if (this.overprintColor.equals(Color.white))
			{
				this.chooseOverprintColor();
				return;
			}
			this.backgroundColor = this.overprintColor;
		}
		else
		{
			this.backgroundColor = Color.white;
		}
		this.notifyBackground();
	}

	private void setSeamColor(Color newColor) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (this.seamColor.equals(newColor))
		{
			return;
		}
		this.seamColor = newColor;
		this.settings.setIntSetting(93, this.seamColor.getRGB());
		this.notifySeam();
	}

	/** Set custom seam rectangle */
	public final void setSeamRect(DoubleRect newRect) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (newRect != null
			&& newRect.getWidth() > 0.0
			&& newRect.getHeight() > 0.0)
		{
			if (newRect.equals(this.seamRect))
			{
				return;
			}
			this.seamRect = new DoubleRect(newRect);
		}
		else
		{
			if (this.seamRect == null)
			{
				return;
			}
			this.seamRect = null;
		}
		this.notifySeam();
	}

	public final void toggleSeamless() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.seamless = !this.seamless;
		this.notifySeam();
	}

	public final void restoreSeam() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.toggleSeamOverlap();
	}

	public final void toggleSeamOverlap() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.seamOverlap = !this.seamOverlap;
		this.notifySeam();
	}

	public final void toggleSeamLines() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.seamLines = !this.seamLines;
		this.notifySeam();
	}

	public final void restoreSeamLines() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.toggleSeamLines();
	}

	/** Update all seam settings at once, notifying only once */
	public final void setSeamless(boolean seamless, boolean overlap, boolean vertical, DoubleRect rect, Color color) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		boolean changed = false;
		if (!this.seamColor.equals(color))
		{
			this.seamColor = color;
			changed = true;
		}
		if (this.seamless != seamless || this.seamLines != vertical || this.seamOverlap != overlap)
		{
			this.seamless = seamless;
			this.seamOverlap = overlap;
			this.seamLines = vertical;
			changed = true;
		}
		if (rect != null
			&& rect.getWidth() > 0.0
			&& rect.getHeight() > 0.0)
		{
			if (!rect.equals(this.seamRect))
			{
				changed = true;
				this.seamRect = new DoubleRect(rect);
			}
		}
		else if (this.seamRect != null)
		{
			changed = true;
			this.seamRect = null;
		}
		if (changed)
		{
			this.notifySeam();
		}
	}

	/** Change state of collation detection */
	public final void toggleCollationChange() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (!this.documentChanged
			|| UiUtils.showConfirm(this.viewerWindow, Messages.getMessage("CollCancelPrompt"),
				Messages.getMessage("CollTitle"), 0) == 0)
		{
			this.documentChanged = !this.documentChanged;
		}
		this.notifyCollation();
	}

	public final void setCollaborating(boolean state) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (state == this.documentChanged)
		{
			return;
		}
		this.documentChanged = state;
		this.notifyCollation();
	}

	/** Whether a collaboration view names its page (001 isMultiPage): the view posted holds the page only then */
	public final boolean isCollaborating()
	{
		return this.hasPages();
	}

	public final int getScreenMode()
	{
		int saved = isAppletRunning() && !this.isProductMode() ? 0 : 1;
		return this.settings.getOrPutInt(20, saved);
	}

	public final int getDisplayIndex()
	{
		return this.getScreenMode();
	}

	public final void setDefaultView(int defState)
	{
		if (defState == this.getScreenMode())
		{
			return;
		}
		this.settings.setIntSetting(20, defState);
		this.channelsPanel.setMeasures(null);
	}

	/** Append the common request parameters */
	private void appendRequest(StringBuffer params, int printActionId,
			DoubleRect mask, boolean trim, boolean linked, boolean allLayers, boolean image) throws MessageException, IOException
	{
		params.append(this.buildQueryString(image) + "&opmask=" + printActionId);
		if (trim)
		{
			long visible;
			if ((visible = this.getViewMask()) != this.getAllPagesMask())
			{
				params.append("&color=" + visible);
			}
			if (this.colorModel != 1)
			{
				params.append("&colormodel=" + this.colorModel);
			}
			if (this.colorMatching != 0)
			{
				params.append("&colormatching=" + this.colorMatching);
			}
		}
		if (linked && this.seamless)
		{
			DoubleRect seams = this.seamRect != null
				? this.seamRect
				: this.getSeamBox(this.toolMode);
			params.append("&seamless=1&mx1=" + seams.min.x + "&mx2=" + seams.max.x
				+ "&my1=" + seams.min.y + "&my2=" + seams.max.y);
			if (this.seamOverlap)
			{
				params.append("&seamoverlap=1");
			}
		}
		if (allLayers)
		{
			params.append(this.mapDisplayMode(this.toolMode));
		}
		String color;
		if ((color = PageState.buildColDefString(this.getChannels())) != null)
		{
			params.append("&coldef=" + color);
		}

		String sequence;
		if ((sequence = PageState.buildSeqString(this.getChannels(), false)) != null)
		{
			params.append("&seq=" + sequence);
		}

		if (mask != null)
		{
			params.append("&x1=" + mask.getMinX() + "&x2=" + mask.getMaxX()
				+ "&y1=" + mask.getMinY() + "&y2=" + mask.getMaxY());
		}
	}

	/** Request dot measurement on a background thread */
	public final void openPercentDialog(DoubleRect area, double square, final Component popupParent) throws MessageException, IOException
	{
		final boolean restartTimer;
		if (restartTimer = ComponentUtils.isBlinkMode(this.toolMode))
		{
			this.refreshTimer.stop();
		}
		StringBuffer params = new StringBuffer();
		this.appendRequest(params, 1, area, true, true, true, false);
		params.append("&aa=0");
		if (area != null)
		{
			/* Keep longest dimension below 1 meter and give the shortest
			 * dimension at least 10 pixels. */
			double min = Math.min(area.getWidth(), area.getHeight());
			double max = Math.max(area.getWidth(), area.getHeight());
			double res = min > 0.0 ? Math.max(10.0 / min, 1000.0 / max) : square * 2.0;
			params.append("&res=" + res);
		}

		this.setBusy(true);

		if (this.getImageType() == 2)
		{
			this.channelsPanel.scrollOverlayPoints(area.min, area.max);
		}
		new DotMeasureThread(this, params.toString(), popupParent, restartTimer).start();
	}

	/** Save the current view to a file on a background thread */
	public final void saveTo(String filePath, DoubleRect range, final Component popupParent) throws MessageException, IOException
	{
		final boolean restartTimer;
		if (restartTimer = ComponentUtils.isBlinkMode(this.toolMode))
		{
			this.refreshTimer.stop();
		}
		StringBuffer fileParams = new StringBuffer();
		this.appendRequest(fileParams, 2, range, false, false, false, true);
		fileParams.append("&save=" + ImageSource.urlEncode(filePath));
		this.setBusy(true);

		new SaveFileThread(this, fileParams.toString(), popupParent, restartTimer).start();
	}

	/** Measure a dot position and apply it as offset to the current page */
	public final void updateRegion(DoubleRect measureRange, double sample) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		boolean restartTimer;
		if (restartTimer = ComponentUtils.isBlinkMode(this.toolMode))
		{
			this.refreshTimer.stop();
		}
		StringBuffer params = new StringBuffer();
		this.appendRequest(params, 3, measureRange, true, true, true, true);
		if (measureRange != null && measureRange.isEmpty())
		{
			double sampleRes = sample * 25.0;
			if (this.isSingleLayerView())
			{
				sampleRes = Math.max(sampleRes, this.getPageState().resX);
			}
			params.append("&res=" + sampleRes);
		}

		this.setBusy(true);
		String request = params.toString();
		try
		{
			CollaborationResponse result = this.server.openStream(9, request);

			Point2D.Double markPos = new Point2D.Double(0.0, 0.0);
			// Apply preset offset, if any
			Point2D.Double disp;
			if ((disp = this.currentPage.getDiffPageOffset()) != null)
			{
				markPos.setLocation(disp.x, disp.y);
			}
			// Apply resulting offset
			if (result.autoAlignOffset != null)
			{
				markPos.x += result.autoAlignOffset.x;
				markPos.y += result.autoAlignOffset.y;
			}
			if (this.isSingleLayerView())
			{
				// Avoid pixel rounding noise
				PageState view = this.getPageState();
				double viewX = view.resX;
				double viewY = view.resY;
				if ((this.currentPage.getPageRotation() & 1) != 0)
				{
					double tmp = viewX;
					viewX = viewY;
					viewY = tmp;
				}
				Point2D marksResolution;
				if ((marksResolution = this.getResolvedPoint()) != null)
				{
					double markX = marksResolution.getX();
					double markY = marksResolution.getY();
					if ((this.currentPage.getImageRotation() & 1) != 0)
					{
						double tmp = markX;
						markX = markY;
						markY = tmp;
					}
					if (viewX == markX && viewY == markY && viewX != 0.0 && viewY != 0.0)
					{
						markPos.x = MeasureUnits.roundTo(markPos.x * viewX, 0) / viewX;
						markPos.y = MeasureUnits.roundTo(markPos.y * viewY, 0) / viewY;
					}
				}
			}
			this.currentPage.setDiffOffset(markPos.getX(), markPos.getY());
			this.showPage(this.currentPage, true);
		}
		finally
		{
			this.setBusy(false);
			if (restartTimer)
			{
				this.refreshTimer.restart();
			}
		}
	}

	/** Request estimates of screen characteristics on a background thread */
	public final void openScreenDialog(DoubleRect area, final Component popupParent) throws MessageException, IOException
	{
		final boolean restartTimer;
		if (restartTimer = ComponentUtils.isBlinkMode(this.toolMode))
		{
			this.refreshTimer.stop();
		}
		StringBuffer params = new StringBuffer();
		this.appendRequest(params, 0, area, true, true, true, true);
		params.append("&scrmode=" + this.getScreenMode());

		this.setBusy(true);
		new ScreenEstimationThread(this, params.toString(), popupParent, restartTimer).start();
	}

	/** Request barcode estimates on a background thread */
	public final void openBarcode(DoubleRect area, final Component popupParent) throws MessageException, IOException
	{
		final boolean restartTimer;
		if (restartTimer = ComponentUtils.isBlinkMode(this.toolMode))
		{
			this.refreshTimer.stop();
		}
		StringBuffer params = new StringBuffer();
		this.appendRequest(params, 4, area, true, true, true, true);
		// 300 dpi in pixels per mm
		params.append("&res=" + 11.811023622047244);
		if (this.getBorderMode() != 0)
		{
			params.append("&vor=" + this.getBorderMode());
		}

		this.setBusy(true);
		new BarcodeEstimationThread(this, params.toString(), popupParent, restartTimer).start();
	}

	/** Request barcode GV estimates on a background thread */
	public final void openBarcodeText(DoubleRect area, final Component popupParent) throws MessageException, IOException
	{
		final boolean restartTimer;
		if (restartTimer = ComponentUtils.isBlinkMode(this.toolMode))
		{
			this.refreshTimer.stop();
		}
		StringBuffer params = new StringBuffer();
		this.appendRequest(params, 6, area, true, true, true, true);
		// 300 dpi in pixels per mm
		params.append("&res=" + 11.811023622047244);
		if (this.getBorderMode() != 0)
		{
			params.append("&vor=" + this.getBorderMode());
		}

		this.setBusy(true);
		new BarcodeGVEstimationThread(this, params.toString(), popupParent, restartTimer).start();
	}

	/** Braille language name, from settings or from the user interface language */
	public final String getBrailleLanguage()
	{
		int brailleLang;
		if ((brailleLang = this.settings.getOrPutInt(61, 0)) == 0)
		{
			String localeIsoCode = Messages.getLocale().toString().toLowerCase();
			if (localeIsoCode.startsWith("en"))
			{
				brailleLang = 1;
			}
			else if (localeIsoCode.startsWith("fr"))
			{
				brailleLang = 2;
			}
			else if (localeIsoCode.startsWith("pl"))
			{
				brailleLang = 3;
			}
			else if (localeIsoCode.startsWith("pt") ||
				localeIsoCode.startsWith("br"))
			{
				brailleLang = 4;
			}
			else if (localeIsoCode.startsWith("ru"))
			{
				brailleLang = 5;
			}
			else if (localeIsoCode.startsWith("es"))
			{
				brailleLang = 6;
			}
			else if (localeIsoCode.startsWith("de"))
			{
				brailleLang = 8;
			}
			else if (localeIsoCode.startsWith("it"))
			{
				brailleLang = 9;
			}
			else if (localeIsoCode.startsWith("nl"))
			{
				brailleLang = 15;
			}
			else
			{
				brailleLang = 1;
			}
		}
		switch (brailleLang)
		{
		case 2:
			return "French";
		case 3:
			return "Polish";
		case 4:
			return "Portuguese";
		case 5:
			return "Russian";
		case 6:
			return "Spanish";
		case 7:
			return "Finnish";
		case 8:
			return "German";
		case 9:
			return "Italian";
		case 10:
			return "Latvian";
		case 11:
			return "Romanian";
		case 12:
			return "Slovene";
		case 13:
			return "Swedish";
		case 14:
			return "Hungarian";
		case 15:
			return "Dutch";
		case 16:
			return "Maltese";
		default:
			return "English";
		}
	}

	/** Request braille estimates on a background thread */
	public final void openBraille(DoubleRect area, final Component popupParent) throws MessageException, IOException
	{
		final boolean restartTimer;
		if (restartTimer = ComponentUtils.isBlinkMode(this.toolMode))
		{
			this.refreshTimer.stop();
		}
		StringBuffer params = new StringBuffer();
		this.appendRequest(params, 5, area, true, true, true, true);
		// 300 dpi in pixels per mm
		params.append("&res=" + 11.811023622047244);
		if (this.getBorderMode() != 0)
		{
			params.append("&vor=" + this.getBorderMode());
		}
		params.append("&brlang=" + this.getBrailleLanguage());

		this.setBusy(true);
		new BrailleEstimationThread(this, params.toString(), popupParent, restartTimer).start();
	}

	public final Annotation findAnnotationById(String idString)
	{
		if (this.visibleAnnotations != null)
		{
			Iterator i = this.visibleAnnotations.iterator();
			while (i.hasNext())
			{
				Annotation link = (Annotation)i.next();
				if (link.name != null
					&& link.name.equals(idString))
				{
					return link;
				}
			}
		}
		return null;
	}

	final DoubleRect getPageBounds()
	{
		return this.getPageState().getRect();
	}

	/** Image parameters of the current page */
	public final PageState getPageState()
	{
		return this.currentResult.imageInfo;
	}

	public final PageState getPageSet()
	{
		return this.getPageState();
	}

	public final PageState getPageScale()
	{
		return this.getPageState();
	}

	public final PageState getPageInfo()
	{
		return this.getPageState();
	}

	public final PageState getFullRegion()
	{
		return this.getPageState();
	}

	public final PageState getViewport()
	{
		return this.getBaseView();
	}

	final Point2D.Double getOverprintOffset()
	{
		return this.currentResult.imageSize;
	}

	/** Bitmap settings updated with the current view state */
	public final PageState getBaseView()
	{
		PageState state = this.currentResult.imageInfo;
		state.overprintColor = this.backgroundColor;
		state.enableBackground = this.backgroundVisible;
		state.backgroundColor = this.secondaryColor;
		state.seamlessCheck = this.seamless;
		return state;
	}

	/** The channels of the current page */
	public final Vector getChannels()
	{
		return this.currentResult.imageInfo.channels;
	}

	public final int getPageCount()
	{
		if (this.getChannels() != null)
		{
			return this.getChannels().size();
		}
		return 0;
	}

	public final int getPlateCount()
	{
		return this.getPageCount();
	}

	private ColorChannel getPageAt(int index)
	{
		return (ColorChannel)this.getChannels().get(index);
	}

	public final long getAllPagesMask()
	{
		return (1L << this.getPageCount()) - 1L;
	}

	public final long getColorMask()
	{
		return this.getAllPagesMask();
	}

	private long getVisibleMask(boolean getDual)
	{
		return this.channelsPanel.selectionMask(getDual);
	}

	public final long getViewMask()
	{
		return this.getVisibleMask(true);
	}

	public final Vector findAnnotations(boolean thin, boolean selected)
	{
		return filterChannels(this.getChannels(),
			this.getVisibleMask(thin), this.toolMode, thin, selected);
	}

	private Vector getAnnotationsMasked(boolean thin)
	{
		return filterChannels(this.getChannels(),
			this.getVisibleMask(thin), this.toolMode, thin, false);
	}

	public final Vector getSelection()
	{
		return this.getAnnotationList() == null ? null : filterChannels(this.getAnnotationList(),
			this.getVisibleMask(true), this.toolMode, true, false);
	}

	/** Filter channels for the given mode and mask, sorted by channel index */
	public static Vector filterChannels(Vector source, long selectedMask, int annotationMode,
			boolean thin, boolean selected)
	{
		Vector result = new Vector();
		for (int i = 0; i < source.size(); i++)
		{
			ColorChannel channel = (ColorChannel)source.get(i);
			if ((!thin || !channel.supportsLabel(annotationMode))
				&& (!selected || (channel.mask & selectedMask) != 0L))
			{
				int ofs = 0;
				for (int j = 0; j < result.size() && ((ColorChannel)result.get(j)).index <= channel.index; j++)
				{
					ofs++;
				}
				result.insertElementAt(channel, ofs);
			}
		}
		return result;
	}

	public static Vector getChannels(Vector source, long selectedMask, int annotationMode,
			boolean thin, boolean selected)
	{
		return filterChannels(source, selectedMask, annotationMode, thin, selected);
	}

	public static Vector findChannels(Vector source, long selectedMask, int annotationMode,
			boolean thin, boolean selected)
	{
		return filterChannels(source, selectedMask, annotationMode, thin, selected);
	}

	public final Vector getAnnotationList()
	{
		return this.annotationList;
	}

	public final Vector getAnnotList()
	{
		return this.annotationList;
	}

	/** Group channels with the same target, keeping the order of all */
	private Vector mergeAnnotations(Vector source)
	{
		if (!this.groupAnnotations)
		{
			return source;
		}
		Vector result = new Vector();
		for (int i = 0; i < source.size(); i++)
		{
			ChannelGroup first = (ChannelGroup)source.get(i);
			boolean paired = false;
			for (int j = 0; j < result.size(); j++)
			{
				ChannelGroup other = (ChannelGroup)result.get(j);
				if (!other.sameKeyAs(first))
				{
					continue;
				}
				// Merge only same monochrome/colored channels
				if ((other.kind & 0x0001) != (first.kind & 0x0001))
				{
					continue;
				}
				if (!other.isAlpha())
				{
					ChannelGroup newGroup = new ChannelGroup(other);
					result.insertElementAt(newGroup, j);
					newGroup.addChild(other);
					other = newGroup;
				}
				result.insertElementAt(first, j + other.getChildCount() + 1);
				other.addChild(first);
				paired = true;
				break;
			}
			if (!paired)
			{
				result.add(first);
			}
		}
		// Renumber all objects
		for (int i = 0; i < result.size(); i++)
		{
			ChannelGroup obj = (ChannelGroup)result.get(i);
			obj.setOrder(i);
		}
		return result;
	}

	private static boolean anyNonEmpty(Vector cachedObjects)
	{
		for (int i = 0; i < cachedObjects.size(); i++)
		{
			ColorChannel item = (ColorChannel)cachedObjects.get(i);
			if (item.isLinked())
			{
				return true;
			}
		}
		return false;
	}

	/** The layers of the current page */
	public final Vector getChannelList()
	{
		return this.currentResult.layers;
	}

	public final boolean hasChannels()
	{
		if (this.currentResult != null && this.currentResult.layers != null && this.currentResult.layers.size() > 0)
		{
			return true;
		}
		return false;
	}

	/** Screen sets of the current page */
	public final Vector getScreenSets()
	{
		return this.currentResult.screenSets;
	}

	/** Show the channel dialog */
	public final void editChannels()
	{
		Vector chans;
		if ((chans = this.getChannels()).size() > 0)
		{
			if (this.pageDialogBusy)
			{
				return;
			}
			this.pageDialogBusy = true;
			try
			{
				this.setBusy(true);
				this.swapLookAndFeel();
				ChannelMatchDialog dialog;
				try
				{
					ImageSource page = this.currentPage;
					dialog = new ChannelMatchDialog(chans,
						this.getColorMatchDepth(),
						page.getLabel(0),
						page.getLabel(1),
						this.viewerWindow.mainFrame, false, this.settings.getBoolSetting(29, true), true);
				}
				finally
				{
					this.restoreLookAndFeel();
					this.setBusy(false);
				}

				dialog.setLocationRelativeTo(this.viewerWindow.mainFrame);
				dialog.setVisible(true);
				if (dialog.accepted)
				{
					this.viewerWindow.sideView.channels.applyChannels(dialog.entries,
						this.getChannels(),
						dialog.matchMode,
						this.getColorMatchDepth());
					if (ChannelMatchDialog.autoDefault)
					{
						this.settings.setIntSetting(28, dialog.matchMode);
					}
					this.settings.setBoolSetting(29, dialog.promptUnmatched);
				}
				UiUtils.host.refresh();
			}
			catch (Throwable e)
			{
				UiUtils.showError(this.viewerWindow, Messages.getMessage("ChanEditError"), e);
			}
			this.pageDialogBusy = false;
		}
	}

	public final int getDisplayMode()
	{
		return this.rotation;
	}

	public final boolean isLocalFlag()
	{
		return this.mirrored;
	}

	/** Display orientation plus 4 when flipped */
	private int getBorderMode()
	{
		return this.getDisplayMode() + (this.isLocalFlag() ? 4 : 0);
	}

	public final boolean isRotated()
	{
		return this.viewFromBack;
	}

	public final boolean isShowGrid()
	{
		return this.showMargins;
	}

	public final int getGridSize()
	{
		return this.marginsShowMode;
	}

	public final boolean isShowMarks()
	{
		return this.inverted;
	}

	/** Remove parameters for annotations to be deleted */
	private String buildRemoveParams()
	{
		StringBuffer xml = new StringBuffer();
		Iterator it = this.pageResults0[0].iterator();
		while (it.hasNext())
		{
			Annotation item = (Annotation)it.next();
			if (item.hasChanges(false) && item.isDeleted() && item.isFromFile())
			{
				xml.append("&remove=");
				xml.append(item.name);
			}
		}
		return xml.toString();
	}

	/** Calculate border coordinate aligned with image origin */
	private Point2D.Double getBorderPoint(boolean secondSide, boolean linked)
	{
		Point2D.Double border = new Point2D.Double(0.0, this.currentResult.imageInfo.sizeY);
		if (!this.hasApprovalPage())
		{
			if (secondSide)
			{
				if (this.secondImage != null)
				{
					Point2D.Double offset = new Point2D.Double(this.secondImage.minX, this.secondImage.minY);
					this.secondImage.scaleTransform.transform(offset, border);
				}
			}
			else if (this.normalImage != null)
			{
				Point2D.Double offset = new Point2D.Double(this.normalImage.minX, this.normalImage.minY);
				this.normalImage.scaleTransform.transform(offset, border);
			}
		}
		else
		{
			if (secondSide)
			{
				if (linked)
				{
					if (this.currentPage.diffTrimBox() == null)
					{
						return border;
					}
					border.x = this.currentPage.diffTrimBox().min.x;
					border.y = this.currentPage.diffTrimBox().max.y;
				}
				else
				{
					if (this.currentPage.diffTrim() == null)
					{
						return border;
					}
					border.x = this.currentPage.diffTrim().min.x;
					border.y = this.currentPage.diffTrim().max.y;
				}
			}
			else if (linked)
			{
				if (this.currentPage.mainTrimBox() == null)
				{
					return border;
				}
				border.x = this.currentPage.mainTrimBox().min.x;
				border.y = this.currentPage.mainTrimBox().max.y;
			}
			else
			{
				if (this.currentPage.getTrimBox() == null)
				{
					return border;
				}
				border.x = this.currentPage.getTrimBox().min.x;
				border.y = this.currentPage.getTrimBox().max.y;
			}
		}
		return border;
	}

	/** Annotation entries for the XFDF save request */
	private String buildAnnotationXfdf()
	{
		StringBuffer xml = new StringBuffer();
		Iterator it = this.pageResults0[0].iterator();
		while (it.hasNext())
		{
			Annotation item = (Annotation)it.next();
			if (item.hasChanges(false) && !item.isDeleted())
			{
				xml.append(item.toXfdf(this.getBorderPoint(false, false),
					this.currentPage.combinedScale()));
			}
		}
		return xml.toString();
	}

	/** Whether any annotation has unsaved changes */
	public final boolean hasUnsavedAnnots(boolean currentPageOnly)
	{
		boolean result = false;
		Iterator it = this.pageResults0[0].iterator();
		while (it.hasNext())
		{
			Annotation item = (Annotation)it.next();
			if (item.hasChanges(currentPageOnly) && (!item.isDeleted() || item.isFromFile()))
			{
				result = true;
				break;
			}
		}
		return result;
	}

	/** Retrieve annotations of a page from the server */
	private static ObjectList fetchAnnotations(ResourceLoader server, int queryId,
		ImageSource page, String key, Vector stack, Point2D.Double size, Point2D.Double offset,
		boolean titlePresent, boolean singlePage, boolean outdated, AnnotationSource controller)
		throws MessageException, IOException, InterruptedException
	{
		String params = titlePresent ? page.buildFileQuery(singlePage) : page.buildQueryString(singlePage, 0, null);
		if (singlePage)
		{
			params += "&afs=1";
		}
		Element2 block;
		boolean haveTitle;
		synchronized (server)
		{
			Reader input = server.openReader(11, params);
			MarkupReader buffer = new MarkupReader(input);
			block = Node2.findNextElement(buffer);
			haveTitle = titlePresent || outdated;
		}
		return Annotation.readAnnotations(block,
			queryId, key, stack, haveTitle, size, offset,
			titlePresent ? page.diffModified() : page.mainModified(), controller);
	}

	/** Distribute annotations into the lists of their sets */
	private static void distributeAnnotations(ObjectList[] lists,
		ObjectList partialUserSet)
	{
		Iterator it = partialUserSet.iterator();
		while (it.hasNext())
		{
			Annotation item = (Annotation)it.next();
			if (lists[item.gvType] == null)
			{
				lists[item.gvType] = new ObjectList();
			}
			lists[item.gvType].add(item);
		}
	}

	public final void resetAnnotations()
	{
		for (int i = 0; i < this.pageResults0[0].size(); i++)
		{
			Annotation item = (Annotation)this.pageResults0[0].get(i);
			item.showDialog();
		}
	}

	public final void updateAnnotations()
	{
		this.resetAnnotations();
	}

	/** Duplicate the tree of the selected annotation */
	public final void redo() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (this.selectedAnnotation == null)
		{
			return;
		}
		if (!this.canEdit(this.selectedAnnotation.findRootDialog()))
		{
			return;
		}
		this.resetAnnotations();

		Annotation prop = this.selectedAnnotation.findRoot();

		Annotation newRecord = new Annotation(prop.getBounds(), prop.getPoints(), "",
			prop.kind, this.settings.getUserName(), null, null, false, this, this.settings);
		newRecord.setHtmlText(prop.contents.toHtml(), true);

		this.addAnnotation(newRecord);

		Vector outlines = new Vector();
		this.collectReplies(prop, outlines);

		for (int j = 0; j < outlines.size(); j++)
		{
			Annotation link = (Annotation)outlines.get(j);
			if (link != prop)
			{
				Annotation newLink = new Annotation(link.getBounds(), link.getPoints(), "",
					link.kind, this.settings.getUserName(), null, null, false, this, this.settings);
				newLink.setParent(newRecord);
				this.addAnnotation(newLink);
			}
		}
	}

	public final void stepBackward() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (this.selectedAnnotation == null)
		{
			return;
		}
		if (!this.canEdit(this.selectedAnnotation.findRootDialog()))
		{
			return;
		}
		this.resolveAnnotation(this.selectedAnnotation).findRootDialog().pasteText();
	}

	/** Copy note text of the selected annotation */
	public final void stepForward() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (this.selectedAnnotation == null)
		{
			return;
		}
		Annotation prop = this.resolveAnnotation(this.selectedAnnotation);
		if (prop.contents == null)
		{
			return;
		}
		if (prop.findRootDialog() != null)
		{
			prop.findRootDialog().copyText();
			return;
		}
		String popupText = prop.contents.getText();
		StringSelection clipboardData = new StringSelection(popupText);
		Toolkit.getDefaultToolkit().getSystemClipboard().
			setContents(clipboardData, clipboardData);
	}

	/** Save pending annotations and reload them */
	public final void refreshAnnotations()
	{
		try
		{
			Annotation select;
			String loadedSelection = (select = this.getSelectedAnnotation()) != null
				? select.name : null;
			boolean pending;
			if (!(pending = this.hasUnsavedAnnots(false))
				|| this.canEdit(this.viewerWindow))
			{
				this.commitAnnotations(true, true, loadedSelection);
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			UiUtils.showError(this.viewerWindow, Messages.getMessage("AnnUpdateError"), e);
		}
	}

	private boolean isApprovalAllowed()
	{
		if (this.settings.isInactive() && this.settings.getCount() == 0)
		{
			return false;
		}
		return true;
	}

	/** Save annotations of the current page to the server */
	public final void commitAnnotations(boolean triggerRefresh, boolean releaseRequired,
		String loadedSelection) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (triggerRefresh && this.session != null
			&& this.currentPage instanceof DocumentPage
			&& !((DocumentPage)this.currentPage).isApprovalActive())
		{
			if (this.session != null && !this.session.disabled)
			{
				this.session.fetchApprovalState();
			}
			if (this.isApprovalAllowed())
			{
				((DocumentPage)this.currentPage).setApprovalEnabled(false);
			}
			if (!this.canEdit(this.viewerWindow))
			{
				return;
			}
		}
		String params = this.currentPage.queryString();
		boolean dirty = false;
		StringBuffer xml = new StringBuffer();
		if (triggerRefresh)
		{
			String removed;
			if ((removed = this.buildRemoveParams()).length() > 0)
			{
				params += removed;
				dirty = true;
			}
			this.resetAnnotations();
			for (int i = 0; i < this.pageResults0[0].size(); i++)
			{
				Annotation item = (Annotation)this.pageResults0[0].get(i);
				if (item.hasChanges(true) && !item.hasParent()
					&& (!item.isDeleted() || item.isFromFile()))
				{
					if (this.currentPage.isPaged())
					{
						xml.append(this.currentPage.getLabel() + ": ");
					}
					xml.append(item.buildSummary());
					xml.append("<BR>");
				}
			}
		}
		if (!releaseRequired)
		{
			params += "&reload=0";
		}
		StringBuffer st = null;
		String total;
		if (triggerRefresh && (total = this.buildAnnotationXfdf()) != null
			&& total.length() > 0)
		{
			dirty = true;
			st = new StringBuffer();
			st.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			st.append("<xfdf xmlns=\"http://ns.adobe.com/xfdf/\" xml:space=\"preserve\">");
			st.append("<annots>").append(total).append("</annots>");
			st.append("</xfdf>");
		}
		synchronized (this.server)
		{
			Reader stream = this.server.openLocalizedReader(12, params,
				st != null ? st.toString() : null);
			if (releaseRequired)
			{
				MarkupReader buffer = new MarkupReader(stream);
				Iterator listIt = this.pageResults0[0].iterator();
				while (listIt.hasNext())
				{
					Annotation item = (Annotation)listIt.next();
					item.disposeDialog();
				}
				Element2 block = Node2.findNextElement(buffer);
				stream.close();
				boolean active = this.pageResults0[0] == this.visibleAnnotations;
				this.pageResults0[0] = Annotation.readAnnotations(
					block, 0, this.settings.getUserName(),
					this.settings.overrides, this.settings.isExpired(),
					this.getBorderPoint(false, false),
					this.currentPage.combinedScale(),
					this.currentPage.mainModified(), this);
				if (active)
				{
					this.visibleAnnotations = this.pageResults0[0];
					if (loadedSelection != null)
					{
						this.selectAnnotation(this.findAnnotationById(loadedSelection), false, false, false, false, true);
					}
					else
					{
						this.selectAnnotation((Annotation)null);
					}
					boolean haveFilter;
					if (!(haveFilter = this.settings.getBoolSetting(68, false)))
					{
						this.annotationFilter = null;
					}
				}
			}
			else
			{
				stream.close();
			}
		}

		if (dirty || releaseRequired)
		{
			if (xml.length() > 0)
			{
				this.sendComment(xml.toString());
			}
			this.notifyFilters(true, false, false, dirty, releaseRequired);
		}
	}

	/** Saves the annotations of the current page and reloads them; errors are shown to the user */
	public final void saveAnnotations()
	{
		try
		{
			this.commitAnnotations(true, true, (String)null);
		}
		catch (Throwable e)
		{
			UiUtils.showError(this.viewerWindow, Messages.getMessage("AnnUpdateError"), e);
		}
	}

	public final void save(boolean triggerRefresh, boolean releaseRequired,
		String loadedSelection) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.commitAnnotations(triggerRefresh, releaseRequired, loadedSelection);
	}

	public final void revert(boolean triggerRefresh, boolean releaseRequired,
		String loadedSelection) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.commitAnnotations(triggerRefresh, releaseRequired, loadedSelection);
	}

	/** Prompt text when there are details to save */
	public final String getSavePromptText()
	{
		String prompt = null;
		if (this.hasUnsavedAnnots(false) && this.canEdit(this.viewerWindow))
		{
			prompt = Messages.getMessage("AnnSavePrompt2");
		}
		return prompt;
	}

	/** Offer to save pending annotations; returns whether the user may proceed */
	public final boolean checkAnnotations(Component popupParent, boolean releaseRequired)
	{
		if (this.hasUnsavedAnnots(false) && this.canEdit(popupParent)
			&& UiUtils.showConfirm(popupParent, Messages.getMessage("AnnSavePrompt"),
			Messages.getMessage("AnnSaveTitle"), 0) == 0)
		{
			try
			{
				this.commitAnnotations(true, releaseRequired, (String)null);
			}
			catch (Throwable e)
			{
				UiUtils.showError(popupParent, Messages.getMessage("AnnServerSaveError"), e);
			}
		}
		if (this.settings.isPhaseActive())
		{
			AnnotationList state;
			if (!(state = new AnnotationList(this.pageResults0[0]))
				.hasAnnotation(this.settings.getUserName(), true, false))
			{
				return true;
			}
			return false;
		}
		return true;
	}

	public final boolean askToSave(MainWindow2 popupParent, boolean releaseRequired)
	{
		return this.checkAnnotations(popupParent, releaseRequired);
	}

	public final boolean confirmDiscard(Component popupParent)
	{
		return this.canEdit(popupParent);
	}

	public final boolean hasReviewed(String backendId)
	{
		AnnotationList state;
		return (state = new AnnotationList(this.pageResults0[0]))
			.isReviewed(backendId);
	}

	public final boolean areAnnotationsValid()
	{
		int requiredApprovals;
		if ((requiredApprovals = this.settings.getLevel()) != 0)
		{
			if (this.isCurrentPageMarked() && !this.isCurrentPageLoaded())
			{
				return true;
			}
			AnnotationList state = new AnnotationList(this.pageResults0[0]);
			boolean submitted = false;
			String user;
			if (requiredApprovals == 1)
			{
				user = null;
			}
			else
			{
				if (requiredApprovals != 2)
				{
					return submitted;
				}
				user = this.settings.getUserName();
			}
			submitted = state.hasAnnotation(user, true, false);
			return submitted;
		}
		return true;
	}

	public final String getAppChangedPrompt()
	{
		String prompt = null;
		if (this.session != null && !this.session.disabled
			&& this.session.currentState.isModified() && this.session.currentState.hasApprover())
		{
			prompt = Messages.getMessage("AppChangedPrompt2");
		}
		return prompt;
	}

	public final void saveChanges(Component popupParent, boolean releaseRequired)
	{
		if (this.session != null && !this.session.disabled
			&& this.session.currentState.isModified() && this.session.currentState.hasApprover()
			&& UiUtils.showConfirm(popupParent, Messages.getMessage("AppChangedPrompt"),
				Messages.getMessage("AppTitle"), 0) == 0)
		{
			try
			{
				this.session.saveApprovalState(releaseRequired);
				return;
			}
			catch (Throwable e)
			{
				UiUtils.showError(popupParent, Messages.getMessage("AppServerUpdateError"), e);
				return;
			}
		}
	}

	/** Reloads the files of the pages of the current document */
	public final void loadDocumentInfo(boolean forceNotify) throws MessageException, IOException, InterruptedException
	{
		this.updatePageList(forceNotify);
	}

	private boolean isIdUnused(String id)
	{
		if (this.findAnnotationById(id) == null)
		{
			return true;
		}
		return false;
	}

	public final void openHelp(boolean release)
	{
		this.viewerWindow.openHelp(release);
	}

	public final void refreshFromSession()
	{
		if (this.session != null)
		{
			this.viewerWindow.openUrl(this.session.getReturnUrl());
		}
	}

	public final Color getOverprintColor()
	{
		return this.backgroundColor;
	}

	public final ViewTransform getViewTransform()
	{
		return this.viewRegion;
	}

	public final ViewTransform getMainImage()
	{
		return this.viewRegion;
	}

	public final boolean isBackgroundEnabled()
	{
		return this.isPrintSettingSet();
	}

	public final boolean showsBackground()
	{
		return this.isPrintSettingSet();
	}

	public final Color getBackgroundWindowColor()
	{
		return this.primaryColor;
	}

	public final Color getBackgroundImageColor()
	{
		return this.secondaryColor;
	}

	public final Color getMarginColor()
	{
		return this.marginColor;
	}

	public final Color getDiffMarginColor()
	{
		return this.markColor;
	}

	public final Color getWorkspaceColor()
	{
		return this.rulerColor;
	}

	/** Copies the view state into the fields that other classes read under other names */
	private void syncAliases()
	{
		this.mirror = this.mirrored;
		this.orientation = this.rotation;
		this.margins = this.showMargins;
		this.snapToTrimBox = this.showMargins;
		this.redactionSnap = this.showMargins;
		this.virtualFrameBuffer = this.viewFromBack;
		this.frameBuffer = this.viewFromBack;
		this.negated = this.inverted;
		this.backgroundShown = this.backgroundVisible;
		this.seamlessCheck = this.seamless;
		this.seamlessOverlap = this.seamOverlap;
		this.marginsMode = this.marginsShowMode;
		this.pageIndex = this.colorMatching;
		this.cadSettings = this.revision;
		this.colorFilter = this.revision;
		this.layerFilter = this.revision;
		this.viewMode = this.revision;
		this.useViewBackground = this.backgroundVisible;
		this.page = this.currentPage;
		this.source = this.currentPage;
		this.canvas = this.currentPage;
		this.alignment = this.colorMatching;
	}

	private void notifyOverlay() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.syncAliases();
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewAdjuster l = (ViewAdjuster)e.nextElement();
			l.apply(this.revision);
		}
	}

	private void notifySeam() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.syncAliases();
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewAdjuster l = (ViewAdjuster)e.nextElement();
			l.apply(this.seamless, this.seamOverlap, this.seamLines, this.seamColor, this.seamRect);
		}
	}

	private void notifyCollation() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.syncAliases();
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewAdjuster l = (ViewAdjuster)e.nextElement();
			l.setVisible(this.documentChanged);
		}
	}

	private void notifyDisplay() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.syncAliases();
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewAdjuster l = (ViewAdjuster)e.nextElement();
			l.apply(this.rotation, this.mirrored, this.viewFromBack);
		}
	}

	private void notifyMarginSettings() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.syncAliases();
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewAdjuster l = (ViewAdjuster)e.nextElement();
			l.apply(this.showMargins, this.marginsShowMode, this.marginColor, this.markColor);
		}
	}

	private void notifyShowMarks() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.syncAliases();
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewAdjuster l = (ViewAdjuster)e.nextElement();
			l.setActive(this.inverted);
		}
	}

	private void notifyBackground() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.syncAliases();
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewAdjuster l = (ViewAdjuster)e.nextElement();
			l.apply(this.backgroundColor);
		}
	}

	private void notifyViewRegion() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.syncAliases();
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewAdjuster l = (ViewAdjuster)e.nextElement();
			l.apply(this.viewRegion);
		}
	}

	private void notifyRulers() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.syncAliases();
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewAdjuster l = (ViewAdjuster)e.nextElement();
			l.apply(this.backgroundVisible, this.primaryColor, this.secondaryColor);
		}
	}

	private void notifyDiffColors() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.syncAliases();
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewAdjuster l = (ViewAdjuster)e.nextElement();
			l.apply(this.diffColors);
		}
	}

	private void notifyFilters(boolean current, boolean scroll, boolean filter, boolean update, boolean autoScroll) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.syncAliases();
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewAdjuster l = (ViewAdjuster)e.nextElement();
			l.apply(current, scroll, filter, update, autoScroll);
		}
	}

	private void notifyLayerSettings() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.syncAliases();
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewAdjuster l = (ViewAdjuster)e.nextElement();
			l.apply(this.layerSettings);
		}
	}

	/** Update session and approval state of the other pages of the document */
	public final void refreshView() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (this.session != null)
		{
			try
			{
				this.setBusy(true);
				this.session.fetchFullDocumentInfo();
			}
			finally
			{
				this.setBusy(false);
			}
		}

		if (this.isCurrentPageMarked() && !this.isCurrentPageLoaded())
		{
			PageSequence pages = this.currentPage.getPageSequence();
			Vector pageList = pages.cache;
			for (int i = 0; i < pageList.size(); i++)
			{
				ImageSource other = (ImageSource)pageList.get(i);
				if (this.currentPage != other)
				{
					if (Log.enabled)
					{
						Log.log("Updating page approval state in page " + other
							+ " to " + this.currentPage.getApprovalStatus());
					}
					other.setApprovalCode(this.currentPage.getApprovalCode());
					other.setApprovalStatus(this.currentPage.getApprovalStatus());
					other.setApprovalCycleCode(this.currentPage.getApprovalCycleCode());
					other.setApprovalCycleStatus(this.currentPage.getApprovalCycleStatus());
				}
			}
		}

		this.run();
		if (this.settings.debug)
		{
			// Request list update later
			SwingUtilities.invokeLater(new StartupTask(this));
		}
	}

	public final void fireApprovalChanged() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.refreshView();
	}

	public final void run() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.syncAliases();
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewAdjuster l = (ViewAdjuster)e.nextElement();
			l.apply();
		}
	}

	public final void refresh() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.run();
	}

	private void notifyPageChanged() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.syncAliases();
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewAdjuster l = (ViewAdjuster)e.nextElement();
			l.close();
		}
	}

	private void notifyAnnotationMode() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.syncAliases();
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewAdjuster l = (ViewAdjuster)e.nextElement();
			l.apply(this.toolMode, this.annotMode, this.annotIndex);
			l.apply(this.toolMode, this.annotMode);
			try
			{
				l.setIndex(this.toolMode);
			}
			catch (PropertyVetoException veto)
			{
				throw new MessageException(veto.getMessage());
			}
		}
	}

	private void notifyMode() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.syncAliases();
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewAdjuster l = (ViewAdjuster)e.nextElement();
			l.apply(this.annotMode);
		}
	}

	private void notifyAnnotationSet() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.syncAliases();
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewAdjuster l = (ViewAdjuster)e.nextElement();
			l.setLevel(this.annotIndex);
		}
	}

	private void notifyZoom() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.syncAliases();
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewAdjuster l = (ViewAdjuster)e.nextElement();
			try
			{
				l.setZoom(this.zoom);
			}
			catch (PropertyVetoException veto)
			{
				throw new MessageException(veto.getMessage());
			}
		}
	}

	private void notifyMarkerOptions() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.syncAliases();
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewAdjuster l = (ViewAdjuster)e.nextElement();
			try
			{
				l.setPosition(this.markerOptions);
			}
			catch (PropertyVetoException veto)
			{
				throw new MessageException(veto.getMessage());
			}
		}
	}

	private void notifyVisibleMask() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.syncAliases();
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewAdjuster l = (ViewAdjuster)e.nextElement();
			l.apply(this.visibleMask);
		}
	}

	private void notifyDiffSource() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.syncAliases();
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewAdjuster l = (ViewAdjuster)e.nextElement();
			l.setScale(this.currentResult.imageInfo.singleSepBlack);
		}
	}

	private void notifyImageSize(boolean refresh) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.syncAliases();
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewAdjuster l = (ViewAdjuster)e.nextElement();
			l.setFlag(refresh);
		}
	}

	public final void notifyImageSelectionChanged(boolean selected) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.syncAliases();
		if (Log.enabled)
		{
			Log.log("notifyImageSelectionChanged(" + selected + ")");
		}
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewAdjuster l = (ViewAdjuster)e.nextElement();
			try
			{
				l.apply(selected);
			}
			catch (PropertyVetoException veto)
			{
				throw new MessageException(veto.getMessage());
			}
		}
	}

	private void notifyPageListChanged(ImageSource page) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.syncAliases();
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewAdjuster l = (ViewAdjuster)e.nextElement();
			l.apply(page);
		}
	}

	private void notifyPageType() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.syncAliases();
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewAdjuster l = (ViewAdjuster)e.nextElement();
			l.reset();
		}
	}

	private void notifyColorMatching() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.syncAliases();
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewAdjuster l = (ViewAdjuster)e.nextElement();
			l.setSize(this.colorMatching);
		}
	}

	/** Send a comment to the session, split into parts of at most 500 characters */
	private void sendComment(String message) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (this.session != null && !this.session.disabled)
		{
			if (Log.enabled)
			{
				Log.log(message.replaceAll("<BR>", "\n"));
			}
			if (message.length() > 500)
			{
				if (Log.enabled)
				{
					Log.log("Comment message too long; will be split");
				}
				String[] lines;
				if ((lines = message.split("<BR>")).length > 1)
				{
					message = lines[0] + "<BR>";
					for (int i = 1; i < lines.length; i++)
					{
						if (lines[i].length() != 0)
						{
							if (message.length() + "<BR>".length() + lines[i].length() > 500)
							{
								this.session.updateApprovalState(null, message, false);
								message = "";
							}
							message = message + lines[i] + "<BR>";
						}
					}
				}
			}
			this.session.updateApprovalState(null, message, false);
		}
	}

	public final String getDocumentPath() throws MessageException, IOException
	{
		if (this.currentPage == null)
		{
			return null;
		}
		if (this.session != null)
		{
			return this.session.getDocumentTitle();
		}
		String path = null;
		if (this.currentPage.mainOverridePath() != null)
		{
			path = this.currentPage.mainOverridePath() + (this.currentPage.mainVersion() != null ? this.currentPage.mainVersion() : "");
		}
		else if (this.currentPage.getImageFile() != null)
		{
			path = this.currentPage.getImageFile();
		}
		if (path != null)
		{
			if (this.currentPage.diffOverridePath() != null)
			{
				path = path + this.currentPage.diffOverridePath() + (this.currentPage.diffVersion() != null ? this.currentPage.diffVersion() : "");
			}
			else if (this.currentPage.getDiffFile() != null)
			{
				path = path + this.currentPage.getDiffFile();
			}
		}
		if (this.currentPage.getCadFileName() != null)
		{
			path = path == null ? this.currentPage.getCadFileName() : path + this.currentPage.getCadFileName();
		}
		return ImageSource.urlEncode(path);
	}

	public final boolean isPrintNeeded()
	{
		if (this.currentPage != null && this.currentPage.hasDiffFile())
		{
			return true;
		}
		return false;
	}

	private boolean hasSessionDocuments()
	{
		if (this.currentPage != null && this.currentPage instanceof DocumentPage && ((DocumentPage)this.currentPage).hasMultipleVersions())
		{
			return true;
		}
		return false;
	}

	private boolean hasSessionPages()
	{
		if (this.currentPage != null && this.currentPage instanceof DocumentPage
			&& ((DocumentPage)this.currentPage).hasPageIndex() && ((DocumentPage)this.currentPage).isPaged())
		{
			return true;
		}
		return false;
	}

	public final int getToolMode()
	{
		return this.toolMode;
	}

	public final int getDiffMode()
	{
		return this.toolMode;
	}

	public final int getViewMode()
	{
		return this.toolMode;
	}

	public final boolean setToolMode(int mode) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (mode == this.toolMode)
		{
			return false;
		}
		switch (this.toolMode)
		{
		case 9:
			this.setPrintMode(0);
			break;
		case 10:
		case 11:
			if (!ComponentUtils.isBlinkMode(mode))
			{
				this.refreshTimer.stop();
			}
			break;
		default:
			break;
		}
		int newDiffMode;
		switch (mode)
		{
		case 0:
		case 9:
			newDiffMode = 1;
			break;
		case 1:
			newDiffMode = 2;
			break;
		default:
			newDiffMode = 0;
			break;
		}
		String selectedId = this.getSelectedAnnotation() != null ? this.getSelectedAnnotation().name : null;
		this.toolMode = mode;
		if (!this.setAnnotMode(newDiffMode, false) && selectedId != null)
		{
			this.selectAnnotation(this.findAnnotationById(selectedId), true, false, false, false, true);
		}
		switch (mode)
		{
		case 9:
			this.setPrintMode(1);
			break;
		case 10:
		case 11:
			if (this.refreshTimer == null)
			{
				// Alternates between the two timed diff modes
				this.refreshTimer = new Timer(1000, new TimedDiffModeToggle(this));
				this.refreshTimer.stop();
			}
			this.refreshTimer.restart();
			break;
		default:
			break;
		}
		this.notifyAnnotationMode();
		return true;
	}

	public final void dispose()
	{
		if (this.refreshTimer != null)
		{
			this.refreshTimer.stop();
			ActionListener[] actionListeners;
			if ((actionListeners = this.refreshTimer.getActionListeners()) != null)
			{
				for (int i = 0; i < actionListeners.length; i++)
				{
					this.refreshTimer.removeActionListener(actionListeners[i]);
				}
			}
			this.refreshTimer = null;
		}
	}

	public final void saveAs() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (!this.isPrintNeeded())
		{
			return;
		}
		this.setToolMode(this.toolMode == 0 ? 1 : 0);
	}

	public final int getAnnotMode()
	{
		return this.annotMode;
	}

	/** Switch the annotation source, offering to save pending own annotations */
	public final boolean setAnnotMode(int mode, boolean notify) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (mode == this.annotMode)
		{
			return false;
		}
		String selectedId = this.getSelectedAnnotation() != null ? this.getSelectedAnnotation().name : null;
		switch (this.annotMode)
		{
		case 0:
		case 2:
			this.deactivateAnnotations();
			break;
		case 1:
			{
				boolean saved = false;
				if (this.hasUnsavedAnnots(false) && this.canEdit(this.viewerWindow)
					&& UiUtils.showConfirm(this.viewerWindow, Messages.getMessage("AnnSavePrompt"), Messages.getMessage("AnnSaveTitle"), 0) == 0)
				{
					try
					{
						this.commitAnnotations(true, true, (String)null);
						saved = true;
					}
					catch (Throwable e)
					{
						UiUtils.showError(this.viewerWindow, Messages.getMessage("AnnServerSaveError"), e);
					}
				}
				if (!saved)
				{
					this.deactivateAnnotations();
				}
				break;
			}
		default:
			break;
		}
		switch (mode)
		{
		case 0:
			this.visibleAnnotations = this.allAnnotations;
			this.selectedAnnotation = null;
			this.notifyFilters(true, false, false, false, false);
			break;
		case 1:
			this.visibleAnnotations = this.pageResults0[this.annotIndex];
			if (selectedId != null)
			{
				this.selectAnnotation(this.findAnnotationById(selectedId), true, false, false, false, true);
				break;
			}
			this.selectAnnotation((Annotation)null);
			break;
		case 2:
			this.visibleAnnotations = this.pageResults1[this.annotIndex];
			if (selectedId != null)
			{
				this.selectAnnotation(this.findAnnotationById(selectedId), true, false, false, false, true);
				break;
			}
			this.selectAnnotation((Annotation)null);
			break;
		default:
			break;
		}
		this.annotMode = mode;
		if (notify)
		{
			this.notifyMode();
		}
		return true;
	}

	public final int getAnnotIndex()
	{
		return this.annotIndex;
	}

	/** Switch the annotation set, offering to save pending annotations of the default set */
	public final boolean setAnnotationSource(int set, boolean notify) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (set == this.annotIndex)
		{
			return false;
		}
		String selectedId = this.getSelectedAnnotation() != null ? this.getSelectedAnnotation().name : null;
		switch (this.annotIndex)
		{
		case 0:
			{
				boolean saved = false;
				if (this.hasUnsavedAnnots(false) && this.canEdit(this.viewerWindow)
					&& UiUtils.showConfirm(this.viewerWindow, Messages.getMessage("AnnSavePrompt"), Messages.getMessage("AnnSaveTitle"), 0) == 0)
				{
					try
					{
						this.commitAnnotations(true, true, (String)null);
						saved = true;
					}
					catch (Throwable e)
					{
						UiUtils.showError(this.viewerWindow, Messages.getMessage("AnnServerSaveError"), e);
					}
				}
				if (!saved)
				{
					this.deactivateAnnotations();
				}
				break;
			}
		default:
			this.deactivateAnnotations();
			break;
		}
		switch (set)
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			this.visibleAnnotations = this.annotMode == 1 ? this.pageResults0[set]
				: this.annotMode == 2 ? this.pageResults1[set] : this.allAnnotations;
			if (selectedId != null)
			{
				this.selectAnnotation(this.findAnnotationById(selectedId), true, false, false, false, true);
				break;
			}
			this.selectAnnotation((Annotation)null);
			break;
		default:
			this.visibleAnnotations = this.allAnnotations;
			this.selectAnnotation((Annotation)null);
			break;
		}
		this.annotIndex = set;
		if (notify)
		{
			this.notifyAnnotationSet();
		}
		return true;
	}

	public final int getChannelDiffMode()
	{
		return this.currentResult.imageInfo.singleSepBlack;
	}

	public final boolean setSingleSeparation(int mode) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (mode == this.currentResult.imageInfo.singleSepBlack)
		{
			return false;
		}
		this.currentResult.imageInfo.singleSepBlack = mode;
		this.settings.setIntSetting(5, mode);
		this.notifyDiffSource();
		return true;
	}

	public final void updateChannelPairs() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.updateMatchingPairs();
		this.notifyPageType();
	}

	public final void setZoom(int level) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (level != this.zoom)
		{
			this.zoom = level;
			this.deactivateAnnotations();
			this.notifyZoom();
		}
	}

	public final int getWindowMode()
	{
		return this.zoom;
	}

	public final void setMarkerOptions(int options) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (options != this.markerOptions)
		{
			this.markerOptions = options;
			this.settings.setIntSetting(56, options);
			this.notifyMarkerOptions();
		}
	}

	public final void setMarkerBase(int base) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.setCombinedOptions(base, this.isMarkerFlagSet());
	}

	public final void setMarkerFlag(boolean flagged) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.setCombinedOptions(this.getMarkerBase(), flagged);
	}

	/** Split layout of the side by side view: the marker base */
	public final void setMarginStyle(int base) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.setMarkerBase(base);
	}

	public final int getMarginStyle()
	{
		return this.getMarkerBase();
	}

	public final void setMarginsOn(boolean flagged) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.setMarkerFlag(flagged);
	}

	public final boolean isMarginsOn()
	{
		return this.isMarkerFlagSet();
	}

	public final int getMarkerOptions()
	{
		return this.markerOptions;
	}

	private void setCombinedOptions(int base, boolean flagged) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.setMarkerOptions((base & 3) + 4 * (flagged ? 1 : 0));
	}

	/** Lowest two bits of the marker options */
	public final int getMarkerBase()
	{
		return this.markerOptions & 0x3;
	}

	/** 0x4 flag of the marker options */
	public final boolean isMarkerFlagSet()
	{
		if ((this.markerOptions & 0x4) != 0)
		{
			return true;
		}
		return false;
	}

	public final void setVisibleMask(long newSubset) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (newSubset != this.visibleMask)
		{
			this.visibleMask = newSubset;
			this.notifyVisibleMask();
		}
	}

	public final int getColorMatchDepth()
	{
		return this.colorMatching;
	}

	/** Set color matching depth and update the channel pairs */
	public final void setColorMatching(int matching) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (matching != this.colorMatching)
		{
			this.colorMatching = matching;
			this.updateChannelPairs();
			this.notifyColorMatching();
		}
	}

	/** Recalculate pair masks of the visible channels */
	private void updateMatchingPairs()
	{
		int bit = 0;
		for (int i = 0; i < this.getPageCount(); i++)
		{
			ColorChannel chan;
			if ((chan = this.getPageAt(i)).isActive())
			{
				chan.kind &= 1;
				chan.mask = 1L << bit;
				bit++;
			}
		}
		int index = 0;
		for (int i = 0; i < this.getPageCount(); i++)
		{
			ColorChannel first;
			if ((first = this.getPageAt(i)).isActive())
			{
				int j = i + 1;
				int otherBit = index + 1;
				while (j < this.getPageCount())
				{
					ColorChannel other;
					if (!(other = this.getPageAt(j)).isActive() || other.mask != 1L << otherBit
						|| (first.kind & 1) == (other.kind & 1) || !first.sameLabel(other, this.colorMatching))
					{
						otherBit += other.isActive() ? 1 : 0;
						j++;
						continue;
					}
					first.mask |= 1L << otherBit;
					other.mask |= 1L << index;
					first.kind |= 2;
					other.kind |= 2;
					break;
				}
				index++;
			}
		}
	}

	/** Image type of the current page, as sent by the server */
	public final int getImageType()
	{
		return this.currentResult.imageType;
	}

	/** Pick diff colors; 3 restores the defaults */
	public final void setColorFlag(int id) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (id < 3)
		{
			if (!this.chooseColor(this.diffColors[id < 2 ? id : 0],
				Messages.getMessage("DiffColorPrompt")))
			{
				return;
			}
			if (!this.diffColors[id < 2 ? id : 0].equals(this.colorChooser.getColor()))
			{
				Color[] newColors = new Color[this.diffColors.length];
				for (int i = 0; i < this.diffColors.length; i++)
				{
					newColors[i] = this.diffColors[i];
				}
				if (id != 0)
				{
					newColors[1] = this.colorChooser.getColor();
				}
				if (id != 1)
				{
					newColors[0] = this.colorChooser.getColor();
				}
				this.setHalftoneColors(newColors);
			}
		}
		else
		{
			this.setHalftoneColors(PageState.DEFAULT_HALFTONE_COLORS);
		}
		UiUtils.host.refresh();
	}

	public final boolean isImageReady()
	{
		return this.imageReady;
	}

	public final boolean isImageLoaded()
	{
		return this.imageReady;
	}

	public final boolean hasApprovalPage()
	{
		if (this.currentPage != null && this.currentPage.hasMainFile())
		{
			return true;
		}
		return false;
	}

	public final boolean hasPreview()
	{
		return this.hasApprovalPage();
	}

	public final boolean isReadOnlyPage()
	{
		if (this.currentPage != null && this.currentPage.isBlank())
		{
			return true;
		}
		return false;
	}

	public final boolean isSingleLayerView()
	{
		if (this.hasApprovalPage() && (this.getImageType() == 0
			|| this.getImageType() == 1))
		{
			return true;
		}
		return false;
	}

	public final boolean canPrint()
	{
		if (this.isImageReady()
			&& this.getPreviewXml() != null
			&& this.revision.viewMode != 0)
		{
			return true;
		}
		return false;
	}

	public final Vector getPageNames()
	{
		Vector layers = new Vector(this.getPageCount());
		for (int i = 0; i < this.getPageCount(); i++)
		{
			layers.add(this.getPageAt(i).filePath);
		}
		return layers;
	}

	public final Vector getOpenPaths()
	{
		return this.getPageNames();
	}

	public final Color getSeamColor()
	{
		return this.seamColor;
	}

	public final DoubleRect getSeamRect()
	{
		return this.seamRect;
	}

	/** Page rectangle for the given mode */
	public final DoubleRect getSeamBox(int mode)
	{
		DoubleRect result;
		if ((result = mode == 1
				? this.currentPage.diffTrim()
				: this.currentPage.getTrimBox()) == null)
		{
			result = this.getPageState().getRect();
		}
		return result;
	}

	/** Page rectangle for the current mode (001 getPageBoundsFor(getDiffModeValue())); the given page bounds when the page has no box */
	public final DoubleRect toViewRect(DoubleRect pageBounds)
	{
		DoubleRect box = this.toolMode == 1 ? this.currentPage.diffTrim() : this.currentPage.getTrimBox();
		return box != null ? box : pageBounds;
	}

	public final void chooseSeamColor() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (!this.chooseColor(this.seamColor, Messages.getMessage("SeamColorPrompt")))
		{
			return;
		}
		this.setSeamColor(this.colorChooser.getColor());
		UiUtils.host.refresh();
	}

	public final Color pickColor(Color initial)
	{
		this.chooseColor(initial, Messages.getMessage("AnnSelectColorTitle"));
		UiUtils.host.refresh();
		return this.colorChooser.getColor();
	}

	public final void setShowMargins(boolean newMode) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (this.showMargins != newMode)
		{
			this.showMargins = newMode;
			this.settings.setBoolSetting(12, newMode);
			this.notifyMarginSettings();
		}
	}

	/** Select grid mode: 0 off, 1 on, 2 on with second grid size */
	public final void setMargins(int newMode) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		boolean changed = false;
		boolean gridOn = newMode > 0;
		int newSize = newMode == 2 ? 1 : 0;

		if (this.showMargins != gridOn)
		{
			this.showMargins = gridOn;
			this.settings.setBoolSetting(12, gridOn);
			changed = true;
		}
		if (gridOn && this.marginsShowMode != newSize)
		{
			this.marginsShowMode = newSize;
			this.settings.setIntSetting(47, newSize);
			changed = true;
		}
		if (changed)
		{
			this.notifyMarginSettings();
		}
	}

	private void setMarginColor(Color newColor) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (this.marginColor.equals(newColor))
		{
			return;
		}
		this.marginColor = newColor;
		this.settings.setIntSetting(94, this.marginColor.getRGB());
		this.notifyMarginSettings();
	}

	private void setMarkColor(Color newColor) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (this.markColor.equals(newColor))
		{
			return;
		}
		this.markColor = newColor;
		this.settings.setIntSetting(95, this.markColor.getRGB());
		this.notifyMarginSettings();
	}

	/** Update grid, margin and mark settings in one call */
	public final void setMarginSettings(boolean showGrid, int gridSize,
		Color marginColor, Color markColor) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		boolean changed = false;

		if (this.showMargins != showGrid)
		{
			this.showMargins = showGrid;
			this.settings.setBoolSetting(12, showGrid);
			changed = true;
		}
		if (this.marginsShowMode != gridSize)
		{
			this.marginsShowMode = gridSize;
			this.settings.setIntSetting(47, gridSize);
			changed = true;
		}
		if (!this.marginColor.equals(marginColor))
		{
			this.marginColor = marginColor;
			this.settings.setIntSetting(94, this.marginColor.getRGB());
			changed = true;
		}
		if (!this.markColor.equals(markColor))
		{
			this.markColor = markColor;
			this.settings.setIntSetting(95, this.markColor.getRGB());
			changed = true;
		}
		if (changed)
		{
			this.notifyMarginSettings();
		}
	}

	/** Change margin or mark color; 3 restores the defaults */
	public final void pickMarginColor(int id) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		Color newMargin = this.accentBlue;
		Color newMark = this.accentOrange;

		if (id != 3)
		{
			if (!this.chooseColor(id == 0 ? this.marginColor : this.markColor,
				Messages.getMessage("ToolMarginsColorPrompt")))
			{
				return;
			}
			newMark = id != 0 ? this.colorChooser.getColor() : this.markColor;
			newMargin = id != 1 ? this.colorChooser.getColor() : this.marginColor;
		}
		this.setMarginSettings(this.showMargins, this.marginsShowMode, newMargin, newMark);
		UiUtils.host.refresh();
	}

	/** Open file and update the page entry */
	public final ImageSource openFile(File f, boolean diffOnly, ImageSource sourceEntry,
		boolean liveImport, Boolean protectedMode) throws MessageException
	{
		if (sourceEntry != null)
		{
			String path = f.getPath();

			String mapDir = f.getParent();
			if (this.pathMap.containsKey(mapDir))
			{
				path = this.pathMap.get(mapDir) + File.separator + f.getName();
			}
			else
			{
				File locate;
				// A .view/locate file names an alternative directory for the files
				if (mapDir != null
					&& (locate = new File(mapDir + File.separator + ".view" + File.separator + "locate")).canRead())
				{
					try
					{
						BufferedReader br = new BufferedReader(new FileReader(locate));
						try
						{
							String line;
							if ((line = br.readLine()) != null && line.length() > 0)
							{
								path = line + File.separator + f.getName();
							}
						}
						finally
						{
							br.close();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						System.out.println("Exception: " + e.getMessage());
						throw new MessageException(
							Messages.format("LocateReadError",
							new Object[] {locate.getPath()}) + " : " + e.getMessage());
					}
				}
			}

			if (diffOnly)
			{
				if (Log.enabled)
				{
					Log.log("Open diff file: " + path);
				}
				if (!f.getPath().equals(sourceEntry.diffOverridePath()))
				{
					sourceEntry.setDiffFile(path);
					if (protectedMode != null)
					{
						sourceEntry.setDiffLoadedFlag(protectedMode.booleanValue());
					}
					sourceEntry.setDiffGroupPath(f.getPath());
				}
			}
			else
			{
				if (Log.enabled)
				{
					Log.log("Open file: " + path);
				}
				if (sourceEntry.hasMainFile() && liveImport)
				{
					boolean raster = protectedMode != null
						? protectedMode.booleanValue() : ImageSource.isDefaultMerge();
					sourceEntry = new ImageSource(null, path, null, null, null, null, null, this.settings.rotationIndex, null, null,
						raster, raster, true, false, null, null);
				}
				else
				{
					sourceEntry.setImageFile(path);
					if (protectedMode != null)
					{
						sourceEntry.setMainLoaded(protectedMode.booleanValue());
					}
					sourceEntry.setOrientation(this.settings.rotationIndex);
				}
				sourceEntry.setMainOverridePath(f.getPath());
			}
			if (!liveImport)
			{
				try
				{
					String params = diffOnly ? sourceEntry.fileQuery() : sourceEntry.queryString();
					if (this.settings.loadEnabled && !isTrialLicense())
					{
						params += "&afs=1";
					}
					CollaborationResponse result;
					if ((result = this.server.openStream(15, params)).imageId.getImageFile() == null && !this.settings.showStatus)
					{
						throw new MessageException(
							Messages.getMessage("FileOpenErrorNoViewFile"));
					}
					if (result.imageId != null)
					{
						if (diffOnly)
						{
							Integer prevPage = sourceEntry.diffPageNumber();
							Integer totalEditable = sourceEntry.diffPageCount();

							sourceEntry.setDiffFile(result.imageId.getImageFile());
							sourceEntry.setDiffGroupPath(f.getPath());

							sourceEntry.setDiffVersions(result.imageId.mainVersions());
							sourceEntry.setDiffVersion(result.imageId.mainVersion());
							sourceEntry.setDiffModified(result.imageId.mainModified());
							sourceEntry.setDiffCreated(result.imageId.mainCreated());

							int totalPages = result.imageId.getPageCount() != null
								? result.imageId.getPageCount().intValue() : 1;
							sourceEntry.setDiffAppearance(result.imageId.mainAppearance());

							if (totalEditable != null && totalPages == totalEditable.intValue() && prevPage != null
								&& totalPages >= prevPage.intValue() && prevPage.intValue() >= 1)
							{
								sourceEntry.setDiffHeight(totalPages);
								sourceEntry.setDiffWidth(prevPage.intValue());
							}

							if (totalPages > 1 && sourceEntry.diffPageNumber() == null)
							{
								int pageCount = sourceEntry.getPageCount() == null
									? 1 : sourceEntry.getPageCount().intValue();
								int firstPage = sourceEntry.getPageNo() == null
									? 1 : sourceEntry.getPageNo().intValue();
								PageCompareDialog dialog = new PageCompareDialog(this.viewerWindow.mainFrame, firstPage, pageCount, totalPages);
								dialog.setTitle(Messages.getMessage("PagelistCompareTitle") + " : " + sourceEntry.getName() + " <-> " + sourceEntry.getDiffTitle());
								dialog.setLocationRelativeTo(this.viewerWindow);
								dialog.setVisible(true);
								if (dialog.cancelled)
								{
									sourceEntry.setDiffFile(null);
								}
								else
								{
									int newPrevPage = dialog.selectedPage;
									int alignMode = dialog.selectedRange;
									boolean align = alignMode > 0;
									if (alignMode == 2)
									{
										int off = Math.min(newPrevPage, firstPage) - 1;
										newPrevPage -= off;
										firstPage -= off;
									}
									if (align)
									{
										PageSequence pages = sourceEntry.getPageSequence();
										Vector pageList = pages.cache;
										for (; newPrevPage <= totalPages && firstPage <= pageCount;
											newPrevPage++, firstPage++)
										{
											ImageSource other = (ImageSource)pageList.get(firstPage - 1);
											other.setDiffWidth(newPrevPage);
											other.setDiffHeight(totalPages);
											other.setDiffGifPath(result.imageId.mainGifPath());
											other.setDiffGroupPath(f.getPath());
											other.setEdited(true);
										}
									}
									else
									{
										sourceEntry.setDiffWidth(newPrevPage);
										sourceEntry.setDiffHeight(totalPages);
										sourceEntry.setDiffGifPath(result.imageId.mainGifPath());
									}
									if (dialog.selectedPage != 1 && sourceEntry.getDiffFile() != null)
									{
										String origpath = sourceEntry.getDiffFile();
										String firstDir = "\\1\\";
										String selectedDir = "\\" + dialog.selectedPage + "\\";
										int j;
										if ((j = origpath.lastIndexOf(firstDir)) > 1)
										{
											sourceEntry.setDiffGroup(origpath.substring(0, j)
												+ selectedDir + origpath.substring(j
												+ firstDir.length()));
										}
									}
								}
							}
						}
						else
						{
							sourceEntry.setImageFile(result.imageId.getImageFile());
							sourceEntry.setMainUriPath(result.imageId.mainGifPath());
							sourceEntry.setMainVersions(result.imageId.mainVersions());
							sourceEntry.setMainVersion(result.imageId.mainVersion());
							sourceEntry.setMainHeight(result.imageId.getPageCount() != null
								? result.imageId.getPageCount().intValue() : -1);
							if (result.imageId.getTrimBox() != null)
							{
								sourceEntry.setOffsetAndSize(result.imageId.getTrimBox(), false, false);
							}
							sourceEntry.setMainAppearance(result.imageId.mainAppearance());
							sourceEntry.setMainModified(result.imageId.mainModified());
							sourceEntry.setMainCreated(result.imageId.mainCreated());

							if (result.imageId.hasRealDiff(true))
							{
								sourceEntry.setDiffFile(result.imageId.resolveDiffFile(true));
								sourceEntry.setDiffGroupPath(f.getPath());

								sourceEntry.setDiffVersions(result.imageId.mainVersions());
								sourceEntry.setDiffVersion(result.imageId.diffVersion());
							}

							int totalPages;
							if ((totalPages = sourceEntry.getPageCount() != null
								? sourceEntry.getPageCount().intValue() : 1) > 1 && sourceEntry.getPageNo() == null)
							{
								// Add entries for the other pages of the file
								sourceEntry.setMainWidth(1);
								if (!this.pages.contains(sourceEntry))
								{
									this.pages.insertElementAt(sourceEntry, 0);
								}
								int ref = this.pages.indexOf(sourceEntry);
								for (int i = 2; i <= totalPages; i++)
								{
									boolean raster = protectedMode != null
										? protectedMode.booleanValue() : ImageSource.isDefaultMerge();
									ImageSource page = new ImageSource(null, null, null, null, null, null, null, this.settings.rotationIndex, null, null,
										raster, raster, true, false, null, null);
									page.setMainOverridePath(f.getPath());
									page.setMainUriPath(result.imageId.mainGifPath());
									page.setMainWidth(i);
									page.setMainHeight(totalPages);
									this.pages.insertElementAt(page, ref);
									sourceEntry.bindTo(page);
								}
								this.notifyPageListChanged(sourceEntry);
							}
						}
						sourceEntry.setDiffAppearance(null);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					if (Log.enabled)
					{
						Log.log("Failed: " + e.getMessage());
					}
					throw new MessageException(
						Messages.format("FileOpenError",
						new Object[] {f.getPath()}) + " : " + e.getMessage());
				}
			}
		}
		return sourceEntry;
	}

	public final void applyLocateFile(ImageSource sourceEntry)
	{
		String newLocation;
		if ((newLocation = this.settings.findAlternateFile(sourceEntry.getImageFile())) != null)
		{
			sourceEntry.setDiffFile(newLocation);
			sourceEntry.setEdited(true);
		}
	}

	public final boolean isSessionActive()
	{
		if (this.session != null)
		{
			return true;
		}
		return false;
	}

	public final boolean hasSession()
	{
		return this.isSessionActive();
	}

	public final boolean isConnected()
	{
		return this.isSessionActive();
	}

	public static boolean isAppletRunning()
	{
		return MainApplet.runningAsApplication;
	}

	public final boolean isServerBacked()
	{
		if (this.serverMode && isAppletRunning())
		{
			return true;
		}
		return false;
	}

	public final boolean isLocal()
	{
		return this.isServerBacked();
	}

	public final boolean isProductMode()
	{
		if (this.isServerBacked() && this.settings.autoSave && !this.settings.loadEnabled
			&& !this.settings.cacheEnabled)
		{
			return true;
		}
		return false;
	}

	public final boolean canEdit()
	{
		return this.settings.autoSave;
	}

	public final boolean isLocalMode()
	{
		return this.localMode;
	}

	public final boolean isEmbedded()
	{
		return this.localMode;
	}

	/** Whether the viewer runs as trial edition */
	public static boolean isTrialLicense()
	{
		return trialLicense;
	}

	public final boolean hasFeature()
	{
		if (this.isServerBacked() && this.settings.getFlagSetting(400, false))
		{
			return true;
		}
		return false;
	}

	public static boolean isEmbeddedApplet()
	{
		if (MainApplet.compareRequested && MainApplet.runningAsApplication)
		{
			return true;
		}
		return false;
	}

	/** Whether page navigation should be shown */
	public final boolean hasDocumentSelection()
	{
		if (!this.isPrintNeeded() && !this.hasSessionDocuments() && !this.hasSessionPages() && this.pages.size() <= 1)
		{
			return false;
		}
		return true;
	}

	public final boolean hasPageList()
	{
		return this.hasMarkedPages();
	}

	public final boolean isSmartMode()
	{
		return this.settings.getFlagSetting(402, true);
	}

	public final double getScale()
	{
		return this.resolution;
	}

	public final int getScaleMode()
	{
		return this.resolutionMode;
	}

	public final void setScale(int unit, double newResolution) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (newResolution != this.resolution || unit != this.resolutionMode)
		{
			this.resolution = newResolution;
			this.resolutionMode = unit;
			this.settings.setIntSetting(408, unit);
			this.notifyResolution();
		}
	}

	public final void applyAdjust(int unit, double newResolution) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.setScale(unit, newResolution);
	}

	private void notifyResolution() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.syncAliases();
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewAdjuster l = (ViewAdjuster)e.nextElement();
			l.apply(this.resolutionMode, this.resolution);
		}
	}

	public final MainWindow2 getFrame()
	{
		return this.viewerWindow;
	}

	public final MainWindow2 getParentComponent()
	{
		return this.viewerWindow;
	}

	public final MainWindow2 getParentWindow()
	{
		return this.viewerWindow;
	}

	public final MainWindow2 getViewerWindow()
	{
		return this.viewerWindow;
	}

	public final MainWindow2 getMainWindow()
	{
		return this.viewerWindow;
	}

	public final MainWindow2 getEditor()
	{
		return this.viewerWindow;
	}

	public final MainWindow2 getCanvasHolder()
	{
		return this.viewerWindow;
	}

	public final MainWindow2 getOwnerComponent()
	{
		return this.viewerWindow;
	}

	public final MainWindow2 getDialogParent()
	{
		return this.viewerWindow;
	}

	public final MainWindow2 getImages()
	{
		return this.viewerWindow;
	}

	public final Frame getMainFrame()
	{
		return this.viewerWindow.mainFrame;
	}

	public final Frame getOwnerFrame()
	{
		return this.viewerWindow.mainFrame;
	}

	/** Close the files of the pages on the server */
	public final void closeDocuments()
	{
		if (!this.isServerBacked() && (this.isLocalMode() || isAppletRunning()))
		{
			Enumeration e = this.pages.elements();
			while (e.hasMoreElements())
			{
				Object p = e.nextElement();
				ImageSource page;
				if (p instanceof ImageSource && (page = (ImageSource)p).isRendered())
				{
					try
					{
						String params = page.queryString();
						this.server.openStream(14, params);
					}
					catch (Exception e2)
					{
						System.out.println("Failed to close file spec");
						e2.printStackTrace();
					}
				}
			}
		}
	}

	public final void resetFiles()
	{
		this.closeDocuments();
		this.pages.removeAllElements();
		this.settings.clearEntries();
	}

	/** Change ruler display color; any other id than 0 restores the default */
	public final void setRulerColor(int id) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		Color newColor = Theme.getFallbackFillColor();
		if (id == 0)
		{
			if (!this.chooseColor(this.rulerColor, Messages.getMessage("RulerDisplayColorTitle")))
			{
				return;
			}
			newColor = this.colorChooser.getColor();
		}
		if (!newColor.equals(this.rulerColor))
		{
			this.rulerColor = newColor;
			this.settings.setIntSetting(17, this.rulerColor.getRGB());
		}
		UiUtils.host.refresh();
	}

	public static boolean nearlyEqual(double target, double expected)
	{
		if (Math.abs(target - expected) <= 1e-05)
		{
			return true;
		}
		return false;
	}

	public static boolean sameValue(double target, double expected)
	{
		return nearlyEqual(target, expected);
	}

	/** Whether the cached image does not match the current resolution */
	public final boolean canUseFullResolution(PageState basicResult)
	{
		if (this.getImageType() != 0 && this.getImageType() != 1
			|| basicResult.seamlessCheck
			|| !nearlyEqual(this.currentResult.imageInfo.resX, this.currentResult.imageInfo.resY)
			|| !ToolModes.showsCurrent(basicResult.displayMode)
				&& this.currentResult.diffResolution != null
				&& (!nearlyEqual(this.currentResult.imageInfo.resX, this.currentResult.diffResolution.x)
				|| !nearlyEqual(this.currentResult.imageInfo.resY, this.currentResult.diffResolution.y)))
		{
			return true;
		}
		return false;
	}

	public final Point2D getResolvedPoint()
	{
		return this.currentResult.diffResolution;
	}

	public final boolean openApprovalDialog()
	{
		CommitDialog dialog = new CommitDialog(this, this.viewerWindow.mainFrame, true);
		dialog.setTitle(Messages.getMessage("AppTitle") + " - " + this.currentPage.toString());
		dialog.setLocationRelativeTo(this.viewerWindow.sideView.application);
		dialog.setVisible(true);
		UiUtils.host.refresh();
		return dialog.confirmed;
	}

	public final void toggleGridFlag()
	{
		this.boxesVisible = !this.boxesVisible;
		this.settings.setBoolSetting(41, this.boxesVisible);
	}

	private boolean isBoxes()
	{
		return this.boxesVisible;
	}

	public final void setAnnotationsVisible(boolean show)
	{
		if (show)
		{
			this.viewerWindow.openAnnotation(this.boxesVisible);
			return;
		}
		this.viewerWindow.closeAnnotation();
	}

	public final void setToolsVisible(boolean show)
	{
		this.setAnnotationsVisible(show);
	}

	public final boolean isPageMode()
	{
		return this.viewerWindow.isAnnotationOpen();
	}

	public final void toggleMarginsFlag()
	{
		this.labelsVisible = !this.labelsVisible;
		this.settings.setBoolSetting(23, this.labelsVisible);
	}

	private boolean isLabels()
	{
		return this.labelsVisible;
	}

	public final void setHistoryDocked(boolean show)
	{
		if (show)
		{
			if (this.isShowingNote())
			{
				this.viewerWindow.highlightHistory();
				return;
			}
			this.viewerWindow.openHistory(this.labelsVisible);
			return;
		}
		this.viewerWindow.closeHistory();
	}

	public final void setLocked(boolean show)
	{
		this.setHistoryDocked(show);
	}

	public final boolean isShowingNote()
	{
		return this.viewerWindow.isHistoryOpen();
	}

	public final void toggleRulersFlag()
	{
		this.commentsVisible = !this.commentsVisible;
		this.settings.setBoolSetting(24, this.commentsVisible);
	}

	private boolean isComments()
	{
		return this.commentsVisible;
	}

	public final void setHidden(boolean show)
	{
		if (show)
		{
			this.viewerWindow.openView(this.commentsVisible);
			return;
		}
		this.viewerWindow.closeView();
	}

	public final boolean isShowingRuler()
	{
		return this.viewerWindow.isViewOpen();
	}

	public final void resetPageListPanel()
	{
		this.tagsVisible = !this.tagsVisible;
		this.settings.setBoolSetting(33, this.tagsVisible);
	}

	private boolean isTags()
	{
		return this.tagsVisible;
	}

	public final void showPageList(boolean show)
	{
		if (show)
		{
			this.viewerWindow.openPagelist(this.tagsVisible);
			return;
		}
		this.viewerWindow.closePagelist();
	}

	public final void setPagelistVisible(boolean show)
	{
		this.showPageList(show);
	}

	public final boolean isShowingNavigator()
	{
		return this.viewerWindow.isPagelistOpen();
	}

	public final void refreshDocument() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (this.viewerWindow.headerBar instanceof FileHeaderPanel)
		{
			((FileHeaderPanel)this.viewerWindow.headerBar).chooseDifferenceFiles(true, false, this.toolMode == 1, true);
		}
	}

	/** Switch to the original look and feel; calls nest with {@link #restoreLookAndFeel} */
	public final void swapLookAndFeel()
	{
		if (this.isLocalMode())
		{
			if (this.savedLookAndFeel == null)
			{
				this.savedLookAndFeel = UIManager.getLookAndFeel();
			}
			try
			{
				this.lookAndFeelDepth++;
				if (UIManager.getLookAndFeel() != this.originalLookAndFeel)
				{
					UIManager.setLookAndFeel(this.originalLookAndFeel);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				System.out.println("Exception: " + e.getMessage());
			}
		}
	}

	public final void lockUpdates()
	{
		this.swapLookAndFeel();
	}

	public final void restoreLookAndFeel()
	{
		if (this.isLocalMode())
		{
			try
			{
				this.lookAndFeelDepth--;
				if (this.lookAndFeelDepth == 0)
				{
					UIManager.setLookAndFeel(this.savedLookAndFeel);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				System.out.println("Exception: " + e.getMessage());
			}
		}
	}

	public final void unlockUpdates()
	{
		this.restoreLookAndFeel();
	}

	/** Whether the page has channels of both kinds */
	public final boolean colorMatchingNeeded()
	{
		Vector chans = this.getChannels();
		int monoCount = 0;
		int duoCount = 0;
		if (chans != null)
		{
			for (int i = 0; i < chans.size(); i++)
			{
				ColorChannel chan = new ColorChannel((ColorChannel)chans.get(i));
				switch (chan.kind)
				{
				case 0:
					monoCount++;
					break;
				case 1:
					duoCount++;
					break;
				default:
					break;
				}
			}
		}
		if (Log.enabled)
		{
			System.out.println("colorMatchingNeeded=" + (monoCount > 0 && duoCount > 0)
				+ " (" + monoCount + ", " + duoCount + ")");
		}
		if (monoCount > 0 && duoCount > 0)
		{
			return true;
		}
		return false;
	}

	public final void refreshFilters() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.notifyFilters(true, false, false, false, false);
	}

	/** Check the license, asking for a license server when needed */
	public final boolean checkLicense(Frame parent, boolean localOnly)
	{
		if (MainApplet.isRunningAsApplication() && this.isServerBacked())
		{
			ImageList library = new ImageList();
			String saved = library.c();
			if (!localOnly && saved != null && saved.length() > 0 && library.k(saved))
			{
				return true;
			}
			while (true)
			{
				LicenseServerDialog dialog = new LicenseServerDialog(parent, true, saved);
				dialog.setVisible(true);
				if (!dialog.confirmed || dialog.getLicenseServer().length() <= 0)
				{
					return false;
				}
				saved = dialog.getLicenseServer();
				if (library.k(saved))
				{
					break;
				}
				UiUtils.showMessage(parent, Messages.getMessage("LicenseCheckError"), Messages.getMessage("LicenseCheckTitle"), 0);
			}
			return true;
		}
		return true;
	}

	/** Licence setup: asks for the licence server even if the saved one is valid */
	public final boolean setupLicense(Frame parent, boolean localOnly)
	{
		return this.checkLicense(parent, localOnly);
	}

	private void setViewPoint(Point2D disp)
	{
		this.settings.pushPoint(disp);
		this.viewerWindow.navigator.placeTool(disp, true);
	}

	public final Point2D getScrollPoint()
	{
		return this.viewerWindow.navigator.getLineLength();
	}

	/** Show the position dialog; returns true if a position was chosen */
	private boolean showPageDialog(boolean useCurrent)
	{
		double viewX = 1.0;
		double viewY = 1.0;
		if (this.isSingleLayerView())
		{
			viewX = this.getPageState().resX;
			viewY = this.getPageState().resY;
		}
		Point2D.Double current = null;
		if (useCurrent && this.settings.getDisplayMode() == 25)
		{
			current = this.viewerWindow.navigator.getLineLength();
		}
		CaliperDialog sheet = new CaliperDialog(this.viewerWindow.mainFrame, true, this.settings,
			viewX, viewY, current);
		sheet.setLocationRelativeTo(this.viewerWindow.mainFrame);
		sheet.setVisible(true);
		Point2D disp;
		if ((disp = sheet.getResult()) != null)
		{
			this.setViewPoint(disp);
			return true;
		}
		return false;
	}

	/** Execute a position menu action; values from 100 select a saved position */
	public final void handleMenuAction(int command)
	{
		switch (command)
		{
		case -1:
			return;
		case 0:
			this.settings.setBoolSetting(71, false);
			this.viewerWindow.navigator.placeTool(this.viewerWindow.navigator.getLineLength(), false);
			return;
		case 1:
		case 2:
		case 4:
			if (!this.showPageDialog(command == 2))
			{
				if (this.settings.getLastPoint() == null)
				{
					this.settings.setBoolSetting(71, false);
				}
				return;
			}
			this.settings.setBoolSetting(71, true);
			return;
		case 3:
			this.viewerWindow.navigator.clearSelection();
			return;
		default:
			if (command >= 100)
			{
				command -= 100;
				Object[] values;
				if ((values = this.settings.getSortedPoints()) != null && values.length > command)
				{
					this.settings.setBoolSetting(71, true);
					this.setViewPoint((Point2D)values[command]);
				}
			}
			return;
		}
	}

	private static void resetArray(ObjectList[] targetArray)
	{
		for (int i = 0; i < targetArray.length; i++)
		{
			targetArray[i] = null;
		}
		targetArray[0] = new ObjectList();
	}

	/** Whether the given set of the current annotation source has annotations */
	public final boolean isSourceAvailable(int setId)
	{
		if (this.annotMode == 1)
		{
			if (this.pageResults0[setId] != null && !this.pageResults0[setId].isEmpty())
			{
				return true;
			}
			return false;
		}
		if (this.annotMode == 2)
		{
			if (this.pageResults1[setId] != null && !this.pageResults1[setId].isEmpty())
			{
				return true;
			}
			return false;
		}
		return false;
	}

	public final boolean isValidIndex(int setId)
	{
		return this.isSourceAvailable(setId);
	}

	private static boolean anyNonEmptyLists(ObjectList[] setList)
	{
		for (int i = 0; i < setList.length; i++)
		{
			if (setList[i] != null && !setList[i].isEmpty())
			{
				return true;
			}
		}
		return false;
	}

	public final boolean hasAnyAnnotations()
	{
		if (!anyNonEmptyLists(this.pageResults0) && !anyNonEmptyLists(this.pageResults1))
		{
			return false;
		}
		return true;
	}

	/** First annotation set with annotations, or -1 */
	private int findFirstNonEmpty()
	{
		for (int i = 0; i < this.pageResults0.length; i++)
		{
			if (this.isSourceAvailable(i))
			{
				return i;
			}
		}
		return -1;
	}
	/** Channel matching dialog, offered when the channels of the compared files differ */
	public final void showPageSetup()
	{
		this.editChannels();
	}

	public final boolean isColorMatchingNeeded()
	{
		return this.colorMatchingNeeded();
	}

	public final Color getDiffColor(int number)
	{
		return this.getModeColor(number);
	}

	public final Color getLayerColor(int number)
	{
		return this.getModeColor(number);
	}

	public final void setHighlight(int id) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.setColorFlag(id);
	}

	public final void setDiffHighlight(int id) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.setColorFlag(id);
	}

	public final void doZoom(boolean flipped) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.rotate(flipped);
	}

	public final void toggleHighlight() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.toggleOverprint();
	}

	public final void toggleMarkup() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.toggleMirror();
	}

	public final void saveDocument() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.toggleOverlayMode();
	}

	/** Mask of all channels of the current page */
	public final long getPrimaryViewId()
	{
		return this.getAllPagesMask();
	}

	/** Selects the given annotation; returns whether the selection changed */
	public final boolean hasSelection(Annotation annot)
	{
		return this.selectAnnotation(annot);
	}

	public final Annotation findPage(String idString)
	{
		return this.findAnnotationById(idString);
	}

	public final boolean selectPage(Annotation prop, boolean update, boolean refresh, boolean first, boolean last, boolean scroll)
	{
		return this.selectAnnotation(prop, update, refresh, first, last, scroll);
	}

	public final Annotation getCurrentDocument()
	{
		return this.getSelectedAnnotation();
	}

	public final void updateCollaboration(boolean triggerRefresh, boolean releaseRequired,
		String loadedSelection) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.commitAnnotations(triggerRefresh, releaseRequired, loadedSelection);
	}

	/** Creates an annotation of the given area with the given text */
	public final Annotation search(DoubleRect area, String text) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		return this.createAnnotation(area, text);
	}

	public final boolean printPages(boolean filter)
	{
		return this.goToFirstPage(filter);
	}

	public final boolean printAnnotationPages(boolean filter)
	{
		return this.goToNextPage(filter);
	}

	public final boolean hasImage()
	{
		return this.isCurrentPageMarked();
	}

	public final boolean hasPages()
	{
		return this.isCurrentPageMarked();
	}

	/** Whether the current page has a file to compare with */
	public final boolean isPageFlagged()
	{
		return this.isPrintNeeded();
	}

	public final boolean isPopupMenuEnabled()
	{
		return this.isCurrentPageLoaded();
	}

	public final boolean isAutoRefresh()
	{
		return this.isCurrentPageLoaded();
	}

	public final boolean isReady()
	{
		return this.hasMarkedPages();
	}

	public final boolean hasSpreads()
	{
		return this.hasApprovalPage() || this.isReadOnlyPage();
	}

	public final boolean isDocumentLoaded()
	{
		return this.isCurrentPageMarked();
	}

	/** Whether one of the pages can be shown */
	public final boolean isPageViewable()
	{
		if (this.pages.size() > 1)
		{
			for (int i = 0; i < this.pages.size(); i++)
			{
				Object o = this.pages.get(i);
				if (o instanceof ImageSource && ((ImageSource)o).isPaged())
				{
					return true;
				}
			}
		}
		else if (this.pages.size() == 1 && this.pages.get(0) instanceof ImageSource)
		{
			return true;
		}
		return false;
	}

	public final boolean isPageReady()
	{
		return this.isImageReady();
	}

	/** Product mode: a viewer of the server's files only */
	public final boolean isReadOnly()
	{
		return this.isProductMode();
	}

	public final boolean isReadOnlyView()
	{
		return this.isProductMode();
	}

	public final boolean isOptionsHidden()
	{
		return this.isProductMode();
	}

	public final boolean isSignedApplet()
	{
		return this.isProductMode();
	}

	public final boolean isSandboxed()
	{
		return this.canEdit();
	}

	/** Restricted edition (001 MainApplet.restrictedMode): limited or trial edition of the applet */
	public final boolean isLoading()
	{
		return this.viewerWindow.applet.limitedEdition || this.viewerWindow.applet.trialEdition;
	}

	public final boolean isBlocked()
	{
		return isBusy();
	}

	public static boolean isRestricted()
	{
		return isTrialLicense();
	}

	public final boolean isHoverHelpEnabled()
	{
		return this.hasFeature();
	}

	public final boolean isMarginsLocked()
	{
		return this.isServerBacked();
	}

	public final boolean isViewHidden()
	{
		return !this.isSessionActive();
	}

	public final boolean isWorkflowEnabled()
	{
		return this.isCurrentPageMarked();
	}

	public final boolean isClampToImage()
	{
		return this.isSingleLayerView();
	}

	/** Whether the given region lies in the image of the current page */
	public final boolean isVisible(PageState region)
	{
		return this.getBaseView().contains(region);
	}

	/** The view canvas is the main one of the window */
	public final boolean isActiveView(EditorCanvas view)
	{
		return view == this.viewerWindow.navigator;
	}

	public final void beginUpdate()
	{
		this.swapLookAndFeel();
	}

	public final void endUpdate()
	{
		this.restoreLookAndFeel();
	}

	public final boolean confirmChange(BitmapCanvas view, boolean releaseRequired)
	{
		return this.checkAnnotations(view, releaseRequired);
	}

	public final void notifyChange(BitmapCanvas view, boolean releaseRequired)
	{
		this.saveChanges(view, releaseRequired);
	}

	public final void setDetailsVisible(boolean show)
	{
		this.setHistoryDocked(show);
	}

	public final SvgDocument getActiveLayer()
	{
		return this.getPreviewXml();
	}

	public final PreviewCache getCacheManager()
	{
		return this.renderer;
	}

	/** The channels a posted view's page state refers to */
	public final Vector getContext()
	{
		return this.annotationList;
	}

	public final ImageSource getDocument()
	{
		return this.currentPage;
	}

	public final ImageSource getPage()
	{
		return this.currentPage;
	}

	public final MainWindow2 getView()
	{
		return this.viewerWindow;
	}

	public final MainWindow2 getViewer()
	{
		return this.viewerWindow;
	}

	/** Number of panes shown beside the main one */
	public final int getExtraPaneCount()
	{
		return Math.max(0, this.viewerWindow.internalFrames.size() - 1);
	}

	public final int getFileType()
	{
		return this.annotMode;
	}

	public final String getImageId() throws MessageException, IOException
	{
		return this.getDocumentPath();
	}

	public final Color getForegroundColor()
	{
		return this.marginColor;
	}

	public final Color getPageColor()
	{
		return this.marginColor;
	}

	public final Color getTextColor()
	{
		return this.marginColor;
	}

	public final Color getMarginColorDark()
	{
		return this.markColor;
	}

	public final int getMargin()
	{
		return this.getMarkerOptions();
	}

	public final int getSplitCoefficient()
	{
		return this.getWindowMode();
	}

	public final Color hasImages()
	{
		return this.getBackgroundWindowColor();
	}

	public final Color showMargins()
	{
		return this.getBackgroundImageColor();
	}

	/** Display mode parameter of the server for the given view mode */
	public final String mapDisplayMode(int mode)
	{
		if (mode == 10)
		{
			return "&dmode=0";
		}
		else if (mode == 11)
		{
			return "&dmode=1";
		}
		else if (mode == 9)
		{
			return "&dmode=7";
		}
		else if (mode == 8)
		{
			return "&dmode=7&dor=6";
		}
		else if (mode != 0 && !ComponentUtils.isSplitMode(mode))
		{
			return "&dmode=" + mode;
		}
		return "";
	}

	/** Stores the layer table state, optionally notifying the listeners */
	public final void saveState(PageMargins state, boolean notify) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.layerSettings = state;
		this.savedState = state;
		if (notify)
		{
			this.notifyLayerSettings();
		}
	}
	public final void insertAdHocPage(ImageSource page)
	{
		this.setCurrentPage(page);
	}

	public final ImageSource openSpec(File f, boolean diffOnly, ImageSource sourceEntry,
		boolean liveImport, Boolean protectedMode) throws MessageException
	{
		return this.openFile(f, diffOnly, sourceEntry, liveImport, protectedMode);
	}

	public final boolean confirmSave(Component popupParent, boolean releaseRequired)
	{
		return this.checkAnnotations(popupParent, releaseRequired);
	}

	public final void applyConfirm(Component popupParent, boolean releaseRequired)
	{
		this.saveChanges(popupParent, releaseRequired);
	}

	public final void connectCollaboration() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.toggleCollationChange();
	}

	public final void openCollaboration() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.toggleCollationChange();
	}

	public final boolean hasDiffSupport()
	{
		return this.hasMarkedPages();
	}

	public final boolean isDiffAllowed()
	{
		return this.isCurrentPageMarked();
	}

	public final boolean isAnnotationCapable()
	{
		return this.hasAnyAnnotations();
	}

	public final boolean isPilotMode()
	{
		return this.isLocalMode();
	}

	/** Document list shown */
	public final boolean isCompareOn()
	{
		return this.isShowingRuler();
	}

	public final void setCompareMode(boolean show)
	{
		this.setHidden(show);
	}

	public final void nextStep()
	{
		this.setHidden(true);
	}

	public final boolean isZoomFitted()
	{
		return this.isShowingNote();
	}

	public final void setHistoryVisible(boolean show)
	{
		this.setHistoryDocked(show);
	}

	public final boolean isCommentsVisible()
	{
		return this.isShowingNavigator();
	}

	public final boolean isToolsVisible()
	{
		return this.hasDocumentSelection();
	}

	public final boolean isHistoryEnabled()
	{
		return this.hasPageList();
	}

	/** Whether the reader spread can be switched on */
	public final boolean isOnline()
	{
		return this.isSessionActive() || this.isLocalMode() || (isAppletRunning() && !this.isServerBacked());
	}

	public final void setDiffMode(int matching) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.setColorMatching(matching);
	}

	public final int getZoomLevel()
	{
		return this.zoom;
	}

	public final int getPageMode()
	{
		return this.getImageType();
	}

	public final void showSettings()
	{
		this.editChannels();
	}

	public final void refreshVisuals() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.updateChannelPairs();
	}

	public final Vector getPageObjects()
	{
		return this.getChannels();
	}

	/** Restore a view state: orientation */
	public final void setScroll(int displayMode, boolean flipped, boolean rotated) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.setDisplayState(displayMode, flipped, rotated);
	}

	public final void setViewSettings(ViewTransform newRegion) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.setViewTransform(newRegion);
	}

	public final void setColorLevels(int unit, double newResolution) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.setScale(unit, newResolution);
	}

	public final void setViewAnchor(ViewState newSettings) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.applyViewState(newSettings);
	}

	public final void setCropRect(boolean showGrid, int gridSize,
		Color marginColor, Color markColor) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.setMarginSettings(showGrid, gridSize, marginColor, markColor);
	}

	public final boolean setFlagA(int mode, boolean notify) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		return this.setAnnotMode(mode, notify);
	}

	public final boolean setFlagB(int set, boolean notify) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		return this.setAnnotationSource(set, notify);
	}

	public final void setCurrentPage(int level) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.setZoom(level);
	}

	public final void setPageSubIndex(int options) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.setMarkerOptions(options);
	}

	public final void setReadOnly(long newSubset) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		this.setVisibleMask(newSubset);
	}
}
