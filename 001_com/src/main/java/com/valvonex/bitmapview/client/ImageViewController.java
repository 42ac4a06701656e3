package com.valvonex.bitmapview.client;

import com.dorviza.annotation.AnnotationState;
import com.valvonex.bitmapview.client.xml.SvgDocument;
import com.valvonex.libndy.Block;
import com.valvonex.libndy.Bounds;
import com.valvonex.libndy.DebugLog;
import com.valvonex.libndy.Dialogs;
import com.valvonex.libndy.FormattedException;
import com.valvonex.libndy.JavaVersion;
import com.valvonex.libndy.MarkupReader;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.Node2;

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
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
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

public final class ImageViewController implements Task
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
	private int waitCursorDepth = 0;

	/** Parent frame */
	PanelMain panel;

	private boolean serverMode;

	private boolean localMode;

	/** Program specific settings */
	public Settings settings;

	/** Cache of page images */
	public PageCache pageCache;

	/** Last result received from the server */
	private ServerResult currentResult;

	/** Server command object */
	ClientConfig server;

	/** The list of pages */
	Vector pages;

	/** The page to display */
	Page currentPage = null;
	PageSet currentPageList = null;

	/** Color model id */
	int colorModel;

	/** Color matching depth */
	int colorMatching;

	/** Session handler */
	public StartOptions documentSession;

	private Color overprintColor;

	/**
	 * View orientation:
	 * 0:normal
	 * 1:90 degr
	 * 2:180 degr
	 * 3:270 degr
	 */
	int displayMode = 0;
	boolean flipped = false;
	boolean rotated = false;

	/** Grid flag */
	boolean showGrid = false;

	/** Grid size */
	int gridSize = 0;

	boolean showMarks = false;

	/** Background color of bitmap view */
	private Color backgroundColor = Color.white;
	private ViewRegion viewRegion = new ViewRegion();

	boolean colorMatched = false;

	/** Ruler colors */
	private Color primaryColor;
	private Color secondaryColor;

	private Color seamColor;

	private Bounds seamRect = null;

	private Color marginColor;
	private Color markColor;

	private Color rulerColor;

	/** Seamless display flags */
	boolean seamless = false;
	boolean seamOverlap = false;
	boolean seamVertical = true;

	/** Flag for collation change detection */
	boolean documentChanged = false;

	/** Annotation lists per annotation set */
	private ItemList[] pageResults0 =
	{
		null, null, null, null, null,
		null, null, null, null
	};
	private ItemList[] pageResults1 =
	{
		null, null, null, null, null,
		null, null, null, null
	};

	private ItemList allAnnotations = new ItemList();
	/** List of annotations currently shown */
	private ItemList visibleAnnotations;

	/** Current filter */
	private XmlRecord annotationFilter = null;
	private NamedFilter customFilter = null;

	private Vector annotationList = null;

	/** Flag for grouping of channels */
	private boolean groupAnnotations = false;

	/** Selected annotation */
	private Annotation selectedAnnotation = null;

	private int diffMode = 1;
	private int annotationSet = 0;
	private int annotationMode = 0;

	private double resolution = 0.0;
	private int resolutionMode = 0;

	private int zoomLevel = 0;
	private int markerOptions = 4;

	/** Mask with versions in view region */
	private long visibleMask = 0L;

	/** Colors, one for each channel pair */
	private Color[] diffColors = new Color[2];

	ChannelPanel resultListener = null;

	/** Color dialog */
	JColorChooser colorChooser = new JColorChooser(Color.white);

	/** Cancel button flag from color chooser */
	boolean colorDialogCancelled = false;

	public ViewSettings2 overlayOptions = new ViewSettings2();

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
	private Timer modeTimer = null;

	/** Thread used to load image parameters */
	GPClosure paramThread;

	/** Lock used to avoid a nested channel dialog */
	boolean pageDialogBusy = false;

	public final void setPrintMode(int status) throws Exception
	{
		boolean changed = (this.printMode != 0) != (status != 0);
		this.printMode = status;
		if (changed)
		{
			if (this.printMode != 0)
			{
				this.setAnnotationMode(9);
			}
			else if (this.annotationMode == 9)
			{
				this.setAnnotationMode(0);
			}
			this.selectPage(this.currentPage, false);
		}
	}

	public final int getPrintMode()
	{
		return this.printMode;
	}

	public final boolean isCurrentPageLoaded()
	{
		if (this.currentPage != null && this.currentPage.c())
		{
			return true;
		}
		return false;
	}

	public final boolean isCurrentPageMarked()
	{
		if (this.currentPage != null && this.currentPage.aK())
		{
			return true;
		}
		return false;
	}

	public final boolean hasMarkedPages()
	{
		if (this.isDebugMode())
		{
			return false;
		}
		if (this.pages.size() > 1)
		{
			for (int i = 0; i < this.pages.size(); i++)
			{
				Object o = this.pages.get(i);
				if (o instanceof Page && ((Page)o).aK())
				{
					return true;
				}
			}
		}
		return false;
	}

	public final boolean hasSelectedPages()
	{
		if (this.pages.size() > 1)
		{
			for (int i = 0; i < this.pages.size(); i++)
			{
				Object o = this.pages.get(i);
				if (o instanceof Page && ((Page)o).s())
				{
					return true;
				}
			}
		}
		else if (this.pages.size() == 1 && this.pages.get(0) instanceof Page)
		{
			Page p = (Page)this.pages.get(0);
			if (p.s() && p.aB() != null)
			{
				p.aB().size();
			}
			return true;
		}
		return false;
	}

	/** Stops the image parameter thread, if running */
	final void stopParamThread()
	{
		GPClosure t = this.paramThread;
		if (t != null)
		{
			t.a = true;
			if (t.isAlive())
			{
				try
				{
					t.checkAccess();
					t.interrupt();
				}
				catch (SecurityException e)
				{
					if (DebugLog.a)
					{
						System.out.println("ImageParameterThread interrupt blocked by security manager: " + e.getMessage());
					}
				}
			}
			this.paramThread = null;
		}
	}

	/** Constructor */
	public ImageViewController(boolean server, boolean local, Settings settings, PanelMain panel, ClientConfig productPlugin,
			Vector pages, StartOptions documentSession, int colorModel) throws Exception
	{
		this.serverMode = server;
		this.localMode = local;
		this.settings = settings;
		this.panel = panel;
		this.server = productPlugin;
		this.pages = pages != null ? pages : new Vector(0);

		for (int i = 1; i < this.pages.size(); i++)
		{
			Page p = (Page)this.pages.get(i);
			if (p.aK())
			{
				for (int j = i - 1; j >= 0; j--)
				{
					Page o = (Page)this.pages.get(j);
					if (o.b(p))
					{
						break;
					}
				}
			}
		}

		this.documentSession = documentSession;
		this.colorModel = colorModel;
		if (isEmbeddedApplet())
		{
			secondPassPending = true;
		}

		this.colorMatching = settings.b(28, settings.a(403, 1));
		this.pageCache = new PageCache(panel, this, server ? 0 : 25, server ? 1024 * 1024 * 20 : 1024 * 1024 * 8);
		this.pageCache.a(colorModel);

		this.overprintColor = new Color(settings.b(90, Color.white.getRGB()));
		for (int i = 0; i < this.diffColors.length; i++)
		{
			this.diffColors[i] = new Color(settings.b(91 + i, BitmapSettings.t[i].getRGB()));
		}
		this.seamColor = new Color(settings.b(93, Color.green.getRGB()));
		this.marginColor = new Color(settings.b(94, this.accentBlue.getRGB()));
		this.markColor = new Color(settings.b(95, this.accentOrange.getRGB()));

		/* Initialize custom ruler colors */
		this.colorMatched = false;
		this.primaryColor = new Color(settings.b(9, ColorIcons.a().getRGB()));
		this.secondaryColor = new Color(settings.b(8, ColorIcons.b().getRGB()));
		this.rulerColor = new Color(settings.b(17, PPMetalTheme.g().getRGB()));

		/* Initialize custom grid values */
		this.showGrid = settings.b(12, this.showGrid);
		this.gridSize = settings.b(47, this.gridSize);
		this.boxesVisible = settings.b(41, true);
		this.labelsVisible = settings.b(23, true);
		this.commentsVisible = settings.b(24, true);
		this.tagsVisible = settings.b(33, true);

		this.markerOptions = settings.b(56, this.markerOptions);
		this.viewRegion.a(new MarkupReader(new StringReader(settings.b(59, ""))));

		if (this.pages.size() > 0)
		{
			for (Enumeration e = this.pages.elements(); e.hasMoreElements(); )
			{
				((Page)e.nextElement()).a(this.colorMatched, this.primaryColor, this.secondaryColor);
			}
		}

		/* Initialize default annotation state */
		resetArray(this.pageResults0);
		resetArray(this.pageResults1);
		this.visibleAnnotations = this.pageResults0[this.annotationSet];
		this.annotationFilter = null;
		boolean haveFilter;
		String filterXml;
		if ((haveFilter = settings.b(68, false))
			&& (filterXml = settings.b(69, "")) != null && filterXml.trim().length() > 0)
		{
			try
			{
				this.annotationFilter = XmlRecord.a(filterXml);
			}
			catch (IOException e)
			{
				Dialogs.a(panel, "Failed to re-load saved current annotation filter", e);
			}
		}
		String customXml;
		if ((customXml = settings.b(70, "")) != null && customXml.trim().length() > 0)
		{
			try
			{
				this.customFilter = (NamedFilter)XmlRecord.a(customXml);
			}
			catch (IOException e)
			{
				Dialogs.a(panel, "Failed to re-load saved custom annotation filter", e);
			}
		}

		// Load page
		if (server)
		{
			this.loadPage(new Page(settings.j), true, false, false);
			return;
		}
		if (this.pages.size() > 0 && (Page.A >= this.pages.size() || Page.A < 0))
		{
			System.out.println("Page list index out of bounds: " + Page.A + "; list length=" + this.pages.size() + "; will go to page 0 instead");
			Page.A = 0;
		}
		Page pageOne = this.pages.size() > 0 ? (Page)this.pages.get(Page.A) : null;
		if (!server && isAppletMode())
		{
			try
			{
				this.reloadPageFile(pageOne);
			}
			catch (FormattedException e)
			{
				Dialogs.a(panel, "", e);
			}
		}
		try
		{
			this.loadPage(pageOne, true, false, false);
		}
		catch (Throwable e)
		{
			Dialogs.a(panel, Messages.a("ServerImageParmsError",
				new Object[] {pageOne.an()}), e);
			pageOne.bK();
			this.loadPage(pageOne, true, false, false);
		}
	}

	/** Document for the current mode and visible layers */
	public final SvgDocument getPreviewXml()
	{
		return this.getXmlOrDefault(CodeChecks.i(this.annotationMode) ? 1 : 0, this.getVisibleMask(true));
	}

	public final SvgDocument getPreviewXmlAlt()
	{
		return this.getXmlOrDefault(CodeChecks.i(this.annotationMode) ? 1 : 0, this.getVisibleMask(true));
	}

	public final SvgDocument getXmlForMode(int item, long layers)
	{
		if (this.isImageReady())
		{
			if (!this.isServerMode() || !this.isImageModeOn())
			{
				return this.secondImage;
			}
			Vector pageList = filterPageObjects(this.getAnnotationList(), layers, CodeChecks.h(item) ? 1 : item, true, true);
			if (pageList.size() == 1)
			{
				return ((ColorChannel)pageList.get(0)).q;
			}
		}
		return null;
	}

	/** Same as {@link #getXmlForMode getXmlForMode} but returning the first document by default */
	public final SvgDocument getXmlOrDefault(int item, long layers)
	{
		if (this.isImageReady())
		{
			if (!this.isServerMode() || !this.isImageModeOn())
			{
				if (!this.isImageModeOn() && this.isPrintNeeded())
				{
					if (CodeChecks.j(item))
					{
						return this.normalImage;
					}
					if (CodeChecks.i(item))
					{
						return this.secondImage;
					}
					return this.normalImage;
				}
				return this.normalImage;
			}
			Vector pageList = filterPageObjects(this.getAnnotationList(), layers, CodeChecks.h(item) ? 0 : item, true, true);
			if (pageList.size() == 1)
			{
				ColorChannel page = (ColorChannel)pageList.get(0);
				return page.q;
			}
		}
		return null;
	}

	/** Returns the pixel transform for the given mode */
	public final AffineTransform getTransformFor(int item, long layers)
	{
		if (this.isImageReady() && (!this.isServerMode() || !this.isImageModeOn()))
		{
			return this.getXmlOrDefault(item, layers).k;
		}
		if (this.viewTransform != null)
		{
			return this.viewTransform;
		}
		return null;
	}

	/** Set a page without file details; no loading is performed */
	public final void setCurrentPage(Page page)
	{
		if (this.currentPage.an().length() == 0)
		{
			this.pages.remove(this.currentPage);
		}
		if (page != this.currentPage)
		{
			this.pages.insertElementAt(page, 0);
			this.currentPage = page;
		}
	}

	public final void saveCurrentPage() throws Exception
	{
		Page current = this.currentPage;
		if (current != null && this.isSessionMode())
		{
			IconFactory preReloadPage = this.documentSession.m_2;
			try
			{
				this.notifyWaitCursor(true);
				this.documentSession.a((IconFactory)current);
				this.documentSession.B();
			}
			finally
			{
				this.documentSession.a(preReloadPage);
				this.notifyWaitCursor(false);
			}
		}
	}

	private void reloadPageFile(Page p) throws Exception
	{
		this.openPageFile(p, null);
	}

	/** Add or replace page files */
	public final void openPageFile(Page page, Boolean forceQuery) throws Exception
	{
		if (page != null)
		{
			if (this.isSessionMode())
			{
				IconFactory preReloadPage = this.documentSession.m_2;
				try
				{
					this.documentSession.a((IconFactory)page);
					this.documentSession.c();
				}
				finally
				{
					this.documentSession.a(preReloadPage);
				}
			}
			else
			{
				String path = page.aC();
				if (path != null)
				{
					String other = page.aD();
					this.openFile(new File(path), false, page, false, forceQuery);
					if (other != null && page.q())
					{
						boolean before = page.q();
						page.k(null);
						this.openFile(new File(other), true, page, false, forceQuery);
						page.v(before);
					}
				}
			}
		}
	}

	private void notifyNewImage() throws Exception
	{
		if (DebugLog.a)
		{
			DebugLog.b("Notify new image");
		}
		this.notifyImageSelectionChanged(false);

		if (this.isServerMode() && this.getPageCount() > 0)
		{
			int parts;
			firstPassPending = (parts = this.server.a(this.getCurrentPageObjects(), this.getFrame().m(), this.getFrame().m(),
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
	public final void selectPage(Page page, boolean force) throws Exception
	{
		this.pageCache.a();
		if (DebugLog.a)
		{
			DebugLog.b("Cache reset");
		}

		if (page != this.currentPage)
		{
			if (this.currentPage.an().length() == 0)
			{
				this.pages.remove(this.currentPage);
			}
			else
			{
				this.refreshPageList();
			}
		}

		if (this.documentChanged && (!this.currentPage.aK() || !page.aK() || this.currentPage.aM() != page.aM()))
		{
			Dialogs.b(this.panel, Messages.b("CollDocChange"), Messages.b("CollTitle"), 2);
			this.documentChanged = false;
			this.notifyCollation();
		}

		Page colorPage;
		if (page.f(this.printMode) && (colorPage = page.a(this.printMode, this.pages)) != null && colorPage.aY() == null)
		{
			this.reloadPageFile(colorPage);
		}

		this.loadPage(page, false, true, force);
	}

	final void applyPageState(CacheKey key, BitmapSettings pageSettings)
	{
		this.pageCache.a(key, pageSettings);
	}

	/** Apply a server result to the current page and notify listeners */
	private void applyResult(ServerResult result, Vector channels, boolean newPage, boolean forceRefresh) throws Exception
	{
		try
		{
			this.currentResult = result;

			// Get marks and settings back into current page
			if (this.currentResult.s != null)
			{
				this.currentPage.a(this.currentResult.s, false, true);
			}
			if (this.currentResult.u != null)
			{
				this.currentPage.a(this.currentResult.u);
			}
			if (this.currentResult.t != null)
			{
				this.currentPage.b(this.currentResult.t, false, true);
			}
			if (this.currentResult.v != null)
			{
				this.currentPage.b(this.currentResult.v);
			}
			this.currentPage.a(this.currentResult.l);
			if (this.currentResult.o != null)
			{
				this.currentPage.a(this.currentResult.o);
			}
			if (this.currentResult.p != null)
			{
				this.currentPage.b(this.currentResult.p);
			}
			if (this.currentResult.q != null)
			{
				this.currentPage.c(this.currentResult.q);
			}
			if (this.currentResult.r != null)
			{
				this.currentPage.d(this.currentResult.r);
			}
			try
			{
				this.normalImage = null;
				this.secondImage = null;
				this.imageReady = false;
				if (JavaVersion.c)
				{
					if (this.serverMode)
					{
						this.currentResult.h = this.currentPage.m();
					}
					if (this.currentResult.h != null)
					{
						if (this.currentResult.i == null)
						{
							this.normalImage = ServerResult.a(this.server, this.currentResult.h, this.currentResult.j, this.currentResult.l, this.currentPage.aU(), this.currentPage.bC(), this.currentPage.bD(), this.currentPage.bs(), this.currentPage.bt(), this.isImageModeOn(), true);
							this.imageReady = this.normalImage != null;
						}
						else
						{
							this.normalImage = ServerResult.a(this.server, this.currentResult.h, this.currentResult.j, this.currentResult.l, null, 0, false, 0, false, this.isImageModeOn(), false);
							this.imageReady = this.normalImage != null;
							Point2D.Double disp = this.currentPage.aU() != null ?
									(Point2D.Double)this.currentPage.aU().clone() :
								new Point2D.Double(0.0, 0.0);
							disp.x += this.normalImage.f;
							disp.y += this.normalImage.i;
							this.secondImage = ServerResult.a(this.server, this.currentResult.i, this.currentResult.j, this.currentResult.l, disp, this.currentPage.bC(), this.currentPage.bD(), this.currentPage.bs(), this.currentPage.bt(), this.isImageModeOn(), true);
							this.imageReady |= this.secondImage != null;
						}
					}
					else if (this.currentResult.a())
					{
						for (int i = 0; i < this.currentResult.l.o.size(); i++)
						{
							ColorChannel chan = (ColorChannel)this.currentResult.l.o.get(i);
							if (chan.p != null)
							{
								boolean second = chan.a() % 2 == 1;
								PageIndex file = new PageIndex(chan.p, chan.r, this.currentResult, second);
								if (file.a() != null)
								{
									Point2D.Double disp = null;
									if (this.currentPage.r())
									{
										disp = (second ? this.currentPage.aZ() : this.currentPage.aX()).a;
									}
									chan.q = CadParser.a(file, disp,
										this.settings.a(409, false),
										this.settings.a(410, false));
									this.imageReady |= chan.q != null;
								}
							}
						}
					}
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				Dialogs.a(this.panel, Messages.a("ServerCadReadError",
					new Object[] {this.currentPage.m()}), e);
			}

			// Create pixel transform for display
			AffineTransform matrix = this.isImageModeOn() || this.isDocumentMode() ? new AffineTransform(1, 0, 0, 1, 0, 0) : null;
			if (matrix != null)
			{
				double w = this.currentResult.l.a;
				double h = this.currentResult.l.b;
				AffineTransform rotate = null;
				switch (this.currentPage.bs())
				{
				case 0:
					if (this.currentPage.bt())
					{
						rotate = new AffineTransform(-1.0, 0.0, 0.0, 1.0, w, 0.0);
					}
					break;
				case 1:
					rotate = this.currentPage.bt() ? new AffineTransform(0, 1, 1, 0, 0, 0) :
						new AffineTransform(0.0, 1.0, -1.0, 0.0, h, 0.0);
					break;
				case 2:
					rotate = this.currentPage.bt() ? new AffineTransform(1.0, 0.0, 0.0, -1.0, 0.0, h) :
						new AffineTransform(-1.0, 0.0, 0.0, -1.0, w, h);
					break;
				case 3:
					rotate = this.currentPage.bt() ? new AffineTransform(0.0, -1.0, -1.0, 0.0, h, w) :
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

			if (this.settings.c)
			{
				try
				{
					this.currentPage.w(this.currentResult.F);

					this.resetArray(this.pageResults0);
					this.selectedAnnotation = null;
					if (this.currentResult.F)
					{
						this.pageResults0[0] = fetchAnnotations(
							this.server, 0, this.currentPage, this.settings.k(),
							this.settings.k_2,
							this.getBorderPoint(false, false),
							this.currentPage.bp(), false, false, this.settings.p(),
							this);
					}
					if (this.currentResult.G)
					{
						ItemList all = fetchAnnotations(
							this.server, -1, this.currentPage, this.settings.k(),
							this.settings.k_2,
							this.getBorderPoint(false, true),
							this.currentPage.bp(), false, true, this.settings.p(), this);
						distributeAnnotations(this.pageResults0, all);
					}
					if (this.settings.m && this.pageResults0[0].isEmpty())
					{
						this.visibleAnnotations = this.pageResults0[0];

						Bounds rect = this.getCurrentPageObjectsState().c();
						Annotation annot;
						if ((annot = this.createAnnotation(rect, (String)null)) != null)
						{
							annot.Y = rect.b;
							annot.Z = new Point(400, 150);
						}
					}
					this.visibleAnnotations = this.pageResults0[this.annotationSet];
					boolean haveFilter;
					if (!(haveFilter = this.settings.b(68, false)))
					{
						this.annotationFilter = null;
					}
					this.resetArray(this.pageResults1);
					if (this.currentResult.H && this.getPrintMode() == 0)
					{
						this.pageResults1[0] = fetchAnnotations(
							this.server, 0, this.currentPage, "some non-existing user name",
							this.settings.k_2, this.getBorderPoint(true, false),
							this.currentPage.bq(), true, false, this.settings.p(),
							this);
					}
					if (this.currentResult.I && this.getPrintMode() == 0)
					{
						ItemList all = fetchAnnotations(
							this.server, -1, this.currentPage, "some non-existing user name",
							this.settings.k_2, this.getBorderPoint(true, true),
							this.currentPage.bq(), true, true, this.settings.p(), this);
						distributeAnnotations(this.pageResults1, all);
					}

					if (this.annotationMode != 0)
					{
						int prev = this.annotationMode;
						this.annotationMode = 0;
						if (prev != 9)
						{
							this.diffMode = 1;
							this.annotationSet = 0;
						}
						this.setAnnotationMode(prev);
					}
				}
				catch (Throwable e)
				{
					e.printStackTrace();
					Dialogs.a(this.panel, Messages.a("AnnOpenError",
						new Object[] {this.currentPage.ar()}), e);
					this.resetArray(this.pageResults0);
					this.visibleAnnotations = this.pageResults0[0];
					this.selectedAnnotation = null;
					boolean haveFilter;
					if (!(haveFilter = this.settings.b(68, false)))
					{
						this.annotationFilter = null;
					}
				}
			}

			if (this.currentResult.l.o == null)
			{
				throw new FormattedException("No image data read");
			}
			this.currentResult.l.g = (1L << this.currentResult.l.o.size()) - 1L;

			this.currentResult.l.p = this.settings.b(5, 0);

			// Initialize target colors of history markers
			for (int i = 0; i < this.diffColors.length; i++)
			{
				this.currentResult.l.s[i] = this.diffColors[i];
			}

			// Initialize channel indexes
			for (int i = 0; i < this.currentResult.l.o.size(); i++)
			{
				ColorChannel chan = (ColorChannel)this.currentResult.l.o.get(i);
				chan.g = i;
				chan.m_2 = i;
				chan.i |= 1L << i;
				chan.v();
			}

			// Initialize pair indicators
			for (int i = 0; i < this.currentResult.l.o.size(); i++)
			{
				ColorChannel first = (ColorChannel)this.currentResult.l.o.get(i);
				for (int j = i + 1; j < this.currentResult.l.o.size(); j++)
				{
					ColorChannel other = (ColorChannel)this.currentResult.l.o.get(j);
					if (other.i == 1L << j && first.h == 2 && other.h == 3
						&& first.a(other, this.colorMatching))
					{
						first.i |= 1L << j;
						other.i |= 1L << i;
						break;
					}
				}
			}
			this.groupAnnotations = anyNonEmpty(this.currentResult.l.o) && (isAppletMode() || this.isLocalPage());
			if (this.groupAnnotations)
			{
				ChannelFileGroup.e = this.settings;
				Vector chans = new Vector(this.currentResult.l.o.size());
				for (int i = 0; i < this.currentResult.l.o.size(); i++)
				{
					chans.add(new ChannelFileGroup((ColorChannel)this.currentResult.l.o.get(i)));
				}
				this.currentResult.l.o = chans;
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
						if (forceRefresh && oldChan.m_2 == newChan.m_2
							|| oldChan.n != null && oldChan.n.equals(newChan.n)
							&& oldChan.j.equals(newChan.j) && oldChan.h % 2 == newChan.h % 2)
						{
							oldChan.b(newChan);
							usedPairs |= 1L << j;
						}
					}
				}
				if (usedPairs != (1L << channels.size()) - 1L)
				{
					for (int i = 0; i < this.getPageCount(); i++)
					{
						ColorChannel chan = this.getPageAt(i);
						chan.g = i;
					}
				}

				this.updateMatchingPairs();
			}
			this.annotationList = this.mergeAnnotations(this.getCurrentPageObjects());

			int overlayMode;
			if (!this.isImageModeOn() && !this.isDocumentMode())
			{
				overlayMode = 1;
			}
			else if (!this.isImageReady() && !this.isDocumentMode())
			{
				overlayMode = 0;
			}
			else
			{
				overlayMode = 2;
			}
			this.overlayOptions.g = overlayMode;
			this.overlayOptions.j = this.settings.b(37, 2);

			MeasureUnits.a(this.isDpiMode());

			int set;
			if ((set = this.annotationSet) != 0 && !this.hasAnnotationsAt(set))
			{
				set = 0;
			}
			if (set == 0 && !this.settings.d && !this.hasAnnotationsAt(set))
			{
				set = this.findFirstNonEmpty();
			}
			if (set != this.annotationSet && set != -1)
			{
				this.setAnnotationSet(set, false);
			}

			this.applyNewPage(newPage);

			this.notifyNewImage();
		}
		finally
		{
			this.notifyWaitCursor(false);
		}
	}

	private void applyNewPage(boolean newPage) throws Exception
	{
		if (newPage)
		{
			if (this.pages.contains(this.currentPage))
			{
				this.currentPage.b(this);
			}
			else
			{
				if (!this.pages.contains(this.currentPage))
				{
					this.pages.add(0, this.currentPage);
				}
				this.displayMode = this.currentPage.bs();
				this.flipped = this.currentPage.bt();
				this.showMarks = false;
				this.rotated = false;
			}
			if (this.documentSession == null && (this.currentPage.d() == null || this.currentPage.d().intValue() == 1))
			{
				this.settings.a(this.currentPage);
			}

			// Reset viewpoint and zoom
			this.backgroundColor = Color.white;
			this.viewRegion.a = 0;
			this.seamless = false;
			this.seamOverlap = false;
			this.seamRect = null;
			this.resolution = this.settings.a(407, 0);
			this.resolutionMode = this.settings.b(408, this.settings.a(408, 0));
		}
	}

	public final String getMsiParam()
	{
		int msi = this.settings.b(62, -1);
		if (msi != -1)
		{
			return "&msi=" + msi;
		}
		return "&msi=" + (this.settings.w ? "1" : "0");
	}

	public final String getVqParam()
	{
		int customValue = this.settings.s();
		if (customValue != -1)
		{
			return "&vq=" + customValue;
		}
		return "";
	}

	public final String getAaParam()
	{
		int aa = this.settings.b(64, -1);
		if (aa != -1)
		{
			return "&aa=" + aa;
		}
		return "&aa=" + (this.settings.v ? "1" : "0");
	}

	/** Create request parameters for current page */
	public final String buildPageUrl(boolean image) throws Exception
	{
		int trimMode = this.settings.b(46, 1);
		String constraint = this.currentPage.a(false, this.printMode, this.pages);

		if (this.printMode != 0 && trimMode == 1 || trimMode == 2)
		{
			constraint += "&trimmed=1";
		}
		if (!this.settings.u)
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

	static PageSet getPageSet(Page p)
	{
		if (p == null)
		{
			return null;
		}
		return p.aM();
	}

	/** Reload files of the pages in the current document */
	public final void refreshPages(boolean forceNotify) throws Exception
	{
		if (this.documentSession == null && this.isCurrentPageLoaded())
		{
			PageSet pages = getPageSet(this.currentPage);
			for (int p = 0; p < pages.a.size(); p++)
			{
				Page page = (Page)pages.a.get(p);
				if (page.d(false) || forceNotify)
				{
					this.reloadPageFile(page);
				}
			}
		}
	}

	public final boolean isMarkedCurrentPage()
	{
		return this.currentPage.bN();
	}

	/** Mark page (or current page), optionally all pages of the same document */
	public final void setMarked(boolean mark, boolean massmark, Page sourcePage) throws Exception
	{
		(sourcePage != null ? sourcePage : this.currentPage).x(mark);
		if (massmark && this.isCurrentPageLoaded())
		{
			PageSet pages = getPageSet(this.currentPage);
			for (int p = 0; p < pages.a.size(); p++)
			{
				Page page = (Page)pages.a.get(p);
				page.x(mark);
			}
		}
		this.notifyPageChanged();
	}

	/** Popup to mark page(s) */
	public final void showMarkMenu(MouseEvent event, final Page sourcePage)
	{
		boolean markBase = sourcePage != null ? sourcePage.bN() : this.isMarkedCurrentPage();
		final String[] LABELS = {Messages.b("MarkedOff"), Messages.b("MarkedOn"),
			Messages.b("MarkedOnAll"), Messages.b("MarkedOffAll")};
		final int[] VALUES = {0, 1, 2, 3};
		final boolean[] CHECKED = {markBase, !markBase, true, true};
		this.setLookAndFeel();
		try
		{
			PopupMenus.a(event, LABELS, null,
				VALUES, CHECKED, null, null,
				new ActionListener()
				{
					public void actionPerformed(ActionEvent ae)
					{
						JMenuItem menuItem = (JMenuItem)ae.getSource();
						String label = menuItem.getActionCommand();
						int v = new Integer(label);
						try
						{
							if (v >= 0 && v <= 3)
							{
								setMarked(v == 1 || v == 2, v == 2 || v == 3, sourcePage);
							}
						}
						catch (Throwable x)
						{
							Dialogs.a((Component)ae.getSource(),
								Messages.b("MarkedError"), x);
						}
					}
				});
		}
		finally
		{
			this.restoreLookAndFeel();
		}
	}

	public final void handleMouse(MouseEvent event, int id)
	{
		if (id == -1 && this.getAnnotationSet() != 0)
		{
			this.getFrame().k_2.e.h(event);
			return;
		}
		this.getFrame().k_2.e.a(event, -1);
	}

	/**
	 * Go to first marked page
	 *
	 * @return true if succeeded
	 */
	final boolean goToFirstPage(boolean filter)
	{
		boolean found = false;

		if (this.currentPage.aK())
		{
			PageSet pages = this.currentPage.aM();
			for (int page = 0; page < pages.b; page++)
			{
				Page candidate = (Page)pages.a.get(page);
				if (candidate == null)
				{
					continue;
				}
				if (candidate.aE())
				{
					continue;
				}
				if (filter && !candidate.bL())
				{
					continue;
				}
				try
				{
					this.selectPage(candidate, false);
					found = true;
					if (DebugLog.a)
					{
						DebugLog.b("Setting first page to index: " + page + " of " + pages.b);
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
		PageSet pages;
		int pos;
		if (this.currentPage.aK() && (pos = (pages = this.currentPage.aM()).a.indexOf(this.currentPage)) < pages.b - 1)
		{
			for (int page = pos + 1; page < pages.b; page++)
			{
				Page candidate = (Page)pages.a.get(page);
				if (candidate == null)
				{
					continue;
				}
				if (!candidate.aG())
				{
					continue;
				}
				if (filter && !candidate.bL())
				{
					continue;
				}
				try
				{
					this.selectPage(candidate, false);
					found = true;
					if (DebugLog.a)
					{
						DebugLog.b("Setting next page to index: " + page + " of " + pages.b);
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
	private void loadPage(Page page, boolean newPage, boolean loadFile, boolean refresh) throws Exception
	{
		this.notifyWaitCursor(true);

		if (loadFile)
		{
			this.notifyImageSize(refresh);

			if (DebugLog.a)
			{
				DebugLog.b("Set new image");
			}
		}

		boolean restart = page != this.currentPage;
		getPageSet(page);
		if (DebugLog.a)
		{
			DebugLog.b("setImage restart = " + restart);
		}
		this.currentPage = page;
		this.currentPageList = getPageSet(this.currentPage);

		if (this.documentSession != null && this.currentPage instanceof IconFactory)
		{
			IconFactory sessionPage = (IconFactory)this.currentPage;
			if (restart)
			{
				this.documentSession.a(sessionPage);
			}
			if (sessionPage.d(restart))
			{
				try
				{
					this.documentSession.c();
				}
				catch (FormattedException exception)
				{
					/* If the page cannot be opened, remove it from the page list and
					 * select another page at the same position if possible. */
					this.notifyWaitCursor(false);
					exception.printStackTrace();
					System.out.println("Session callback getdocumentinfo failed");
					Dialogs.a(this.panel, Messages.b("DocumentViewError") + " " + sessionPage, exception);
					int pos = 0;
					if (this.pages.contains(this.currentPage))
					{
						pos = this.pages.indexOf(this.currentPage);
						this.pages.remove(this.currentPage);
					}
					if (this.pages.size() > 0)
					{
						Page pick = (Page)this.pages.get(Math.min(pos, this.pages.size() - 1));
						if (!newPage)
						{
							this.selectPage(pick, false);
						}
						else
						{
							this.loadPage(pick, true, loadFile, refresh);
						}
					}
					else
					{
						this.currentPage.bK();
						this.pageCache.b();
						Dialogs.b(this.panel, Messages.b("ViewerCloseWarning"),
							Messages.b("NdyErrorTitle"), 2);
						this.documentSession.y();
					}
					return;
				}
			}
		}

		int newType = this.annotationMode;
		if (this.currentPage != null && (this.currentPage.r()
				|| !CodeChecks.g(this.annotationMode) && this.annotationMode != 1))
		{
			if (this.currentPage.f(this.printMode))
			{
				newType = 9;
			}
			else if (this.annotationMode == 9)
			{
				newType = 0;
			}
		}
		else
		{
			newType = 0;
			this.diffMode = 1;
		}
		if (newType != this.annotationMode)
		{
			this.setAnnotationMode(newType);
		}

		if (this.currentPage != null && (this.currentPage.aG()
			|| this.currentPage.m() != null || this.currentPage.aE()))
		{
			boolean sessionOpen = false;

			if (restart && this.documentSession != null)
			{
				this.documentSession.a((IconFactory)this.currentPage);
				try
				{
					this.documentSession.b();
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
				channels = page.bI();
			}
			else
			{
				Vector old;
				if (this.currentResult != null && (old = this.getCurrentPageObjects()) != null)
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
				params = this.buildPageUrl(true);
			}
			catch (Exception e)
			{
				this.notifyWaitCursor(false);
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
			if (this.settings.c && !this.isDebugMode())
			{
				params += "&afs=1";
			}

			if (this.isServerMode() || this.documentSession != null || LoadFlags.a)
			{
				try
				{
					ServerResult result;
					if (this.isDocumentMode() && this.currentPage.br() != null)
					{
						result = new ServerResult();
						result.l.e = 0.0;
						result.l.f = 0.0;
						result.l.a = this.currentPage.br().getX();
						result.l.b = this.currentPage.br().getY();
						result.l.o = new Vector();
					}
					else
					{
						result = this.server.b(5, params);
					}

					this.applyResult(result, channels, restart, sessionOpen);
					return;
				}
				catch (Exception e)
				{
					this.notifyWaitCursor(false);
					throw e;
				}
			}
			this.currentResult = new ServerResult();
			// Load the image parameters on a separate thread
			this.paramThread = new GPClosure(this, params, channels, restart, sessionOpen);
			this.paramThread.start();
		}
		else
		{
			try
			{
				ServerResult result;
				if (this.isServerMode())
				{
					result = this.server.b(14, "");
				}
				else
				{
					result = new ServerResult();
				}
				this.currentResult = result;

				this.displayMode = this.settings.d();
				this.flipped = this.settings.e();
				this.showMarks = false;
				this.rotated = false;
				this.backgroundColor = Color.white;
				this.viewRegion.a = 0;
				this.seamless = false;
				this.seamOverlap = false;
				this.seamRect = null;
				this.resetArray(this.pageResults0);
				this.visibleAnnotations = this.pageResults0[0];
				this.selectedAnnotation = null;
				boolean haveFilter;
				if (!(haveFilter = this.settings.b(68, false)))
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
				this.notifyWaitCursor(false);
			}
		}
	}

	/** Increase or decrease wait cursor nesting depth */
	final void notifyWaitCursor(boolean start)
	{
		if (start)
		{
			this.waitCursorDepth++;
		}
		else if (this.waitCursorDepth > 0)
		{
			this.waitCursorDepth--;
		}
		if (DebugLog.a)
		{
			DebugLog.b("WaitCursor counter = " + this.waitCursorDepth);
		}
		if (this.waitCursorDepth > 0)
		{
			if (this.panel.o.A.isVisible())
			{
				return;
			}
			if (this.waitCursorDepth == 1)
			{
				// Show the wait cursor only after a short delay
				final int WAIT_MS = 500;
				Thread p = new Thread()
				{
					public void run()
					{
						setName("WaitCursorDelayThread");
						try
						{
							sleep(WAIT_MS);
						}
						catch (Throwable x)
						{
						}
						int depth;
						synchronized (ImageViewController.this.panel.o.A)
						{
							if ((depth = ImageViewController.this.waitCursorDepth) > 0)
							{
								ImageViewController.this.panel.o.A.setVisible(true);
							}
						}
						if (DebugLog.a)
						{
							DebugLog.b("WaitCursor " + (depth > 0 ? "on" : "skipped"));
						}
					}
				};
				p.start();
			}
			Thread.yield();
		}
		else
		{
			synchronized (this.panel.o.A)
			{
				if (this.panel.o.A.isVisible())
				{
					if (DebugLog.a)
					{
						DebugLog.b("WaitCursor off");
					}
					this.panel.o.A.setVisible(false);
				}
			}
		}
	}

	/** Store current state into the current page */
	public final void refreshPageList()
	{
		if (this.currentPage != null)
		{
			this.currentPage.a(this);
			this.currentPage.a(this.getCurrentPageObjects());
		}
	}

	/** Find distinct list of all annotation targets */
	public final Object[] getUniqueAnnotationTargets()
	{
		HashSet targetSet = new HashSet();
		for (Enumeration e = this.getVisibleAnnotations(false, false, false).elements(); e.hasMoreElements();)
		{
			Annotation annot = (Annotation)e.nextElement();
			targetSet.add(annot.O());
		}
		return targetSet.toArray();
	}

	/** Retrieve XML details of given annotation */
	public final String getAnnotationXml(Annotation annot)
	{
		return Annotation.a(annot, this.getSortedAnnotations(true));
	}

	/** Retrieve XML details of selected annotation */
	public final String getSelectedXml()
	{
		if (this.selectedAnnotation == null)
		{
			return "";
		}
		return "<selected>" + this.selectedAnnotation.J + "</selected>";
	}

	/** Return rectangle enclosing annotation and all related annotations */
	public final Bounds getUnion(Annotation page)
	{
		Bounds union = new Bounds(page.m());
		for (Enumeration e = this.getVisibleAnnotations(true, true, false).elements(); e.hasMoreElements();)
		{
			Annotation annot = (Annotation)e.nextElement();
			if (page != annot && page.b(annot) && annot.m() != null)
			{
				union = (Bounds)union.createUnion(annot.m());
			}
			annot.g();
		}
		return union;
	}

	/** Approval constraint validation */
	public final boolean checkCanLeave(Component parent)
	{
		if (this.settings.d && !this.settings.p() && this.diffMode == 1)
		{
			if (!this.isApprovalAllowed())
			{
				return true;
			}
			if (this.documentSession != null)
			{
				IconFactory sessionPage = (IconFactory)this.currentPage;
				if (!sessionPage.Y())
				{
					try
					{
						this.notifyWaitCursor(true);
						this.documentSession.e();

						if (sessionPage.Q() != null)
						{
							this.execute();
						}
					}
					catch (Exception e)
					{
						Dialogs.a(this.panel, "", e);
					}
					finally
					{
						this.notifyWaitCursor(false);
					}
				}
				if (sessionPage.ac())
				{
					if (this.settings.m())
					{
						if (parent != null)
						{
							Dialogs.b(parent, Messages.b("AnnAlreadyApprovedBlocked"),
								Messages.b("AnnTitle"), 2);
							return false;
						}
						return true;
					}
					if (this.settings.l() && parent != null)
					{
						if (Dialogs.a(parent, Messages.b("AnnAlreadyApproved"),
							Messages.b("AnnTitle"), 0) != 0)
						{
							return false;
						}
						this.settings.r();
					}
				}
				else if (sessionPage.ad())
				{
					if (this.settings.o())
					{
						if (parent != null)
						{
							Dialogs.b(parent, Messages.b("AnnAlreadyRejectedBlocked"),
								Messages.b("AnnTitle"), 2);
							return false;
						}
						return true;
					}
					if (this.settings.n() && parent != null)
					{
						if (Dialogs.a(parent, Messages.b("AnnAlreadyRejected"),
							Messages.b("AnnTitle"), 0) != 0)
						{
							return false;
						}
						this.settings.r();
					}
				}
				else
				{
					int approvalConstraint;
					if (sessionPage.ae() && (approvalConstraint = this.settings.c()) != 0 && sessionPage.ae())
					{
						boolean masterApprover = this.documentSession.g;
						boolean approver = this.documentSession.f_2;
						boolean waiting = this.documentSession.u() && !this.documentSession.p();
						switch (approvalConstraint)
						{
						case 1:
							if (!approver && parent != null)
							{
								Dialogs.b(parent, Messages.b("AnnNotApproverBlocked"),
									Messages.b("AnnTitle"), 2);
								return false;
							}
							return true;
						case 2:
							if (!approver && !masterApprover && parent != null)
							{
								Dialogs.b(parent, Messages.b("AnnNotApproverOrMasterBlocked"),
									Messages.b("AnnTitle"), 2);
								return false;
							}
							return true;
						case 3:
							if (!waiting && parent != null)
							{
								Dialogs.b(parent, Messages.b("AnnNotPendingApproverBlocked"),
									Messages.b("AnnTitle"), 2);
								return false;
							}
							return true;
						case 4:
							if (!waiting && !masterApprover && parent != null)
							{
								Dialogs.b(parent, Messages.b("AnnNotPendingApproverOrMasterBlocked"),
									Messages.b("AnnTitle"), 2);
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

	/** Assign an id if needed and add the annotation to the default list */
	public final void addAnnotation(Annotation newRecord) throws Exception
	{
		if (newRecord.J == null)
		{
			String id;
			do
			{
				id = Annotation.k();
			}
			while (!this.isIdUnused(id));
			newRecord.J = id;
		}
		this.pageResults0[0].add(newRecord);
		if (this.annotationSet != 0)
		{
			this.setAnnotationSet(0, true);
		}
		if (this.currentPage != null)
		{
			this.currentPage.w(true);
		}
		if (newRecord.K == null)
		{
			this.selectAnnotation(newRecord);
		}
	}

	/** Make new annotation, optionally with given id */
	public final Annotation createAnnotation(Bounds area, String annotId) throws Exception
	{
		if (this.checkCanLeave(this.panel))
		{
			this.updatePrintSettings();
			Annotation newRecord;
			if (annotId != null)
			{
				newRecord = new Annotation(area, null, "", area.isEmpty()
					? 2 : 0, this.settings.k(), null, null, false, this, this.settings);
				if (Annotation.a(annotId))
				{
					newRecord.a(annotId, true);
				}
				else
				{
					newRecord.b(annotId);
				}
				newRecord.ae = false;
			}
			else
			{
				newRecord = new Annotation(area, null, Messages.b("AnnDefault"), area.isEmpty()
					? 2 : 0, this.settings.k(), null, null, false, this, this.settings);
			}
			this.addAnnotation(newRecord);
			return newRecord;
		}
		return null;
	}

	/** Amount of shown annotations that are not outdated */
	private int countVisibleAnnotations()
	{
		int count = 0;
		for (Enumeration e = this.visibleAnnotations.elements(); e.hasMoreElements();)
		{
			Annotation item = (Annotation)e.nextElement();
			if (!item.ac)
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
				item.f();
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
				item.g();
			}
		}
	}

	/** Register change listener */
	public final void addListener(ViewSettingsListener listener)
	{
		this.listeners.add(listener);
	}

	/** Unregister change listener */
	public final void removeListener(ViewSettingsListener listener)
	{
		this.listeners.remove(listener);
	}

	public final void deleteSelectedAnnotation() throws Exception
	{
		if (this.selectedAnnotation == null)
		{
			return;
		}
		this.deleteAnnotation(this.resolveAnnotation(this.selectedAnnotation));
	}

	private void deleteAnnotation(Annotation next) throws Exception
	{
		if (next == null)
		{
			return;
		}
		if (next.E())
		{
			if (Dialogs.a(this.panel, Messages.b("AnnDelete"),
				Messages.b("AnnTitle"), 0) == 0)
			{
				if (next.b())
				{
					next = next.a();
				}
				next.j();
				if (this.countVisibleAnnotations() == 0 && this.currentPage != null)
				{
					this.currentPage.w(false);
				}
				this.selectNext(1);
				return;
			}
			if (next.b())
			{
				Annotation select = next.a();
				next.j();
				this.selectAnnotation(select);
				return;
			}
		}
		else
		{
			Dialogs.b(this.panel, Messages.b("AnnReadOnlyError"),
				Messages.b("AnnTitle"), 2);
		}
	}

	public final void toggleShowMarks() throws Exception
	{
		this.showMarks = !this.showMarks;
		this.notifyShowMarks();
	}

	/** Rotate display by a quarter turn, direction depending on the flip state */
	public final void adjustDisplayMode(boolean flipped) throws Exception
	{
		if (this.flipped != flipped)
		{
			this.displayMode--;
			if (this.displayMode < 0)
			{
				this.displayMode = 3;
			}
		}
		else
		{
			this.displayMode++;
			if (this.displayMode > 3)
			{
				this.displayMode = 0;
			}
		}
		this.notifyDisplay();
	}

	/** Find the active annotation the given annotation refers to */
	public final Annotation findMatchingAnnotation(Annotation master)
	{
		if (this.visibleAnnotations != null && master != null && master.z())
		{
			for (Iterator it = this.visibleAnnotations.iterator(); it.hasNext();)
			{
				Annotation other = (Annotation)it.next();
				if (master.K != null && master.K.equals(other.J)
					&& !other.ac && !other.ad)
				{
					return other;
				}
			}
			return null;
		}
		return null;
	}

	/** Collect the annotation and its descendants, sorted per level */
	public final void collectAnnotations(Annotation root, Vector col, boolean retarget)
	{
		boolean byPage = this.settings.b(54, 0) == 1;
		col.add(root);
		if (this.visibleAnnotations == null)
		{
			return;
		}
		Vector sub = new Vector(1, 1);
		for (Iterator it = this.visibleAnnotations.iterator(); it.hasNext();)
		{
			Annotation other = (Annotation)it.next();
			if (root.J != null
				&& root.J.equals(other.K)
				&& !other.ac && !other.ad
				&& (retarget || !other.z()))
			{
				int j;
				for (j = 0; j < sub.size()
						&& (other.z() != ((Annotation)sub.get(j)).z()
						? !other.z()
						: (!byPage || ((Annotation)sub.get(j)).I().compareTo(other.I()) <= 0)
						&& (byPage || ((Annotation)sub.get(j)).H().compareTo(other.H()) <= 0)); j++)
				{
				}
				if (other.G() == null)
				{
					other.a(this.getFrame().g);
				}
				sub.add(j, other);
			}
		}
		for (int j = 0; j < sub.size(); j++)
		{
			this.collectAnnotations((Annotation)sub.get(j), col, retarget);
		}
	}

	/** Collect all annotations sharing the root of the given one */
	public final void collectRelated(Annotation event, Vector col)
	{
		if (event != null && this.visibleAnnotations != null)
		{
			Annotation root = event.a();
			for (Iterator it = this.visibleAnnotations.iterator(); it.hasNext();)
			{
				Annotation other = (Annotation)it.next();
				if (root == other.a() && !other.ac && !other.ad)
				{
					col.add(other);
				}
			}
		}
	}

	/**
	 * Set orientation of current page without replacing image data
	 * @param dir 0:normal, 1:90 deg, 2:180 deg, 3:270 deg
	 */
	private void setDisplayModeValue(int dir) throws Exception
	{
		if (this.displayMode == dir)
		{
			return;
		}
		this.displayMode = dir;
		this.notifyDisplay();
	}

	public final void toggleFlipped() throws Exception
	{
		this.flipped = !this.flipped;
		this.notifyDisplay();
	}

	public final void setRotated(boolean dir) throws Exception
	{
		if (this.rotated != dir)
		{
			this.rotated = dir;
			this.notifyDisplay();
		}
	}

	/** Set orientation and view mode */
	public final void setDisplayState(int displayMode, boolean flipped, boolean rotated) throws Exception
	{
		if (this.displayMode != displayMode
			|| this.flipped != flipped
			|| this.rotated != rotated)
		{
			this.displayMode = displayMode;
			this.flipped = flipped;
			this.rotated = rotated;
			this.notifyDisplay();
		}
	}

	/** Change state of overlay */
	public final void setOverlayOptions(ViewSettings2 newSettings) throws Exception
	{
		if (this.overlayOptions.equals(newSettings))
		{
			return;
		}
		this.settings.c(37, newSettings.j);
		this.overlayOptions = newSettings.a();

		this.notifyOverlay();
	}

	public final void toggleOverlayMode() throws Exception
	{
		this.overlayOptions.g = this.overlayOptions.g == 0 ? 1 : 0;
		this.notifyOverlay();
	}

	/** Set background color of bitmap view; a non-white color is also saved as overprint color */
	public final void setBackgroundColor(Color newCol) throws Exception
	{
		if (this.backgroundColor.equals(newCol))
		{
			return;
		}
		this.backgroundColor = newCol;

		if (!this.backgroundColor.equals(Color.white))
		{
			this.overprintColor = this.backgroundColor;
			this.settings.c(90, this.overprintColor.getRGB());
		}
		this.notifyBackground();
	}

	public final void setViewRegion(ViewRegion newRegion) throws Exception
	{
		if (this.viewRegion.b(newRegion))
		{
			return;
		}
		this.viewRegion.a(newRegion);
		if (newRegion.a != 0)
		{
			this.settings.c(59, newRegion.b());
		}
		this.notifyViewRegion();
	}

	/** Set ruler colors */
	public final void setRulerColors(boolean matched, Color primary, Color secondary) throws Exception
	{
		if (this.colorMatched == matched
			&& this.secondaryColor.equals(secondary)
			&& this.primaryColor.equals(primary))
		{
			return;
		}
		this.colorMatched = matched;
		if (secondary != null)
		{
			this.secondaryColor = secondary;
			this.settings.c(8, this.secondaryColor.getRGB());
		}
		if (primary != null)
		{
			this.primaryColor = primary;
			this.settings.c(9, this.primaryColor.getRGB());
		}
		this.notifyRulers();
	}

	/** Change diff colors and notify the view */
	public final void setDiffColors(Color[] newColors) throws Exception
	{
		boolean change = false;
		for (int i = 0; i < this.diffColors.length; i++)
		{
			if (!this.diffColors[i].equals(newColors[i]))
			{
				change = true;
				this.diffColors[i] = newColors[i];
				this.settings.c(91 + i, this.diffColors[i].getRGB());
			}
		}
		if (change)
		{
			this.notifyDiffColors();
		}
	}

	public final Color getDiffColor(int number)
	{
		return this.diffColors[number];
	}

	/** Show the color dialog; returns false when cancelled */
	private boolean chooseColor(final Color initial, String prompt)
	{
		PaletteSwatch swatch = new PaletteSwatch(initial);
		swatch.setSize(swatch.getPreferredSize());
		swatch.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
		this.colorChooser.setPreviewPanel(swatch);
		this.colorChooser.setColor(initial);
		JDialog dialog = JColorChooser.createDialog(this.panel, prompt, true,
			this.colorChooser,
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if (DebugLog.a)
					{
						DebugLog.b("Chosen color: " + ImageViewController.this.colorChooser.getColor().toString());
					}
				}
			},
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					ImageViewController.this.colorChooser.setColor(initial);
					ImageViewController.this.colorDialogCancelled = true;
				}
			});
		this.colorDialogCancelled = false;
		dialog.setVisible(true);
		if (!this.colorDialogCancelled)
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

	public final void pickOverprintColor() throws Exception
	{
		if (!this.chooseColor(this.overprintColor, Messages.b("OverprintPrompt")))
		{
			return;
		}
		this.setBackgroundColor(this.colorChooser.getColor());
		Dialogs.a.a();
	}

	/** Change ruler colors using the color dialog; side 3 restores the defaults */
	public final void setPalette(int side, Color oldFore, Color oldBack) throws Exception
	{
		Color newFore = ColorIcons.a();
		Color newBack = ColorIcons.b();
		if (side != 3)
		{
			if (!this.chooseColor(side == 0 ? oldFore : oldBack, Messages.b("BackgroundTitle")))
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
			this.setRulerColors(side != 3, newFore, newBack);
		}
		Dialogs.a.a();
	}

	public final boolean selectAnnotation(Annotation prop)
	{
		return this.selectAnnotationFull(prop, true, true, false, false, true);
	}

	public final boolean selectAnnotationFull(Annotation prop, boolean update, boolean refresh, boolean first, boolean last, boolean scroll)
	{
		if (this.selectedAnnotation == prop)
		{
			return false;
		}
		Annotation old = this.selectedAnnotation;
		this.selectedAnnotation = prop;
		Annotation annot;
		if ((annot = this.resolveAnnotation(prop)) != null
			&& annot.c() != null
			&& annot.c().a(prop))
		{
			annot.c().c();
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
			&& annot.c() != null && !annot.c().isSelected())
		{
			try
			{
				annot.c().setSelected(true);
			}
			catch (Throwable e)
			{
				System.out.println(e.getMessage());
				e.printStackTrace();
			}
		}
		else if (old != null && scroll && old.c() != null && old.c().isSelected())
		{
			try
			{
				old.c().setSelected(false);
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
		if (source.ac)
		{
			return null;
		}
		if (source.K == null)
		{
			if (source.ad)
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
				if (link.J.equals(source.K))
				{
					return this.resolveAnnotation(link);
				}
			}
		}
		return null;
	}

	public final Annotation getResolvedSelected()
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

	/** Add default print settings */
	public final void updatePrintSettings()
	{
		boolean save = this.settings.o
			&& this.settings.b(49, this.settings.o);
		boolean doMulti = this.settings.b(45, true);
		int sides = save ? this.settings.b(48, 0x7b) : 0;
		boolean fullFlags = (sides & 0x08) != 0;
		if (!this.settings.b(107, true))
		{
			this.settings.c(107, true);
		}
		if (save && !doMulti && !fullFlags)
		{
			this.settings.c(48, sides | 0x08);
		}
	}

	public final boolean isPrintSettingSet()
	{
		if (!this.settings.o)
		{
			return this.settings.b(107, true);
		}
		int sides;
		if (this.settings.b(49, this.settings.o) && ((sides = this.settings.b(48, 0x7b)) & 0x08) != 0)
		{
			if (CodeChecks.e(this.annotationMode))
			{
				return this.settings.b(107, true);
			}
			return true;
		}
		if (this.settings.b(45, true))
		{
			return this.settings.b(107, true);
		}
		return true;
	}

	/** Latest date of the shown annotations */
	public final Date getLatestDate()
	{
		Date latest = null;
		if (this.visibleAnnotations != null)
		{
			for (Iterator it = this.visibleAnnotations.iterator(); it.hasNext();)
			{
				Annotation item = (Annotation)it.next();
				if (latest != null && !latest.before(item.H()))
				{
					continue;
				}
				latest = item.H();
			}
		}
		return latest;
	}

	public final NamedFilter getCustomFilter()
	{
		return this.customFilter;
	}

	private void setCustomFilter(NamedFilter newFilter)
	{
		this.customFilter = newFilter;
		String filterXml = "";
		if (newFilter != null)
		{
			filterXml = newFilter.k();
		}
		this.settings.c(70, filterXml);
	}

	public final XmlRecord getCurrentFilter()
	{
		return this.annotationFilter;
	}

	/** Apply annotation filter */
	public final boolean setCurrentFilter(XmlRecord newFilter, boolean force) throws Exception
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
			filterXml = newFilter.k();
		}
		this.settings.c(69, filterXml);
		this.annotationFilter = newFilter;
		if (newFilter instanceof NamedFilter)
		{
			this.setCustomFilter((NamedFilter)newFilter);
		}
		this.deactivateAnnotations();
		this.notifyFilters(true, false, false, false, false);

		this.getFrame().g.repaint();

		return newState;
	}

	public final boolean matchesFilter(Annotation prop)
	{
		if (this.annotationFilter != null && this.annotationFilter.a(prop))
		{
			return true;
		}
		return false;
	}

	public final Vector getVisibleAnnotations(boolean selection, boolean recursive, boolean preview)
	{
		return this.getAnnotationsFiltered(selection, recursive, preview, true);
	}

	/** Returns the filtered annotations, sorted by date or page */
	public final Vector getAnnotationsFiltered(boolean selection, boolean recursive, boolean preview, boolean parents)
	{
		boolean byPage = this.settings.b(54, 0) == 1;
		boolean unfiltered = !(this.annotationFilter != null && this.annotationSet == 0);
		boolean showAll = unfiltered || this.annotationFilter.f();
		boolean withParents = parents & (unfiltered || this.annotationFilter.e());
		Vector annotList = new Vector();
		if (this.visibleAnnotations == null)
		{
			return annotList;
		}
		for (Iterator it = this.visibleAnnotations.iterator(); it.hasNext();)
		{
			Annotation prop = (Annotation)it.next();
			boolean matches = unfiltered || this.annotationFilter.a(prop);
			if (!prop.s() && !prop.t() && (!selection || prop.K == null) && (recursive || !prop.b())
				&& (withParents || !prop.z()) && (showAll || !preview || matches))
			{
				if (preview && !matches)
				{
					// Check annotation tree for an annotation matching the filter
					Vector related = new Vector();
					this.collectAnnotations(prop, related, true);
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
					if (byPage && item.I().compareTo(prop.I()) <= 0
						|| !byPage && item.H().compareTo(prop.H()) <= 0)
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

	/** Sorted annotation trees, each root followed by its descendants */
	public final Vector getSortedAnnotations(boolean preview)
	{
		Vector allList;
		if ((allList = BitmapSettings.b(this.getVisibleAnnotations(true, false, preview))) != null && allList.size() > 0)
		{
			for (int pos = allList.size() - 1; pos >= 0; pos--)
			{
				Vector descList = new Vector();
				this.collectAnnotations((Annotation)allList.get(pos), descList, true);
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
		this.selectAnnotationAt(delta, false, true, true);
	}

	/** Select the next (or previous) annotation in the filtered list */
	public final void selectAnnotationAt(int delta, boolean backwards, boolean update, boolean refresh)
	{
		boolean recursive = delta != 0;
		boolean preview = delta == 2 || delta == 3;
		boolean selection = delta == 3;
		Vector list;
		if ((list = this.getAnnotationsFiltered(recursive, selection, true, false)).size() == 0)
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
			this.selectAnnotationFull((Annotation)list.get((backwards ? before + list.size() - 1 : before + 1) % list.size()),
				update, refresh, preview, selection, true);
			return;
		}
		this.selectAnnotationFull((Annotation)list.get(backwards ? list.size() - 1 : 0),
			update, refresh, preview, selection, true);
	}

	/** Toggle background color between white and the overprint color */
	public final void toggleBackgroundColor() throws Exception
	{
		if (this.backgroundColor.equals(Color.white))
		{
			if (this.overprintColor.equals(Color.white))
			{
				this.pickOverprintColor();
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

	private void setSeamColor(Color newColor) throws Exception
	{
		if (this.seamColor.equals(newColor))
		{
			return;
		}
		this.seamColor = newColor;
		this.settings.c(93, this.seamColor.getRGB());
		this.notifySeam();
	}

	/** Set custom seam rectangle */
	public final void setSeamArea(Bounds newRect) throws Exception
	{
		if (newRect != null
			&& newRect.getWidth() > 0.0
			&& newRect.getHeight() > 0.0)
		{
			if (newRect.equals(this.seamRect))
			{
				return;
			}
			this.seamRect = new Bounds(newRect);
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

	public final void toggleSeamless() throws Exception
	{
		this.seamless = !this.seamless;
		this.notifySeam();
	}

	public final void toggleSeamOverlap() throws Exception
	{
		this.seamOverlap = !this.seamOverlap;
		this.notifySeam();
	}

	public final void toggleSeamVertical() throws Exception
	{
		this.seamVertical = !this.seamVertical;
		this.notifySeam();
	}

	/** Update all seam settings at once, notifying only once */
	public final void setSeamState(boolean seamless, boolean overlap, boolean vertical, Bounds rect, Color color) throws Exception
	{
		boolean changed = false;
		if (!this.seamColor.equals(color))
		{
			this.seamColor = color;
			changed = true;
		}
		if (this.seamless != seamless || this.seamVertical != vertical || this.seamOverlap != overlap)
		{
			this.seamless = seamless;
			this.seamOverlap = overlap;
			this.seamVertical = vertical;
			changed = true;
		}
		if (rect != null
			&& rect.getWidth() > 0.0
			&& rect.getHeight() > 0.0)
		{
			if (!rect.equals(this.seamRect))
			{
				changed = true;
				this.seamRect = new Bounds(rect);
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
	public final void toggleCollationChange() throws Exception
	{
		if (!this.documentChanged
			|| Dialogs.a(this.panel, Messages.b("CollCancelPrompt"),
				Messages.b("CollTitle"), 0) == 0)
		{
			this.documentChanged = !this.documentChanged;
		}
		this.notifyCollation();
	}

	public final void setCollationChanged(boolean state) throws Exception
	{
		if (state == this.documentChanged)
		{
			return;
		}
		this.documentChanged = state;
		this.notifyCollation();
	}

	public final int getDefaultView()
	{
		int saved = isAppletMode() && !this.isProductMode() ? 0 : 1;
		return this.settings.b(20, saved);
	}

	public final void setDefaultView(int defState)
	{
		if (defState == this.getDefaultView())
		{
			return;
		}
		this.settings.c(20, defState);
		this.resultListener.a(null);
	}

	/** Append the common request parameters */
	private void appendRequest(StringBuffer params, int printActionId,
			Bounds mask, boolean trim, boolean linked, boolean allLayers, boolean image) throws Exception
	{
		params.append(this.buildPageUrl(image) + "&opmask=" + printActionId);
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
			Bounds seams = this.seamRect != null
				? this.seamRect
				: this.getSeamValues(this.annotationMode);
			params.append("&seamless=1&mx1=" + seams.a.x + "&mx2=" + seams.b.x
				+ "&my1=" + seams.a.y + "&my2=" + seams.b.y);
			if (this.seamOverlap)
			{
				params.append("&seamoverlap=1");
			}
		}
		if (allLayers)
		{
			if (this.annotationMode == 10)
			{
				params.append("&dmode=0");
			}
			else if (this.annotationMode == 11)
			{
				params.append("&dmode=1");
			}
			else if (this.annotationMode == 9)
			{
				params.append("&dmode=7");
			}
			else if (this.annotationMode == 8)
			{
				params.append("&dmode=7&dor=6");
			}
			else if (this.annotationMode != 0 && !CodeChecks.p(this.annotationMode))
			{
				params.append("&dmode=" + this.annotationMode);
			}
		}
		String color;
		if ((color = BitmapSettings.c(this.getCurrentPageObjects())) != null)
		{
			params.append("&coldef=" + color);
		}

		String sequence;
		if ((sequence = BitmapSettings.a(this.getCurrentPageObjects(), false)) != null)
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
	public final void startResolutionEstimate(Bounds area, double square, final Component popupParent) throws Exception
	{
		final boolean restartTimer;
		if (restartTimer = CodeChecks.f(this.annotationMode))
		{
			this.modeTimer.stop();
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

		this.notifyWaitCursor(true);

		if (this.getAnnotationSetValue() == 2)
		{
			this.resultListener.a(area.a, area.b);
		}
		final String request = params.toString();
		Thread p = new Thread()
		{
			public void run()
			{
				setName("DotMeassureThread");
				try
				{
					ServerResult result = ImageViewController.this.server.b(9, request);
					ImageViewController.this.resultListener.a(result.z, result.ae);
				}
				catch (ThreadDeath death)
				{
					if (DebugLog.a)
					{
						DebugLog.b("Meassure percentage thread stopped!");
					}
					throw death;
				}
				catch (Throwable e)
				{
					e.printStackTrace();
					Dialogs.a(popupParent, Messages.b("PercentError"), e);
				}
				finally
				{
					ImageViewController.this.notifyWaitCursor(false);
					if (restartTimer)
					{
						ImageViewController.this.modeTimer.restart();
					}
				}
			}
		};
		p.start();
	}

	/** Save the current view to a file on a background thread */
	public final void startSave(String filePath, Bounds range, final Component popupParent) throws Exception
	{
		final boolean restartTimer;
		if (restartTimer = CodeChecks.f(this.annotationMode))
		{
			this.modeTimer.stop();
		}
		StringBuffer fileParams = new StringBuffer();
		this.appendRequest(fileParams, 2, range, false, false, false, true);
		fileParams.append("&save=" + Page.u(filePath));
		this.notifyWaitCursor(true);

		final String request = fileParams.toString();
		Thread p = new Thread()
		{
			public void run()
			{
				setName("SaveFileThread");
				try
				{
					ImageViewController.this.server.b(9, request);
				}
				catch (ThreadDeath death)
				{
					if (DebugLog.a)
					{
						DebugLog.b("Save file thread stopped!");
					}
					throw death;
				}
				catch (Throwable e)
				{
					Dialogs.a(popupParent, Messages.b("FileSaveError"), e);
				}
				finally
				{
					ImageViewController.this.notifyWaitCursor(false);
					if (restartTimer)
					{
						ImageViewController.this.modeTimer.restart();
					}
				}
			}
		};
		p.start();
	}

	/** Measure a dot position and apply it as offset to the current page */
	public final void startDotMeasure(Bounds measureRange, double sample) throws Exception
	{
		boolean restartTimer;
		if (restartTimer = CodeChecks.f(this.annotationMode))
		{
			this.modeTimer.stop();
		}
		StringBuffer params = new StringBuffer();
		this.appendRequest(params, 3, measureRange, true, true, true, true);
		if (measureRange != null && measureRange.isEmpty())
		{
			double sampleRes = sample * 25.0;
			if (this.isDpiMode())
			{
				sampleRes = Math.max(sampleRes, this.getCurrentPageObjectsBounds().e);
			}
			params.append("&res=" + sampleRes);
		}

		this.notifyWaitCursor(true);
		String request = params.toString();
		try
		{
			ServerResult result = this.server.b(9, request);

			Point2D.Double markPos = new Point2D.Double(0.0, 0.0);
			// Apply preset offset, if any
			Point2D.Double disp;
			if ((disp = this.currentPage.by()) != null)
			{
				markPos.setLocation(disp.x, disp.y);
			}
			// Apply resulting offset
			if (result.A != null)
			{
				markPos.x += result.A.x;
				markPos.y += result.A.y;
			}
			if (this.isDpiMode())
			{
				// Avoid pixel rounding noise
				BitmapSettings view = this.getCurrentPageObjectsBounds();
				double viewX = view.e;
				double viewY = view.f;
				if ((this.currentPage.bs() & 1) != 0)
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
					if ((this.currentPage.bu() & 1) != 0)
					{
						double tmp = markX;
						markX = markY;
						markY = tmp;
					}
					if (viewX == markX && viewY == markY && viewX != 0.0 && viewY != 0.0)
					{
						markPos.x = MeasureUnits.a(markPos.x * viewX, 0) / viewX;
						markPos.y = MeasureUnits.a(markPos.y * viewY, 0) / viewY;
					}
				}
			}
			this.currentPage.b(markPos.getX(), markPos.getY());
			this.selectPage(this.currentPage, true);
		}
		finally
		{
			this.notifyWaitCursor(false);
			if (restartTimer)
			{
				this.modeTimer.restart();
			}
		}
	}

	/** Request estimates of screen characteristics on a background thread */
	public final void startScreenEstimate(Bounds area, final Component popupParent) throws Exception
	{
		final boolean restartTimer;
		if (restartTimer = CodeChecks.f(this.annotationMode))
		{
			this.modeTimer.stop();
		}
		StringBuffer params = new StringBuffer();
		this.appendRequest(params, 0, area, true, true, true, true);
		params.append("&scrmode=" + this.getDefaultView());

		this.notifyWaitCursor(true);
		final String request = params.toString();
		Thread p = new Thread()
		{
			public void run()
			{
				setName("ScreenEstimationThread");
				try
				{
					ServerResult result = ImageViewController.this.server.b(9, request);
					ImageViewController.this.resultListener.a(result.w);
				}
				catch (ThreadDeath death)
				{
					if (DebugLog.a)
					{
						DebugLog.b("Estimate screen thread stopped!");
					}
					throw death;
				}
				catch (Throwable e)
				{
					Dialogs.a(popupParent, Messages.b("ScreenError"), e);
				}
				finally
				{
					ImageViewController.this.notifyWaitCursor(false);
					if (restartTimer)
					{
						ImageViewController.this.modeTimer.restart();
					}
				}
			}
		};
		p.start();
	}

	/** Request barcode estimates on a background thread */
	public final void startBarcodeEstimate(Bounds area, final Component popupParent) throws Exception
	{
		final boolean restartTimer;
		if (restartTimer = CodeChecks.f(this.annotationMode))
		{
			this.modeTimer.stop();
		}
		StringBuffer params = new StringBuffer();
		this.appendRequest(params, 4, area, true, true, true, true);
		// 300 dpi in pixels per mm
		params.append("&res=" + 11.811023622047244);
		if (this.getBorderMode() != 0)
		{
			params.append("&vor=" + this.getBorderMode());
		}

		this.notifyWaitCursor(true);
		final String request = params.toString();
		Thread p = new Thread()
		{
			public void run()
			{
				setName("BarcodeEstimationThread");
				try
				{
					ServerResult result = ImageViewController.this.server.b(9, request);
					ImageViewController.this.resultListener.b(result.x);
				}
				catch (ThreadDeath death)
				{
					if (DebugLog.a)
					{
						DebugLog.b("Estimate barcode thread stopped!");
					}
					throw death;
				}
				catch (Throwable e)
				{
					Dialogs.a(popupParent, Messages.b("BarcodeError"), e);
				}
				finally
				{
					ImageViewController.this.notifyWaitCursor(false);
					if (restartTimer)
					{
						ImageViewController.this.modeTimer.restart();
					}
				}
			}
		};
		p.start();
	}

	/** Request barcode GV estimates on a background thread */
	public final void startBarcodeGvEstimate(Bounds area, final Component popupParent) throws Exception
	{
		final boolean restartTimer;
		if (restartTimer = CodeChecks.f(this.annotationMode))
		{
			this.modeTimer.stop();
		}
		StringBuffer params = new StringBuffer();
		this.appendRequest(params, 6, area, true, true, true, true);
		// 300 dpi in pixels per mm
		params.append("&res=" + 11.811023622047244);
		if (this.getBorderMode() != 0)
		{
			params.append("&vor=" + this.getBorderMode());
		}

		this.notifyWaitCursor(true);
		final String request = params.toString();
		Thread p = new Thread()
		{
			public void run()
			{
				setName("BarcodeGVEstimationThread");
				try
				{
					ServerResult result = ImageViewController.this.server.b(9, request);
					ImageViewController.this.resultListener.b(result.x);
				}
				catch (ThreadDeath death)
				{
					if (DebugLog.a)
					{
						DebugLog.b("Estimate barcode GV thread stopped!");
					}
					throw death;
				}
				catch (Throwable e)
				{
					Dialogs.a(popupParent, Messages.b("BarcodeError"), e);
				}
				finally
				{
					ImageViewController.this.notifyWaitCursor(false);
					if (restartTimer)
					{
						ImageViewController.this.modeTimer.restart();
					}
				}
			}
		};
		p.start();
	}

	/** Braille language name, from settings or from the user interface language */
	public final String getBrailleLanguage()
	{
		int brailleLang;
		if ((brailleLang = this.settings.b(61, 0)) == 0)
		{
			String localeIsoCode = this.getFrame().o.s.toLowerCase();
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
	public final void startBrailleEstimate(Bounds area, final Component popupParent) throws Exception
	{
		final boolean restartTimer;
		if (restartTimer = CodeChecks.f(this.annotationMode))
		{
			this.modeTimer.stop();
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

		this.notifyWaitCursor(true);
		final String request = params.toString();
		Thread p = new Thread()
		{
			public void run()
			{
				setName("BrailleEstimationThread");
				try
				{
					ServerResult result = ImageViewController.this.server.b(9, request);
					ImageViewController.this.resultListener.c(result.y);
				}
				catch (ThreadDeath death)
				{
					if (DebugLog.a)
					{
						DebugLog.b("Estimate braille thread stopped!");
					}
					throw death;
				}
				catch (Throwable e)
				{
					Dialogs.a(popupParent, Messages.b("BrailleError"), e);
				}
				finally
				{
					ImageViewController.this.notifyWaitCursor(false);
					if (restartTimer)
					{
						ImageViewController.this.modeTimer.restart();
					}
				}
			}
		};
		p.start();
	}

	public final Annotation findAnnotationById(String idString)
	{
		if (this.visibleAnnotations != null)
		{
			Iterator i = this.visibleAnnotations.iterator();
			while (i.hasNext())
			{
				Annotation link = (Annotation)i.next();
				if (link.J != null
					&& link.J.equals(idString))
				{
					return link;
				}
			}
		}
		return null;
	}

	final Bounds getCurrentPageBounds()
	{
		return this.getCurrentPageObjectsState().c();
	}

	final BitmapSettings getCurrentPageObjectsBounds()
	{
		return this.currentResult.l;
	}

	final Point2D.Double getCurrentPageOffset()
	{
		return this.currentResult.m;
	}

	/** Bitmap settings updated with the current view state */
	final BitmapSettings getCurrentPageObjectsState()
	{
		BitmapSettings state = this.currentResult.l;
		state.j = this.backgroundColor;
		state.v = this.colorMatched;
		state.u = this.secondaryColor;
		state.q = this.seamless;
		return state;
	}

	public final Vector getCurrentPageObjects()
	{
		return this.currentResult.l.o;
	}

	public final int getPageCount()
	{
		if (this.getCurrentPageObjects() != null)
		{
			return this.getCurrentPageObjects().size();
		}
		return 0;
	}

	private ColorChannel getPageAt(int index)
	{
		return (ColorChannel)this.getCurrentPageObjects().get(index);
	}

	public final long getAllPagesMask()
	{
		return (1L << this.getPageCount()) - 1L;
	}

	private long getVisibleMask(boolean getDual)
	{
		return this.resultListener.a(getDual);
	}

	public final long getViewMask()
	{
		return this.getVisibleMask(true);
	}

	public final Vector getVisibleAnnotationsForPage(boolean thin, boolean selected)
	{
		return filterPageObjects(this.getCurrentPageObjects(),
			this.getVisibleMask(thin), this.annotationMode, thin, selected);
	}

	private Vector getAnnotationsMasked(boolean thin)
	{
		return filterPageObjects(this.getCurrentPageObjects(),
			this.getVisibleMask(thin), this.annotationMode, thin, false);
	}

	public final Vector getAnnotationsAll()
	{
		return filterPageObjects(this.getAnnotationList(),
			this.getVisibleMask(true), this.annotationMode, true, false);
	}

	/** Filter channels for the given mode and mask, sorted by channel index */
	public static Vector filterPageObjects(Vector source, long selectedMask, int annotationMode,
			boolean thin, boolean selected)
	{
		Vector result = new Vector();
		for (int i = 0; i < source.size(); i++)
		{
			ColorChannel channel = (ColorChannel)source.get(i);
			if ((!thin || !channel.b(annotationMode))
				&& (!selected || (channel.i & selectedMask) != 0L))
			{
				int ofs = 0;
				for (int j = 0; j < result.size() && ((ColorChannel)result.get(j)).g <= channel.g; j++)
				{
					ofs++;
				}
				result.insertElementAt(channel, ofs);
			}
		}
		return result;
	}

	public final Vector getAnnotationList()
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
			ChannelFileGroup first = (ChannelFileGroup)source.get(i);
			boolean paired = false;
			for (int j = 0; j < result.size(); j++)
			{
				ChannelFileGroup other = (ChannelFileGroup)result.get(j);
				if (!other.b(first))
				{
					continue;
				}
				// Merge only same monochrome/colored channels
				if ((other.h & 0x0001) != (first.h & 0x0001))
				{
					continue;
				}
				if (!other.e())
				{
					ChannelFileGroup newGroup = new ChannelFileGroup(other);
					result.insertElementAt(newGroup, j);
					newGroup.a(other);
					other = newGroup;
				}
				result.insertElementAt(first, j + other.g() + 1);
				other.a(first);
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
			ChannelFileGroup obj = (ChannelFileGroup)result.get(i);
			obj.e(i);
		}
		return result;
	}

	private static boolean anyNonEmpty(Vector cachedObjects)
	{
		for (int i = 0; i < cachedObjects.size(); i++)
		{
			ColorChannel item = (ColorChannel)cachedObjects.get(i);
			if (item.A())
			{
				return true;
			}
		}
		return false;
	}

	/** Show the channel dialog */
	public final void openEditor()
	{
		Vector chans;
		if ((chans = this.getCurrentPageObjects()).size() > 0)
		{
			if (this.pageDialogBusy)
			{
				return;
			}
			this.pageDialogBusy = true;
			try
			{
				this.notifyWaitCursor(true);
				this.setLookAndFeel();
				ChannelMapDialog dialog;
				try
				{
					Page page = this.currentPage;
					dialog = new ChannelMapDialog(chans,
						this.getColorMatchDepth(),
						page.a(0),
						page.a(1),
						this.getFrame().m(), false, this.settings.b(29, true), true);
				}
				finally
				{
					this.restoreLookAndFeel();
					this.notifyWaitCursor(false);
				}

				dialog.setLocationRelativeTo(this.getFrame().m());
				dialog.setVisible(true);
				if (!dialog.c)
				{
					this.panel.k_2.a.a(dialog.e,
						this.getCurrentPageObjects(),
						dialog.d,
						this.getColorMatchDepth());
					if (ChannelMapDialog.a)
					{
						this.settings.c(28, dialog.d);
					}
					this.settings.c(29, dialog.b);
				}
				Dialogs.a.a();
			}
			catch (Throwable e)
			{
				Dialogs.a(this.panel, Messages.b("ChanEditError"), e);
			}
			this.pageDialogBusy = false;
		}
	}

	public final int getDisplayMode()
	{
		return this.displayMode;
	}

	public final boolean isLocalFlag()
	{
		return this.flipped;
	}

	/** Display orientation plus 4 when flipped */
	private int getBorderMode()
	{
		return this.getDisplayMode() + (this.isLocalFlag() ? 4 : 0);
	}

	public final boolean isRotated()
	{
		return this.rotated;
	}

	public final boolean isShowGrid()
	{
		return this.showGrid;
	}

	public final int getGridSize()
	{
		return this.gridSize;
	}

	public final boolean isShowMarks()
	{
		return this.showMarks;
	}

	public final ViewSettings2 getOverlayOptions()
	{
		return this.overlayOptions;
	}

	/** Remove parameters for annotations to be deleted */
	private String buildRemoveParams()
	{
		StringBuffer xml = new StringBuffer();
		Iterator it = this.pageResults0[0].iterator();
		while (it.hasNext())
		{
			Annotation item = (Annotation)it.next();
			if (item.b(false) && item.s() && item.r())
			{
				xml.append("&remove=");
				xml.append(item.J);
			}
		}
		return xml.toString();
	}

	/** Calculate border coordinate aligned with image origin */
	private Point2D.Double getBorderPoint(boolean secondSide, boolean linked)
	{
		Point2D.Double border = new Point2D.Double(0.0, this.currentResult.l.b);
		if (!this.isImageModeOn())
		{
			if (secondSide)
			{
				if (this.secondImage != null)
				{
					Point2D.Double offset = new Point2D.Double(this.secondImage.f, this.secondImage.g);
					this.secondImage.j.transform(offset, border);
				}
			}
			else if (this.normalImage != null)
			{
				Point2D.Double offset = new Point2D.Double(this.normalImage.f, this.normalImage.g);
				this.normalImage.j.transform(offset, border);
			}
		}
		else
		{
			if (secondSide)
			{
				if (linked)
				{
					if (this.currentPage.bf() == null)
					{
						return border;
					}
					border.x = this.currentPage.bf().a.x;
					border.y = this.currentPage.bf().b.y;
				}
				else
				{
					if (this.currentPage.aZ() == null)
					{
						return border;
					}
					border.x = this.currentPage.aZ().a.x;
					border.y = this.currentPage.aZ().b.y;
				}
			}
			else if (linked)
			{
				if (this.currentPage.be() == null)
				{
					return border;
				}
				border.x = this.currentPage.be().a.x;
				border.y = this.currentPage.be().b.y;
			}
			else
			{
				if (this.currentPage.aX() == null)
				{
					return border;
				}
				border.x = this.currentPage.aX().a.x;
				border.y = this.currentPage.aX().b.y;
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
			if (item.b(false) && !item.ac)
			{
				xml.append(item.b(this.getBorderPoint(false, false),
					this.currentPage.bp()));
			}
		}
		return xml.toString();
	}

	/** Whether any annotation has unsaved changes */
	public final boolean hasPendingAnnotations(boolean currentPageOnly)
	{
		boolean result = false;
		Iterator it = this.pageResults0[0].iterator();
		while (it.hasNext())
		{
			Annotation item = (Annotation)it.next();
			if (item.b(currentPageOnly) && (!item.s() || item.r()))
			{
				result = true;
				break;
			}
		}
		return result;
	}

	/** Retrieve annotations of a page from the server */
	private static ItemList fetchAnnotations(ClientConfig server, int queryId,
		Page page, String key, Vector stack, Point2D.Double size, Point2D.Double offset,
		boolean titlePresent, boolean singlePage, boolean outdated, ImageViewController controller)
		throws Exception
	{
		String params = titlePresent ? page.k(singlePage) : page.a(singlePage, 0, null);
		if (singlePage)
		{
			params += "&afs=1";
		}
		Block block;
		boolean haveTitle;
		synchronized (server)
		{
			Reader input = server.a(11, params);
			MarkupReader buffer = new MarkupReader(input);
			block = Node2.a(buffer);
			haveTitle = titlePresent || outdated;
		}
		return Annotation.a(block,
			queryId, key, stack, haveTitle, size, offset,
			titlePresent ? page.ai() : page.ag(), controller);
	}

	/** Distribute annotations into the lists of their sets */
	private static void distributeAnnotations(ItemList[] lists,
		ItemList partialUserSet)
	{
		Iterator it = partialUserSet.iterator();
		while (it.hasNext())
		{
			Annotation item = (Annotation)it.next();
			if (lists[item.I] == null)
			{
				lists[item.I] = new ItemList();
			}
			lists[item.I].add(item);
		}
	}

	public final void resetAnnotations()
	{
		for (int i = 0; i < this.pageResults0[0].size(); i++)
		{
			Annotation item = (Annotation)this.pageResults0[0].get(i);
			item.d();
		}
	}

	/** Duplicate the tree of the selected annotation */
	public final void duplicateAnnotation() throws Exception
	{
		if (this.selectedAnnotation == null)
		{
			return;
		}
		if (!this.checkCanLeave(this.selectedAnnotation.c()))
		{
			return;
		}
		this.resetAnnotations();

		Annotation prop = this.selectedAnnotation.a();

		Annotation newRecord = new Annotation(prop.m(), prop.n(), "",
			prop.H, this.settings.k(), null, null, false, this, this.settings);
		newRecord.a(prop.u(), true);

		this.addAnnotation(newRecord);

		Vector outlines = new Vector();
		this.collectRelated(prop, outlines);

		for (int j = 0; j < outlines.size(); j++)
		{
			Annotation link = (Annotation)outlines.get(j);
			if (link != prop)
			{
				Annotation newLink = new Annotation(link.m(), link.n(), "",
					link.H, this.settings.k(), null, null, false, this, this.settings);
				newLink.a(newRecord);
				this.addAnnotation(newLink);
			}
		}
	}

	public final void editAnnotation() throws Exception
	{
		if (this.selectedAnnotation == null)
		{
			return;
		}
		if (!this.checkCanLeave(this.selectedAnnotation.c()))
		{
			return;
		}
		this.resolveAnnotation(this.selectedAnnotation).c().d();
	}

	/** Copy note text of the selected annotation */
	public final void copyAnnotationText() throws Exception
	{
		if (this.selectedAnnotation == null)
		{
			return;
		}
		Annotation prop = this.resolveAnnotation(this.selectedAnnotation);
		if (prop.W == null)
		{
			return;
		}
		if (prop.c() != null)
		{
			prop.c().e();
			return;
		}
		String popupText = prop.W.b();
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
				? select.J : null;
			boolean pending;
			if (!(pending = this.hasPendingAnnotations(false))
				|| this.checkCanLeave(this.getFrame()))
			{
				this.saveAnnotations(true, true, loadedSelection);
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			Dialogs.a(this.getFrame(), Messages.b("AnnUpdateError"), e);
		}
	}

	private boolean isApprovalAllowed()
	{
		if (this.settings.q() && this.settings.c() == 0)
		{
			return false;
		}
		return true;
	}

	/** Save annotations of the current page to the server */
	public final void saveAnnotations(boolean triggerRefresh, boolean releaseRequired,
		String loadedSelection) throws Exception
	{
		if (triggerRefresh && this.documentSession != null
			&& this.currentPage instanceof IconFactory
			&& !((IconFactory)this.currentPage).Z())
		{
			if (this.documentSession != null && !this.documentSession.h)
			{
				this.documentSession.b();
			}
			if (this.isApprovalAllowed())
			{
				((IconFactory)this.currentPage).e(false);
			}
			if (!this.checkCanLeave(this.getFrame()))
			{
				return;
			}
		}
		String params = this.currentPage.aI();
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
				if (item.b(true) && !item.b()
					&& (!item.s() || item.r()))
				{
					if (this.currentPage.aK())
					{
						xml.append(this.currentPage.aS() + ": ");
					}
					xml.append(item.J());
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
			Reader stream = this.server.a(12, params,
				st != null ? st.toString() : null);
			if (releaseRequired)
			{
				MarkupReader buffer = new MarkupReader(stream);
				Iterator listIt = this.pageResults0[0].iterator();
				while (listIt.hasNext())
				{
					Annotation item = (Annotation)listIt.next();
					item.e();
				}
				Block block = Node2.a(buffer);
				stream.close();
				boolean active = this.pageResults0[0] == this.visibleAnnotations;
				this.pageResults0[0] = Annotation.a(
					block, 0, this.settings.k(),
					this.settings.k_2, this.settings.p(),
					this.getBorderPoint(false, false),
					this.currentPage.bp(),
					this.currentPage.ag(), this);
				if (active)
				{
					this.visibleAnnotations = this.pageResults0[0];
					if (loadedSelection != null)
					{
						this.selectAnnotationFull(this.findAnnotationById(loadedSelection), false, false, false, false, true);
					}
					else
					{
						this.selectAnnotation((Annotation)null);
					}
					boolean haveFilter;
					if (!(haveFilter = this.settings.b(68, false)))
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

	/** Prompt text when there are details to save */
	public final String getSavePrompt()
	{
		String prompt = null;
		if (this.hasPendingAnnotations(false) && this.checkCanLeave(this.panel))
		{
			prompt = Messages.b("AnnSavePrompt2");
		}
		return prompt;
	}

	/** Offer to save pending annotations; returns whether the user may proceed */
	public final boolean promptSaveAnnotations(Component popupParent, boolean releaseRequired)
	{
		if (this.hasPendingAnnotations(false) && this.checkCanLeave(popupParent)
			&& Dialogs.a(popupParent, Messages.b("AnnSavePrompt"),
			Messages.b("AnnSaveTitle"), 0) == 0)
		{
			try
			{
				this.saveAnnotations(true, releaseRequired, (String)null);
			}
			catch (Throwable e)
			{
				Dialogs.a(popupParent, Messages.b("AnnServerSaveError"), e);
			}
		}
		if (this.settings.a())
		{
			AnnotationState state;
			if (!(state = new AnnotationState(this.pageResults0[0]))
				.userSubmittedAnnotation(this.settings.k(), true, false))
			{
				return true;
			}
			return false;
		}
		return true;
	}

	public final boolean hasReviewedAll(String backendId)
	{
		AnnotationState state;
		return (state = new AnnotationState(this.pageResults0[0]))
			.userReviewedAllAnnotations(backendId);
	}

	public final boolean canProceed()
	{
		int requiredApprovals;
		if ((requiredApprovals = this.settings.b()) != 0)
		{
			if (this.isCurrentPageMarked() && !this.isCurrentPageLoaded())
			{
				return true;
			}
			AnnotationState state = new AnnotationState(this.pageResults0[0]);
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
				user = this.settings.k();
			}
			submitted = state.userSubmittedAnnotation(user, true, false);
			return submitted;
		}
		return true;
	}

	public final String getAppChangedPrompt()
	{
		String prompt = null;
		if (this.documentSession != null && !this.documentSession.h
			&& this.documentSession.i.e() && this.documentSession.i.f())
		{
			prompt = Messages.b("AppChangedPrompt2");
		}
		return prompt;
	}

	public final void promptUpdate(Component popupParent, boolean releaseRequired)
	{
		if (this.documentSession != null && !this.documentSession.h
			&& this.documentSession.i.e() && this.documentSession.i.f()
			&& Dialogs.a(popupParent, Messages.b("AppChangedPrompt"),
				Messages.b("AppTitle"), 0) == 0)
		{
			try
			{
				this.documentSession.a(releaseRequired);
				return;
			}
			catch (Throwable e)
			{
				Dialogs.a(popupParent, Messages.b("AppServerUpdateError"), e);
				return;
			}
		}
	}

	private void closeSession() throws Exception
	{
		if (this.documentSession != null)
		{
			try
			{
				this.documentSession.b();
				this.execute();
				return;
			}
			catch (Exception e)
			{
				Dialogs.b(this.getFrame(), Messages.b("AppNoSessionError"),
					Messages.b("AppTitle"), 1);
				throw e;
			}
		}
	}

	private boolean isIdUnused(String id)
	{
		if (this.findAnnotationById(id) == null)
		{
			return true;
		}
		return false;
	}

	public final void updateSession(boolean release)
	{
		this.panel.g(release);
	}

	public final void refreshFromSession()
	{
		if (this.documentSession != null)
		{
			this.panel.b(this.documentSession.i());
		}
	}

	public final void resetSession()
	{
		if (this.documentSession != null
			&& Dialogs.a(this.panel, Messages.b("ResetWarning"),
				Messages.b("ResetTitle"), 2) == 0)
		{
			this.panel.c(this.documentSession.j());
		}
	}

	public final Color getBackgroundColor()
	{
		return this.backgroundColor;
	}

	public final ViewRegion getViewRegion()
	{
		return this.viewRegion;
	}

	public final boolean isColorMatched()
	{
		return this.colorMatched;
	}

	public final Color getPrimaryColor()
	{
		return this.primaryColor;
	}

	public final Color getSecondaryColor()
	{
		return this.secondaryColor;
	}

	public final Color getMarginColor()
	{
		return this.marginColor;
	}

	public final Color getMarkColor()
	{
		return this.markColor;
	}

	public final Color getRulerColor()
	{
		return this.rulerColor;
	}

	private void notifyOverlay() throws Exception
	{
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewSettingsListener l = (ViewSettingsListener)e.nextElement();
			l.a(this.overlayOptions);
		}
	}

	private void notifySeam() throws Exception
	{
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewSettingsListener l = (ViewSettingsListener)e.nextElement();
			l.a(this.seamless, this.seamOverlap, this.seamVertical, this.seamColor, this.seamRect);
		}
	}

	private void notifyCollation() throws Exception
	{
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewSettingsListener l = (ViewSettingsListener)e.nextElement();
			l.d(this.documentChanged);
		}
	}

	private void notifyDisplay() throws Exception
	{
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewSettingsListener l = (ViewSettingsListener)e.nextElement();
			l.a(this.displayMode, this.flipped, this.rotated);
		}
	}

	private void notifyMarginSettings() throws Exception
	{
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewSettingsListener l = (ViewSettingsListener)e.nextElement();
			l.a(this.showGrid, this.gridSize, this.marginColor, this.markColor);
		}
	}

	private void notifyShowMarks() throws Exception
	{
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewSettingsListener l = (ViewSettingsListener)e.nextElement();
			l.c(this.showMarks);
		}
	}

	private void notifyBackground() throws Exception
	{
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewSettingsListener l = (ViewSettingsListener)e.nextElement();
			l.a(this.backgroundColor);
		}
	}

	private void notifyViewRegion() throws Exception
	{
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewSettingsListener l = (ViewSettingsListener)e.nextElement();
			l.a(this.viewRegion);
		}
	}

	private void notifyRulers() throws Exception
	{
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewSettingsListener l = (ViewSettingsListener)e.nextElement();
			l.a(this.colorMatched, this.primaryColor, this.secondaryColor);
		}
	}

	private void notifyDiffColors() throws Exception
	{
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewSettingsListener l = (ViewSettingsListener)e.nextElement();
			l.a(this.diffColors);
		}
	}

	private void notifyFilters(boolean current, boolean scroll, boolean filter, boolean update, boolean autoScroll) throws Exception
	{
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewSettingsListener l = (ViewSettingsListener)e.nextElement();
			l.a(current, scroll, filter, update, autoScroll);
		}
	}

	/** Update session and approval state of the other pages of the document */
	public final void notifyAllLoaded() throws Exception
	{
		if (this.documentSession != null)
		{
			try
			{
				this.notifyWaitCursor(true);
				this.documentSession.e();
			}
			finally
			{
				this.notifyWaitCursor(false);
			}
		}

		if (this.isCurrentPageMarked() && !this.isCurrentPageLoaded())
		{
			PageSet pages = this.currentPage.aM();
			Vector pageList = pages.a;
			for (int i = 0; i < pageList.size(); i++)
			{
				Page other = (Page)pageList.get(i);
				if (this.currentPage != other)
				{
					if (DebugLog.a)
					{
						DebugLog.b("Updating page approval state in page " + other
							+ " to " + this.currentPage.P());
					}
					other.b(this.currentPage.Q());
					other.a(this.currentPage.P());
					other.d(this.currentPage.S());
					other.c(this.currentPage.R());
				}
			}
		}

		this.execute();
		if (this.settings.x)
		{
			// Request list update later
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					try
					{
						ImageViewController.this.refreshFromSession();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
	}

	public final void execute() throws Exception
	{
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewSettingsListener l = (ViewSettingsListener)e.nextElement();
			l.b();
		}
	}

	private void notifyPageChanged() throws Exception
	{
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewSettingsListener l = (ViewSettingsListener)e.nextElement();
			l.c();
		}
	}

	private void notifyAnnotationMode() throws Exception
	{
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewSettingsListener l = (ViewSettingsListener)e.nextElement();
			l.a(this.annotationMode, this.diffMode, this.annotationSet);
			l.a(this.annotationMode, this.diffMode);
			l.a(this.annotationMode);
		}
	}

	private void notifyMode() throws Exception
	{
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewSettingsListener l = (ViewSettingsListener)e.nextElement();
			l.b(this.diffMode);
		}
	}

	private void notifyAnnotationSet() throws Exception
	{
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewSettingsListener l = (ViewSettingsListener)e.nextElement();
			l.c(this.annotationSet);
		}
	}

	private void notifyZoom() throws Exception
	{
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewSettingsListener l = (ViewSettingsListener)e.nextElement();
			l.d(this.zoomLevel);
		}
	}

	private void notifyMarkerOptions() throws Exception
	{
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewSettingsListener l = (ViewSettingsListener)e.nextElement();
			l.e(this.markerOptions);
		}
	}

	private void notifyVisibleMask() throws Exception
	{
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewSettingsListener l = (ViewSettingsListener)e.nextElement();
			l.a(this.visibleMask);
		}
	}

	private void notifyDiffSource() throws Exception
	{
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewSettingsListener l = (ViewSettingsListener)e.nextElement();
			l.f(this.currentResult.l.p);
		}
	}

	private void notifyImageSize(boolean refresh) throws Exception
	{
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewSettingsListener l = (ViewSettingsListener)e.nextElement();
			l.b(refresh);
		}
	}

	public final void notifyImageSelectionChanged(boolean selected) throws Exception
	{
		if (DebugLog.a)
		{
			String message = "notifyImageSelectionChanged(" + selected + ")";
		}
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewSettingsListener l = (ViewSettingsListener)e.nextElement();
			l.a(selected);
		}
	}

	private void notifyPageListChanged(Page page) throws Exception
	{
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewSettingsListener l = (ViewSettingsListener)e.nextElement();
			l.a(page);
		}
	}

	private void notifyPageType() throws Exception
	{
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewSettingsListener l = (ViewSettingsListener)e.nextElement();
			l.a();
		}
	}

	private void notifyColorMatching() throws Exception
	{
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewSettingsListener l = (ViewSettingsListener)e.nextElement();
			l.g(this.colorMatching);
		}
	}

	/** Send a comment to the session, split into parts of at most 500 characters */
	private void sendComment(String message) throws Exception
	{
		if (this.documentSession != null && !this.documentSession.h)
		{
			if (DebugLog.a)
			{
				DebugLog.b(message.replaceAll("<BR>", "\n"));
			}
			if (message.length() > 500)
			{
				if (DebugLog.a)
				{
					DebugLog.b("Comment message too long; will be split");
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
								this.documentSession.a(null, message, false);
								message = "";
							}
							message = message + lines[i] + "<BR>";
						}
					}
				}
			}
			this.documentSession.a(null, message, false);
		}
	}

	public final String getDocumentPath() throws Exception
	{
		if (this.currentPage == null)
		{
			return null;
		}
		if (this.documentSession != null)
		{
			return this.documentSession.h();
		}
		String path = null;
		if (this.currentPage.aC() != null)
		{
			path = this.currentPage.aC() + (this.currentPage.az() != null ? this.currentPage.az() : "");
		}
		else if (this.currentPage.ar() != null)
		{
			path = this.currentPage.ar();
		}
		if (path != null)
		{
			if (this.currentPage.aD() != null)
			{
				path = path + this.currentPage.aD() + (this.currentPage.ay() != null ? this.currentPage.ay() : "");
			}
			else if (this.currentPage.av() != null)
			{
				path = path + this.currentPage.av();
			}
		}
		if (this.currentPage.m() != null)
		{
			path = path == null ? this.currentPage.m() : path + this.currentPage.m();
		}
		return Page.u(path);
	}

	public final boolean isPrintNeeded()
	{
		if (this.currentPage != null && this.currentPage.r())
		{
			return true;
		}
		return false;
	}

	private boolean hasSessionDocuments()
	{
		if (this.currentPage != null && this.currentPage instanceof IconFactory && ((IconFactory)this.currentPage).E())
		{
			return true;
		}
		return false;
	}

	private boolean hasSessionPages()
	{
		if (this.currentPage != null && this.currentPage instanceof IconFactory
			&& ((IconFactory)this.currentPage).h() && ((IconFactory)this.currentPage).s())
		{
			return true;
		}
		return false;
	}

	public final int getAnnotationMode()
	{
		return this.annotationMode;
	}

	public final boolean setAnnotationMode(int mode) throws Exception
	{
		if (mode == this.annotationMode)
		{
			return false;
		}
		switch (this.annotationMode)
		{
		case 9:
			this.setPrintMode(0);
			break;
		case 10:
		case 11:
			if (!CodeChecks.f(mode))
			{
				this.modeTimer.stop();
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
		String selectedId = this.getSelectedAnnotation() != null ? this.getSelectedAnnotation().J : null;
		this.annotationMode = mode;
		if (!this.setDiffMode(newDiffMode, false) && selectedId != null)
		{
			this.selectAnnotationFull(this.findAnnotationById(selectedId), true, false, false, false, true);
		}
		switch (mode)
		{
		case 9:
			this.setPrintMode(1);
			break;
		case 10:
		case 11:
			if (this.modeTimer == null)
			{
				// Alternates between the two timed diff modes
				this.modeTimer = new Timer(1000, new ActionListener()
				{
					public void actionPerformed(ActionEvent event)
					{
						try
						{
							if (ImageViewController.this.getFrame().g.H())
							{
								return;
							}
							if (ImageViewController.this.annotationMode == 10)
							{
								ImageViewController.this.setAnnotationMode(11);
								return;
							}
							if (ImageViewController.this.annotationMode == 11)
							{
								ImageViewController.this.setAnnotationMode(10);
							}
						}
						catch (Exception e)
						{
							DebugLog.b("Timed diff mode change failed: " + e.getMessage());
						}
					}
				});
				this.modeTimer.stop();
			}
			this.modeTimer.restart();
			break;
		default:
			break;
		}
		this.notifyAnnotationMode();
		return true;
	}

	public final void disposeModeTimer()
	{
		if (this.modeTimer != null)
		{
			this.modeTimer.stop();
			ActionListener[] actionListeners;
			if ((actionListeners = this.modeTimer.getActionListeners()) != null)
			{
				for (int i = 0; i < actionListeners.length; i++)
				{
					this.modeTimer.removeActionListener(actionListeners[i]);
				}
			}
			this.modeTimer = null;
		}
	}

	public final void toggleAnnotationMode() throws Exception
	{
		if (!this.isPrintNeeded())
		{
			return;
		}
		this.setAnnotationMode(this.annotationMode == 0 ? 1 : 0);
	}

	public final int getDiffMode()
	{
		return this.diffMode;
	}

	/** Switch the annotation source, offering to save pending own annotations */
	final boolean setDiffMode(int mode, boolean notify) throws Exception
	{
		if (mode == this.diffMode)
		{
			return false;
		}
		String selectedId = this.getSelectedAnnotation() != null ? this.getSelectedAnnotation().J : null;
		switch (this.diffMode)
		{
		case 0:
		case 2:
			this.deactivateAnnotations();
			break;
		case 1:
			{
				boolean saved = false;
				if (this.hasPendingAnnotations(false) && this.checkCanLeave(this.panel)
					&& Dialogs.a(this.panel, Messages.b("AnnSavePrompt"), Messages.b("AnnSaveTitle"), 0) == 0)
				{
					try
					{
						this.saveAnnotations(true, true, (String)null);
						saved = true;
					}
					catch (Throwable e)
					{
						Dialogs.a(this.panel, Messages.b("AnnServerSaveError"), e);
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
			this.visibleAnnotations = this.pageResults0[this.annotationSet];
			if (selectedId != null)
			{
				this.selectAnnotationFull(this.findAnnotationById(selectedId), true, false, false, false, true);
				break;
			}
			this.selectAnnotation((Annotation)null);
			break;
		case 2:
			this.visibleAnnotations = this.pageResults1[this.annotationSet];
			if (selectedId != null)
			{
				this.selectAnnotationFull(this.findAnnotationById(selectedId), true, false, false, false, true);
				break;
			}
			this.selectAnnotation((Annotation)null);
			break;
		default:
			break;
		}
		this.diffMode = mode;
		if (notify)
		{
			this.notifyMode();
		}
		return true;
	}

	public final int getAnnotationSet()
	{
		return this.annotationSet;
	}

	/** Switch the annotation set, offering to save pending annotations of the default set */
	final boolean setAnnotationSet(int set, boolean notify) throws Exception
	{
		if (set == this.annotationSet)
		{
			return false;
		}
		String selectedId = this.getSelectedAnnotation() != null ? this.getSelectedAnnotation().J : null;
		switch (this.annotationSet)
		{
		case 0:
			{
				boolean saved = false;
				if (this.hasPendingAnnotations(false) && this.checkCanLeave(this.panel)
					&& Dialogs.a(this.panel, Messages.b("AnnSavePrompt"), Messages.b("AnnSaveTitle"), 0) == 0)
				{
					try
					{
						this.saveAnnotations(true, true, (String)null);
						saved = true;
					}
					catch (Throwable e)
					{
						Dialogs.a(this.panel, Messages.b("AnnServerSaveError"), e);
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
			this.visibleAnnotations = this.diffMode == 1 ? this.pageResults0[set]
				: this.diffMode == 2 ? this.pageResults1[set] : this.allAnnotations;
			if (selectedId != null)
			{
				this.selectAnnotationFull(this.findAnnotationById(selectedId), true, false, false, false, true);
				break;
			}
			this.selectAnnotation((Annotation)null);
			break;
		default:
			this.visibleAnnotations = this.allAnnotations;
			this.selectAnnotation((Annotation)null);
			break;
		}
		this.annotationSet = set;
		if (notify)
		{
			this.notifyAnnotationSet();
		}
		return true;
	}

	public final int getChannelDiffMode()
	{
		return this.currentResult.l.p;
	}

	public final boolean setChannelDiffMode(int mode) throws Exception
	{
		if (mode == this.currentResult.l.p)
		{
			return false;
		}
		this.currentResult.l.p = mode;
		this.settings.c(5, mode);
		this.notifyDiffSource();
		return true;
	}

	public final void updateChannelPairs() throws Exception
	{
		this.updateMatchingPairs();
		this.notifyPageType();
	}

	public final void setZoomLevel(int level) throws Exception
	{
		if (level != this.zoomLevel)
		{
			this.zoomLevel = level;
			this.deactivateAnnotations();
			this.notifyZoom();
		}
	}

	public final int getZoomLevel()
	{
		return this.zoomLevel;
	}

	public final void setMarkerOptions(int options) throws Exception
	{
		if (options != this.markerOptions)
		{
			this.markerOptions = options;
			this.settings.c(56, options);
			this.notifyMarkerOptions();
		}
	}

	public final void setMarkerBase(int base) throws Exception
	{
		this.setCombinedOptions(base, this.isMarkerFlagSet());
	}

	public final void setMarkerFlag(boolean flagged) throws Exception
	{
		this.setCombinedOptions(this.getMarkerBase(), flagged);
	}

	public final int getMarkerOptions()
	{
		return this.markerOptions;
	}

	private void setCombinedOptions(int base, boolean flagged) throws Exception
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

	public final void setVisibleMask(long newSubset) throws Exception
	{
		if (newSubset != this.visibleMask)
		{
			this.visibleMask = newSubset;
			this.notifyVisibleMask();
		}
	}

	private long getVisibleMaskValue()
	{
		return this.visibleMask;
	}

	public final int getColorMatchDepth()
	{
		return this.colorMatching;
	}

	/** Set color matching depth and update the channel pairs */
	public final void setColorMatching(int matching) throws Exception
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
			if ((chan = this.getPageAt(i)).r())
			{
				chan.h &= 1;
				chan.i = 1L << bit;
				bit++;
			}
		}
		int index = 0;
		for (int i = 0; i < this.getPageCount(); i++)
		{
			ColorChannel first;
			if ((first = this.getPageAt(i)).r())
			{
				int j = i + 1;
				int otherBit = index + 1;
				while (j < this.getPageCount())
				{
					ColorChannel other;
					if (!(other = this.getPageAt(j)).r() || other.i != 1L << otherBit
						|| (first.h & 1) == (other.h & 1) || !first.a(other, this.colorMatching))
					{
						otherBit++;
						j++;
						continue;
					}
					first.i |= 1L << otherBit;
					other.i |= 1L << index;
					first.h |= 2;
					other.h |= 2;
					break;
				}
				index++;
			}
		}
	}

	public final int getAnnotationSetValue()
	{
		return this.currentResult.k_2;
	}

	/** Pick diff colors; 3 restores the defaults */
	public final void setColorFlag(int id) throws Exception
	{
		if (id < 3)
		{
			if (!this.chooseColor(this.diffColors[id < 2 ? id : 0],
				Messages.b("DiffColorPrompt")))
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
				this.setDiffColors(newColors);
			}
		}
		else
		{
			this.setDiffColors(BitmapSettings.t);
		}
		Dialogs.a.a();
	}

	public final boolean isImageReady()
	{
		return this.imageReady;
	}

	public final boolean isImageModeOn()
	{
		if (this.currentPage != null && this.currentPage.aG())
		{
			return true;
		}
		return false;
	}

	public final boolean isDocumentMode()
	{
		if (this.currentPage != null && this.currentPage.aE())
		{
			return true;
		}
		return false;
	}

	public final boolean isDpiMode()
	{
		if (this.isImageModeOn() && (this.getAnnotationSetValue() == 0
			|| this.getAnnotationSetValue() == 1))
		{
			return true;
		}
		return false;
	}

	public final boolean canPrint()
	{
		if (this.isImageReady()
			&& this.getPreviewXml() != null
			&& this.overlayOptions.g != 0)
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
			layers.add(this.getPageAt(i).n);
		}
		return layers;
	}

	public final Color getSeamColorValue()
	{
		return this.seamColor;
	}

	public final Bounds getSeamRect()
	{
		return this.seamRect;
	}

	/** Page rectangle for the given mode */
	public final Bounds getSeamValues(int mode)
	{
		Bounds result;
		if ((result = mode == 1
				? this.currentPage.aZ()
				: this.currentPage.aX()) == null)
		{
			result = this.getCurrentPageObjectsBounds().c();
		}
		return result;
	}

	public final void pickSeamColor() throws Exception
	{
		if (!this.chooseColor(this.seamColor, Messages.b("SeamColorPrompt")))
		{
			return;
		}
		this.setSeamColor(this.colorChooser.getColor());
		Dialogs.a.a();
	}

	public final Color pickColorForAnnotation(Color initial) throws Exception
	{
		this.chooseColor(initial, Messages.b("AnnSelectColorTitle"));
		Dialogs.a.a();
		return this.colorChooser.getColor();
	}

	public final void setShowGrid(boolean newMode) throws Exception
	{
		if (this.showGrid != newMode)
		{
			this.showGrid = newMode;
			this.settings.c(12, newMode);
			this.notifyMarginSettings();
		}
	}

	/** Select grid mode: 0 off, 1 on, 2 on with second grid size */
	public final void setGridMode(int newMode) throws Exception
	{
		boolean changed = false;
		boolean gridOn = newMode > 0;
		int newSize = newMode == 2 ? 1 : 0;

		if (this.showGrid != gridOn)
		{
			this.showGrid = gridOn;
			this.settings.c(12, gridOn);
			changed = true;
		}
		if (gridOn && this.gridSize != newSize)
		{
			this.gridSize = newSize;
			this.settings.c(47, newSize);
			changed = true;
		}
		if (changed)
		{
			this.notifyMarginSettings();
		}
	}

	private void setMarginColor(Color newColor) throws Exception
	{
		if (this.marginColor.equals(newColor))
		{
			return;
		}
		this.marginColor = newColor;
		this.settings.c(94, this.marginColor.getRGB());
		this.notifyMarginSettings();
	}

	private void setMarkColor(Color newColor) throws Exception
	{
		if (this.markColor.equals(newColor))
		{
			return;
		}
		this.markColor = newColor;
		this.settings.c(95, this.markColor.getRGB());
		this.notifyMarginSettings();
	}

	/** Update grid, margin and mark settings in one call */
	public final void setMarginSettings(boolean showGrid, int gridSize,
		Color marginColor, Color markColor) throws Exception
	{
		boolean changed = false;

		if (this.showGrid != showGrid)
		{
			this.showGrid = showGrid;
			this.settings.c(12, showGrid);
			changed = true;
		}
		if (this.gridSize != gridSize)
		{
			this.gridSize = gridSize;
			this.settings.c(47, gridSize);
			changed = true;
		}
		if (!this.marginColor.equals(marginColor))
		{
			this.marginColor = marginColor;
			this.settings.c(94, this.marginColor.getRGB());
			changed = true;
		}
		if (!this.markColor.equals(markColor))
		{
			this.markColor = markColor;
			this.settings.c(95, this.markColor.getRGB());
			changed = true;
		}
		if (changed)
		{
			this.notifyMarginSettings();
		}
	}

	/** Change margin or mark color; 3 restores the defaults */
	public final void pickMarginColor(int id) throws Exception
	{
		Color newMargin = this.accentBlue;
		Color newMark = this.accentOrange;

		if (id != 3)
		{
			if (!this.chooseColor(id == 0 ? this.marginColor : this.markColor,
				Messages.b("ToolMarginsColorPrompt")))
			{
				return;
			}
			newMark = id != 0 ? this.colorChooser.getColor() : this.markColor;
			newMargin = id != 1 ? this.colorChooser.getColor() : this.marginColor;
		}
		this.setMarginSettings(this.showGrid, this.gridSize, newMargin, newMark);
		Dialogs.a.a();
	}

	/** Open file and update the page entry */
	public final Page openFile(File f, boolean diffOnly, Page sourceEntry,
		boolean liveImport, Boolean protectedMode) throws FormattedException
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
						throw new FormattedException(
							Messages.a("LocateReadError",
							new Object[] {locate.getPath()}) + " : " + e.getMessage());
					}
				}
			}

			if (diffOnly)
			{
				if (DebugLog.a)
				{
					DebugLog.b("Open diff file: " + path);
				}
				if (!f.getPath().equals(sourceEntry.aD()))
				{
					sourceEntry.j(path);
					if (protectedMode != null)
					{
						sourceEntry.u(protectedMode.booleanValue());
					}
					sourceEntry.r(f.getPath());
				}
			}
			else
			{
				if (DebugLog.a)
				{
					DebugLog.b("Open file: " + path);
				}
				if (sourceEntry.aG() && liveImport)
				{
					boolean raster = protectedMode != null
						? protectedMode.booleanValue() : Page.ak();
					sourceEntry = new Page(null, path, null, null, null, null, null, this.settings.j, null, null,
						raster, raster, true, false, null, null);
				}
				else
				{
					sourceEntry.i(path);
					if (protectedMode != null)
					{
						sourceEntry.t(protectedMode.booleanValue());
					}
					sourceEntry.a(this.settings.j);
				}
				sourceEntry.o(f.getPath());
			}
			if (!liveImport)
			{
				try
				{
					String params = diffOnly ? sourceEntry.aJ() : sourceEntry.aI();
					if (this.settings.c && !this.isDebugMode())
					{
						params += "&afs=1";
					}
					ServerResult result;
					if ((result = this.server.b(15, params)).af.ar() == null && !this.settings.u)
					{
						throw new FormattedException(
							Messages.b("FileOpenErrorNoViewFile"));
					}
					if (result.af != null)
					{
						if (diffOnly)
						{
							Integer prevPage = sourceEntry.aO();
							Integer totalEditable = sourceEntry.aQ();

							sourceEntry.j(result.af.ar());
							sourceEntry.r(f.getPath());

							sourceEntry.b(result.af.aA());
							sourceEntry.n(result.af.az());
							sourceEntry.c(result.af.ag());
							sourceEntry.d(result.af.ah());

							int totalPages = result.af.f() != null
								? result.af.f().intValue() : 1;
							sourceEntry.t(result.af.at());

							if (totalEditable != null && totalPages == totalEditable.intValue() && prevPage != null
								&& totalPages >= prevPage.intValue() && prevPage.intValue() >= 1)
							{
								sourceEntry.e(totalPages);
								sourceEntry.c(prevPage.intValue());
							}

							if (totalPages > 1 && sourceEntry.aO() == null)
							{
								int pageCount = sourceEntry.f() == null
									? 1 : sourceEntry.f().intValue();
								int firstPage = sourceEntry.d() == null
									? 1 : sourceEntry.d().intValue();
								PageCompareDialog dialog = new PageCompareDialog(this.getFrame().m(), firstPage, pageCount, totalPages);
								dialog.setTitle(Messages.b("PagelistCompareTitle") + " : " + sourceEntry.an() + " <-> " + sourceEntry.ap());
								dialog.setLocationRelativeTo(this.getFrame());
								dialog.setVisible(true);
								if (dialog.a)
								{
									sourceEntry.j(null);
								}
								else
								{
									int newPrevPage = dialog.c;
									int alignMode = dialog.b;
									boolean align = alignMode > 0;
									if (alignMode == 2)
									{
										int off = Math.min(newPrevPage, firstPage) - 1;
										newPrevPage -= off;
										firstPage -= off;
									}
									if (align)
									{
										PageSet pages = sourceEntry.aM();
										Vector pageList = pages.a;
										for (; newPrevPage <= totalPages && firstPage <= pageCount;
											newPrevPage++, firstPage++)
										{
											Page other = (Page)pageList.get(firstPage - 1);
											other.c(newPrevPage);
											other.e(totalPages);
											other.s(result.af.as());
											other.r(f.getPath());
											other.v(true);
										}
									}
									else
									{
										sourceEntry.c(newPrevPage);
										sourceEntry.e(totalPages);
										sourceEntry.s(result.af.as());
									}
									if (dialog.c != 1 && sourceEntry.av() != null)
									{
										String origpath = sourceEntry.av();
										String firstDir = "\\1\\";
										String selectedDir = "\\" + dialog.c + "\\";
										int j;
										if ((j = origpath.lastIndexOf(firstDir)) > 1)
										{
											sourceEntry.k(origpath.substring(0, j)
												+ selectedDir + origpath.substring(j
												+ firstDir.length()));
										}
									}
								}
							}
						}
						else
						{
							sourceEntry.i(result.af.ar());
							sourceEntry.p(result.af.as());
							sourceEntry.a(result.af.aA());
							sourceEntry.m(result.af.az());
							sourceEntry.d(result.af.f() != null
								? result.af.f().intValue() : -1);
							if (result.af.aX() != null)
							{
								sourceEntry.a(result.af.aX(), false, false);
							}
							sourceEntry.q(result.af.at());
							sourceEntry.a(result.af.ag());
							sourceEntry.b(result.af.ah());

							if (result.af.j(true))
							{
								sourceEntry.j(result.af.c(true));
								sourceEntry.r(f.getPath());

								sourceEntry.b(result.af.aA());
								sourceEntry.n(result.af.ay());
							}

							int totalPages;
							if ((totalPages = sourceEntry.f() != null
								? sourceEntry.f().intValue() : 1) > 1 && sourceEntry.d() == null)
							{
								// Add entries for the other pages of the file
								sourceEntry.b(1);
								if (!this.pages.contains(sourceEntry))
								{
									this.pages.insertElementAt(sourceEntry, 0);
								}
								int ref = this.pages.indexOf(sourceEntry);
								for (int i = 2; i <= totalPages; i++)
								{
									boolean raster = protectedMode != null
										? protectedMode.booleanValue() : Page.ak();
									Page page = new Page(null, null, null, null, null, null, null, this.settings.j, null, null,
										raster, raster, true, false, null, null);
									page.o(f.getPath());
									page.p(result.af.as());
									page.b(i);
									page.d(totalPages);
									this.pages.insertElementAt(page, ref);
									sourceEntry.b(page);
								}
								this.notifyPageListChanged(sourceEntry);
							}
						}
						sourceEntry.s(false);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					if (DebugLog.a)
					{
						DebugLog.b("Failed: " + e.getMessage());
					}
					throw new FormattedException(
						Messages.a("FileOpenError",
						new Object[] {f.getPath()}) + " : " + e.getMessage());
				}
			}
		}
		return sourceEntry;
	}

	public final void applyLocateFile(Page sourceEntry)
	{
		String newLocation;
		if ((newLocation = this.settings.c(sourceEntry.ar())) != null)
		{
			sourceEntry.j(newLocation);
			sourceEntry.v(true);
		}
	}

	public final boolean isSessionMode()
	{
		if (this.documentSession != null)
		{
			return true;
		}
		return false;
	}

	public static boolean isAppletMode()
	{
		return MainApplet.a;
	}

	public final boolean isServerMode()
	{
		if (this.serverMode && isAppletMode())
		{
			return true;
		}
		return false;
	}

	public final boolean isProductMode()
	{
		if (this.isServerMode() && this.settings.g && !this.settings.c
			&& !this.settings.f)
		{
			return true;
		}
		return false;
	}

	private boolean isProductStateShown()
	{
		if (this.isProductMode() && this.panel.o.e)
		{
			return true;
		}
		return false;
	}

	public final boolean isProductDiagramShown()
	{
		if (this.isProductMode() && this.panel.o.f_2)
		{
			return true;
		}
		return false;
	}

	public final boolean isFlagsOn()
	{
		return this.settings.g;
	}

	public final boolean isLocalPage()
	{
		return this.localMode;
	}

	public final boolean isDebugMode()
	{
		return this.panel.o.i;
	}

	public final boolean isSomeFlagSet()
	{
		if (this.isServerMode() && this.settings.a(400, false))
		{
			return true;
		}
		return false;
	}

	public static boolean isEmbeddedApplet()
	{
		if (MainApplet.b && MainApplet.a)
		{
			return true;
		}
		return false;
	}

	/** Whether page navigation should be shown */
	public final boolean hasNavigation()
	{
		if (!this.isPrintNeeded() && !this.hasSessionDocuments() && !this.hasSessionPages() && this.pages.size() <= 1)
		{
			return false;
		}
		return true;
	}

	public final boolean isRulerOn()
	{
		return this.settings.a(402, true);
	}

	public final double getResolution()
	{
		return this.resolution;
	}

	public final int getResolutionMode()
	{
		return this.resolutionMode;
	}

	public final void setResolution(int unit, double newResolution) throws Exception
	{
		if (newResolution != this.resolution || unit != this.resolutionMode)
		{
			this.resolution = newResolution;
			this.resolutionMode = unit;
			this.settings.c(408, unit);
			this.notifyResolution();
		}
	}

	private void notifyResolution() throws Exception
	{
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); )
		{
			ViewSettingsListener l = (ViewSettingsListener)e.nextElement();
			l.a(this.resolutionMode, this.resolution);
		}
	}

	public final PanelMain getFrame()
	{
		return this.panel;
	}

	/** Close the files of the pages on the server */
	public final void closeFiles()
	{
		if (!this.isServerMode() && (this.isLocalPage() || isAppletMode()))
		{
			Enumeration e = this.pages.elements();
			while (e.hasMoreElements())
			{
				Object p = e.nextElement();
				Page page;
				if (p instanceof Page && (page = (Page)p).aH())
				{
					try
					{
						String params = page.aI();
						this.server.b(14, params);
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

	public final void resetAll()
	{
		this.closeFiles();
		this.pages.removeAllElements();
		this.settings.C();
	}

	/** Change ruler display color; any other id than 0 restores the default */
	public final void pickRulerColor(int id) throws Exception
	{
		Color newColor = PPMetalTheme.g();
		if (id == 0)
		{
			if (!this.chooseColor(this.rulerColor, Messages.b("RulerDisplayColorTitle")))
			{
				return;
			}
			newColor = this.colorChooser.getColor();
		}
		if (!newColor.equals(this.rulerColor))
		{
			this.rulerColor = newColor;
			this.settings.c(17, this.rulerColor.getRGB());
		}
		Dialogs.a.a();
	}

	public static boolean nearlyEqual(double target, double expected)
	{
		if (Math.abs(target - expected) <= 1e-05)
		{
			return true;
		}
		return false;
	}

	/** Whether the cached image does not match the current resolution */
	public final boolean needsRefresh(BitmapSettings basicResult)
	{
		if (this.getAnnotationSetValue() != 0 && this.getAnnotationSetValue() != 1
			|| basicResult.q
			|| !nearlyEqual(this.currentResult.l.e, this.currentResult.l.f)
			|| !CodeChecks.j(basicResult.l)
				&& this.currentResult.n != null
				&& (!nearlyEqual(this.currentResult.l.e, this.currentResult.n.x)
				|| !nearlyEqual(this.currentResult.l.f, this.currentResult.n.y)))
		{
			return true;
		}
		return false;
	}

	public final Point2D getResolvedPoint()
	{
		return this.currentResult.n;
	}

	public final boolean showCommentDialog()
	{
		CommitDialog dialog = new CommitDialog(this, this.getFrame().m(), true);
		dialog.setTitle(Messages.b("AppTitle") + " - " + this.currentPage.toString());
		dialog.setLocationRelativeTo(this.getFrame().k_2.f_2);
		dialog.setVisible(true);
		Dialogs.a.a();
		return dialog.c;
	}

	public final void showHelp()
	{
		this.getFrame().a();
	}

	public final void toggleBoxes()
	{
		this.boxesVisible = !this.boxesVisible;
		this.settings.c(41, this.boxesVisible);
	}

	private boolean isBoxes()
	{
		return this.boxesVisible;
	}

	public final void showBoxes(boolean show)
	{
		if (show)
		{
			this.getFrame().b(this.boxesVisible);
			return;
		}
		this.getFrame().c();
	}

	public final boolean isSomethingShown()
	{
		return this.getFrame().b();
	}

	public final void toggleLabels()
	{
		this.labelsVisible = !this.labelsVisible;
		this.settings.c(23, this.labelsVisible);
	}

	private boolean isLabels()
	{
		return this.labelsVisible;
	}

	public final void showLabels(boolean show)
	{
		if (show)
		{
			if (this.isShowingNote())
			{
				this.getFrame().e();
				return;
			}
			this.getFrame().c(this.labelsVisible);
			return;
		}
		this.getFrame().f();
	}

	public final boolean isShowingNote()
	{
		return this.getFrame().d();
	}

	public final void toggleComments()
	{
		this.commentsVisible = !this.commentsVisible;
		this.settings.c(24, this.commentsVisible);
	}

	private boolean isComments()
	{
		return this.commentsVisible;
	}

	public final void showComments(boolean show)
	{
		if (show)
		{
			this.getFrame().d(this.commentsVisible);
			return;
		}
		this.getFrame().h();
	}

	public final boolean isShowingRuler()
	{
		return this.getFrame().g();
	}

	public final void toggleTags()
	{
		this.tagsVisible = !this.tagsVisible;
		this.settings.c(33, this.tagsVisible);
	}

	private boolean isTags()
	{
		return this.tagsVisible;
	}

	public final void showTags(boolean show)
	{
		if (show)
		{
			this.getFrame().e(this.tagsVisible);
			return;
		}
		this.getFrame().j();
	}

	public final boolean isShowingNavigator()
	{
		return this.getFrame().i();
	}

	public final void refreshDocument()
	{
		if (this.getFrame().f_2 instanceof FileHeaderPanel)
		{
			((FileHeaderPanel)this.getFrame().f_2).a(true, false, this.annotationMode == 1, true);
		}
	}

	/** Switch to the original look and feel; calls nest with {@link #restoreLookAndFeel} */
	public final void setLookAndFeel()
	{
		if (this.isLocalPage())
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

	public final void restoreLookAndFeel()
	{
		if (this.isLocalPage())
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

	/** Whether the page has channels of both kinds */
	public final boolean isColorMatchingNeeded()
	{
		Vector chans = this.getCurrentPageObjects();
		int monoCount = 0;
		int duoCount = 0;
		if (chans != null)
		{
			for (int i = 0; i < chans.size(); i++)
			{
				ColorChannel chan = new ColorChannel((ColorChannel)chans.get(i));
				switch (chan.h)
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
		if (DebugLog.a)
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

	public final void refreshFilters() throws Exception
	{
		this.notifyFilters(true, false, false, false, false);
	}

	/** Check the license, asking for a license server when needed */
	public final boolean showLicenseDialog(Frame parent, boolean localOnly) throws Exception
	{
		if (MainApplet.b() && this.isServerMode() && !MainApplet.b)
		{
			ImageListLibrary library = new ImageListLibrary();
			String saved = library.c();
			if (!localOnly && saved != null && saved.length() > 0 && library.k(saved))
			{
				return true;
			}
			while (true)
			{
				LicenseServerDialog dialog = new LicenseServerDialog(parent, true, saved);
				dialog.setVisible(true);
				if (!dialog.f || dialog.a().length() <= 0)
				{
					return false;
				}
				saved = dialog.a();
				if (library.k(saved))
				{
					break;
				}
				Dialogs.b(parent, Messages.b("LicenseCheckError"), Messages.b("LicenseCheckTitle"), 0);
			}
			return true;
		}
		return true;
	}

	private void setViewPoint(Point2D disp)
	{
		this.settings.b(disp);
		this.getFrame().g.a(disp, true);
	}

	public final Point2D getViewPoint()
	{
		return this.getFrame().g.d();
	}

	/** Show the position dialog; returns true if a position was chosen */
	private boolean showPageDialog(boolean useCurrent)
	{
		double viewX = 1.0;
		double viewY = 1.0;
		if (this.isDpiMode())
		{
			viewX = this.getCurrentPageObjectsBounds().e;
			viewY = this.getCurrentPageObjectsBounds().f;
		}
		Point2D.Double current = null;
		if (useCurrent && this.settings.v() == 25)
		{
			current = this.getFrame().g.d();
		}
		CaliperDialog sheet = new CaliperDialog(this.getFrame().m(), true, this.settings,
			viewX, viewY, current);
		sheet.setLocationRelativeTo(this.getFrame().m());
		sheet.setVisible(true);
		Point2D disp;
		if ((disp = sheet.a()) != null)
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
			this.settings.c(71, false);
			this.getFrame().g.a(this.getFrame().g.d(), false);
			return;
		case 1:
		case 2:
		case 4:
			if (!this.showPageDialog(command == 2))
			{
				if (this.settings.z() == null)
				{
					this.settings.c(71, false);
				}
				return;
			}
			this.settings.c(71, true);
			return;
		case 3:
			this.getFrame().g.e();
			return;
		default:
			if (command >= 100)
			{
				command -= 100;
				Object[] values;
				if ((values = this.settings.B()) != null && values.length > command)
				{
					this.settings.c(71, true);
					this.setViewPoint((Point2D)values[command]);
				}
			}
			return;
		}
	}

	private static void resetArray(ItemList[] targetArray)
	{
		for (int i = 0; i < targetArray.length; i++)
		{
			targetArray[i] = null;
		}
		targetArray[0] = new ItemList();
	}

	/** Whether the given set of the current annotation source has annotations */
	public final boolean hasAnnotationsAt(int setId)
	{
		if (this.diffMode == 1)
		{
			if (this.pageResults0[setId] != null && !this.pageResults0[setId].isEmpty())
			{
				return true;
			}
			return false;
		}
		if (this.diffMode == 2)
		{
			if (this.pageResults1[setId] != null && !this.pageResults1[setId].isEmpty())
			{
				return true;
			}
			return false;
		}
		return false;
	}

	private static boolean anyNonEmptyLists(ItemList[] setList)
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
			if (this.hasAnnotationsAt(i))
			{
				return i;
			}
		}
		return -1;
	}

	static void access$000(ImageViewController controller, ServerResult result, Vector channels, boolean newPage, boolean forceRefresh) throws Exception
	{
		controller.applyResult(result, channels, newPage, forceRefresh);
	}
}
