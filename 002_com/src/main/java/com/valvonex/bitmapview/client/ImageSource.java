/*
 * ImageSource models one viewable page: a main page and an optional diff page, each a Page object,
 * plus a CAD file path, a style name and per-view settings such as rotation, orientation,
 * alignment, offsets, colours and colour channels. Most accessors delegate to mainPage or
 * diffPage, where Page.pageWidth holds the page number and Page.pageHeight the page count.
 * buildQueryString and buildFileQuery turn this state into URL query parameters, and the edited
 * flag decides whether the diff page counts. toXml writes the state as markup; the MarkupReader
 * constructor reads it back through readMarkup and then picks default versions in resetVersions.
 * Paged documents share one PageSequence through bindTo, and findPage locates the facing page of a
 * spread.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;

import com.valvonex.core.Log;
import com.valvonex.core.DoubleRect;
import com.valvonex.core.UiUtils;
import com.valvonex.core.Messages;
import com.valvonex.core.MessageException;
import com.valvonex.core.MarkupReader;
import com.valvonex.core.TextNode;

public class ImageSource
{
	private static int unsetIndex = -1;
	private static int leftSide = 1;
	private static int noSide = 0;
	private static int firstSide = 1;
	private static int secondSide = 2;

	static int counter = 0;
	static int startPageIndex = 0;

	/**
	 * Shared by all instances and loaded lazily by the first full constructor call;
	 * getAnnotationIcon returns it only when iconShown is set.
	 */
	private static Icon defaultIcon = null;
	private static String defaultIconName = "Note16.png";

	private String cadPath;
	/**
	 * Binding side; pairedPage logs 1 as left binding, and bindingFor turns -1 into 1 whenever a
	 * tool mode is active.
	 */
	protected int binding = 1;
	private String styleName;
	private Point2D.Double offset;
	/**
	 * Packed page orientation: the value modulo 4 is the page rotation and any value of 4 or more
	 * means mirrored, so 6 is rotation 2, mirrored.
	 */
	private Integer rotationCode;
	private int groupIndex = -1;
	private boolean pinned = false;

	/**
	 * Set from the isRsCode constructor argument and read by isVisible.
	 */
	boolean visibleFlag = false;

	/**
	 * Whether the diff page takes part at all: getEnableDiff returns it, and getDiffFile and
	 * hasDiffFile return nothing while it is false.
	 */
	private boolean edited;
	private int alignment = 0;
	private boolean alignTrim = false;
	/**
	 * Packed diff image orientation: the low two bits are the rotation and bit value 4 is the
	 * mirror flag, kept apart by setImageRotation and setImageMirrored.
	 */
	private int orientation = 0;
	private boolean noOverlap = false;
	private Point2D.Double distanceOffset = null;
	private boolean rendered = false;
	/**
	 * ColorChannel list; readMarkup fills it by each channel's savedIndex, and toXml writes it
	 * only when some channel changed.
	 */
	private Vector channels = null;
	private boolean compareEnabled = true;

	/**
	 * These five view settings are exchanged with an AnnotationSource by applyFrom and applyTo and
	 * written by toXml.
	 */
	private int rotation = 0;
	private boolean negate = false;
	private boolean mirrored = false;
	private boolean grayscale = false;
	private boolean enableBackground = false;

	private Color backgroundColor = null;
	private Color imageColor = null;

	private boolean applyDistortion = false;
	private boolean applyScale = false;

	/**
	 * Static default passed to the Page constructors by the short constructors; changing it
	 * affects only instances created afterwards.
	 */
	private static boolean defaultFlag = true;

	private boolean hidden = false;

	/**
	 * Both pages are created in every constructor, so the delegating accessors may dereference
	 * them without a null check.
	 */
	private Page mainPage;
	private Page diffPage;

	/**
	 * Neutral factors returned by the ...OrIdentity helpers when distortion or scaling is off;
	 * both are (1, 1) and are only read, never changed, by the code here.
	 */
	private static final Point2D.Double identityScale = new Point2D.Double(1.0, 1.0);
	private static final Point2D.Double identityOffset = new Point2D.Double(1.0, 1.0);

	/**
	 * Shared by every ImageSource of the same multi-page document once bindTo links them; null
	 * until first needed.
	 */
	private PageSequence pageList = null;

	/**
	 * Completes version state after markup has been read: the diff page borrows the main page's
	 * version map, and each page without a chosen version gets a default from that map.
	 */
	private void resetVersions() {
		// The diff page gets the same map object, not a copy, so both pages see one set of
		// versions.
		if (mainPage.versions != null && diffPage.versions == null) {
			diffPage.versions = mainPage.versions;
		}
		// The main page takes whichever key the HashMap iterator yields first.
		if (mainPage.version == null && mainPage.versions != null && mainPage.versions.size() > 0) {
			Iterator iterator = mainPage.versions.keySet().iterator();
			String loadedMainVersion = (String) iterator.next();
			mainPage.version = loadedMainVersion;
		}
		// The diff page needs at least two versions and takes the second key from the iterator, so
		// with one version it stays unset.
		if (diffPage.version == null && diffPage.versions != null && diffPage.versions.size() > 1) {
			Iterator iterator = diffPage.versions.keySet().iterator();
			iterator.next();
			String loadedRefVersion = (String) iterator.next();
			diffPage.version = loadedRefVersion;
		}
		// The chosen version is passed back through Page.setVersion so the page applies it, not
		// just the plain field.
		if (mainPage.version != null && mainPage.versions != null && mainPage.versions.size() > 0) {
			setMainVersion(mainPage.version);
		}
		if (diffPage.version != null && diffPage.versions != null && diffPage.versions.size() > 0) {
			setDiffVersion(diffPage.version);
		}
	}
	
	/**
	 * Turns a slash path beginning with "/" into a Windows path: "//host/share" becomes
	 * "\\host\share", and "/dir/a" becomes "\\dir\a" because a backslash is prepended. Any other
	 * path is returned unchanged.
	 */
	private static String winPath(String path)
	{
		Log.log("getWinPathFromPath(0): "+path);
		if (path.startsWith("/"))
		{
			if (path.startsWith("//"))
			{
				path = path.replace('/', '\\');
			}
			else
			{
				path = '\\' + path.replace('/', '\\');
			}
			Log.log("getWinPathFromPath(1): "+path);
		}
		return path;
	}

	/**
	 * Percent-encodes the UTF-8 bytes of str, leaving letters, digits and the marks listed in the
	 * comment as they are; a space becomes "%20", never "+".
	 */
	public static String urlEncode(String str) throws UnsupportedEncodingException
	{
		/*
         "-" | "_" | "." | "!" | "~" | "*" | "'" | "(" | ")"
		 */
		byte[] bytes = str.getBytes("utf-8");
		StringBuffer encoded = new StringBuffer("");
		for(int n=0; n<bytes.length; ++n)
		{
			// Java bytes are signed, so UTF-8 bytes above 127 arrive as negative numbers and must
			// be shifted before hex conversion.
			int ch = bytes[n];
			if ((ch>='a' && ch<='z') || (ch>='A' && ch<='Z') || (ch>='0' && ch<='9') ||
				(ch=='_') || (ch=='-') || (ch=='!') || (ch=='.') ||
				(ch=='~') || (ch=='\'') || (ch=='(') || (ch==')') || (ch=='*'))
			{
				encoded.append((char)ch);
			}
			else
			{
				// Example: "é" is bytes C3 A9, read as -61 and -87; adding 256 gives 195 and 169,
				// written as "%c3%a9" in lowercase hex.
				if (ch<0) ch += 256;
				encoded.append('%');
				String encCh = Integer.toHexString(ch);
				// Bytes below 16 give one hex digit, so a zero is padded in: a newline (10)
				// becomes "%0a".
				if (encCh.length()==1)
				{
					encoded.append('0');
				}
				encoded.append(encCh);
			}
		}
		return encoded.toString();
	}

	public final Date mainModified()
	{
		return mainPage.modifiedDate;
	}

	public final void setMainModified(Date date)
	{
		mainPage.modifiedDate = date;
	}

	public final Date mainCreated()
	{
		return mainPage.createdDate;
	}

	public final void setMainCreated(Date date)
	{
		mainPage.createdDate = date;
	}

	public final Date diffModified()
	{
		return diffPage.modifiedDate;
	}

	public final void setDiffModified(Date date)
	{
		diffPage.modifiedDate = date;
	}

	private Date diffCreated()
	{
		return diffPage.createdDate;
	}

	public final void setDiffCreated(Date date)
	{
		diffPage.createdDate = date;
	}

	/**
	 * Sets the static defaultFlag used by the short constructors for new instances.
	 */
	public static void setDefaultMerge(boolean ignoreColors)
	{
		if (ignoreColors != ImageSource.defaultFlag)
		{
			ImageSource.defaultFlag = ignoreColors;
		}
	}

	public static boolean isDefaultMerge()
	{
		return ImageSource.defaultFlag;
	}

	public final boolean isDistortionOn()
	{
		return applyDistortion;
	}

	public final void setDistortionEnabled(boolean apply)
	{
		applyDistortion = apply;
	}

	public final boolean isScaleOn()
	{
		return applyScale;
	}

	public final void setScaleEnabled(boolean apply)
	{
		applyScale = apply;
	}

	/**
	 * The main page builds the display name, and the CAD path is passed in as well; the diff title
	 * passes null instead.
	 */
	public final String getName()
	{
		return mainPage.getName(cadPath);
	}

	public final String getTooltip()
	{
		return mainPage.getPaths();
	}

	public final String getDiffTitle()
	{
		return diffPage.getName((String) null);
	}

	public final String getDiffToolTip()
	{
		return diffPage.getPaths();
	}

	@Override
	public String toString()
	{
		return getName();
	}

	public final String getImageFile()
	{
		return mainPage.filePath;
	}

	public final String mainGifPath()
	{
		return mainPage.group;
	}

	public final String mainAppearance()
	{
		return mainPage.appearance;
	}

	public final URI[] mainUris()
	{
		return mainPage.uris;
	}

	public final String getDiffFile()
	{
		return resolveDiffFile(getEnableDiff());
	}

	public final String diffGifPath()
	{
		return diffPage.group;
	}

	private String diffAppearance()
	{
		return diffPage.appearance;
	}

	/**
	 * Returns the diff file path only when inUse is true; getDiffFile passes the edited flag, so a
	 * disabled diff yields null.
	 */
	public String resolveDiffFile(boolean inUse)
	{
		if (inUse)
		{
			return diffPage.filePath;
		}
		return null;
	}

	public boolean hasDiffFile()
	{
		return hasRealDiff(getEnableDiff());
	}

	/**
	 * A diff source counts when the diff page has a file, a group path, or an override path with
	 * no version chosen; a versioned override path alone does not count.
	 */
	public final boolean hasRealDiff(boolean inUse)
	{
		if (inUse)
		{
			return (resolveDiffFile(true)!=null || ((diffPage.overridePath!=null && diffPage.version == null) || diffPage.group != null));
		}
		return false;
	}

	public final String diffVersion()
	{
		return diffPage.version;
	}

	public final String mainVersion()
	{
		return mainPage.version;
	}

	public final HashMap mainVersions()
	{
		return mainPage.versions;
	}

	public final HashMap diffVersions()
	{
		return diffPage.versions;
	}

	public final String mainOverridePath()
	{
		return mainPage.overridePath;
	}

	public final String diffOverridePath()
	{
		return diffPage.overridePath;
	}

	public String getCadFileName()
	{
		return cadPath;
	}

	public String getCadVersionId()
	{
		return styleName;
	}

	public final boolean isBlank()
	{
		return mainPage.active;
	}

	private boolean diffLoaded()
	{
		return diffPage.active;
	}

	/**
	 * Same three-way test as hasRealDiff, applied to the main page and without the edited gate.
	 */
	public final boolean hasMainFile()
	{
		return (getImageFile() != null || (mainOverridePath()!=null && mainVersion() == null) || mainGifPath() != null);
	}

	public boolean hasCadFile()
	{
		return(getCadFileName()!=null);
	}

	/** Whether the page has something to show: an image file or a CAD file. */
	public final boolean isAvailable()
	{
		return hasMainFile() || hasCadFile();
	}

	/** Whether the page has a diff or CAD file aligned to it, whose alignment can be shared with the other pages. */
	public final boolean isAlignable()
	{
		return hasDiffFile() || hasCadFile();
	}

	public final boolean isRendered()
	{
		return rendered;
	}

	public final String queryString() throws UnsupportedEncodingException
	{
		return buildQueryString(false, 0, null);
	}

	public final String fileQuery() throws UnsupportedEncodingException
	{
		return buildFileQuery(false);
	}

	/**
	 * True only when both values are present, the count exceeds 1 and the number does not exceed
	 * it: page 2 of 5 passes, any page of a one-page document fails.
	 */
	private static boolean isValidPageRange(Integer pageNo, Integer pageCount)
	{
		if ((pageNo != null) && (pageCount != null) && (pageCount > 1) && (pageNo <= pageCount))
		{
			return true;
		}
		return false;
	}

	public final boolean isPaged()
	{
		return isValidPageRange(getPageNo(), getPageCount());
	}

	/**
	 * Applies the range rule to the diff page's number and count.
	 */
	public final boolean diffHasPage()
	{
		return isValidPageRange(diffPage.pageWidth, diffPage.pageHeight);
	}

	public boolean hasPageIndex()
	{
		return isPaged();
	}

	/**
	 * Two sources show the same document when this one is paged and both share a group path, or
	 * when both have the same main file path.
	 */
	public boolean isSameVersion(ImageSource imageId)
	{
		if (isPaged() && imageId.mainPage.group != null && imageId.mainPage.group.equals(mainPage.group))
		{
			return true;
		}
		if (imageId.mainPage.filePath != null && imageId.mainPage.filePath.equals(mainPage.filePath))
		{
			return true;
		}
		return false;
	}

	/**
	 * Links imageId into this source's page sequence when both are paged views of the same
	 * document; returns false and changes nothing for an unpaged source or a different document.
	 */
	public final boolean bindTo(ImageSource imageId)
	{
		if (!isPaged())
		{
			return false;
		}
		// The sequence is created on first use, sized by the page count and registered with this
		// source at its own page number.
		if (pageList == null)
		{
			pageList = new PageSequence(getPageCount(), binding);
			pageList.add(getPageNo().intValue(), this);
			if(Log.enabled)Log.log("Creating new pagelist: " + pageList+" for imageId: "+this);
		}
		if (isSameVersion(imageId))
		{
			pageList.add(imageId.getPageNo().intValue(), imageId);
			if (Log.enabled)Log.log("Adding to pagelist: " + pageList+" imageId: "+imageId);
			// The other source is given the same sequence object, so all bound pages share one
			// list.
			imageId.setPageList(pageList);
			return true;
		}
		return false;
	}

	/**
	 * Creates the sequence lazily like bindTo; returns null for an unpaged source that was never
	 * bound.
	 */
	public final PageSequence getPageSequence()
	{
		if (isPaged() && pageList == null)
		{
			pageList = new PageSequence(getPageCount(), binding);
			pageList.add(getPageNo().intValue(), this);
			if (Log.enabled)Log.log("Creating new pagelist: " + pageList+" for imageId: "+this);
		}
		return pageList;
	}

	private void setPageList(PageSequence list)
	{
		pageList = list;
	}

	/**
	 * Asks ApprovalController whether pageCode includes this page's number; a malformed code is
	 * printed and treated as no match, and a source without a page number never matches.
	 */
	private boolean matchesPage(String pageCode)
	{
		Integer pn = getPageNo();
		if (pn != null)
		{
			try
			{
				return ApprovalController.containsPage(pageCode, pn.intValue());
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Returns "?" when there is no page number, so labels always have text.
	 */
	public String getNumberText()
	{
		if (getPageNo() != null)
		{
			return getPageNo().toString();
		}
		return "?";
	}

	public Integer getPageNo()
	{
		return mainPage.pageWidth;
	}

	public final Integer diffPageNumber()
	{
		return diffPage.pageWidth;
	}

	public final void setMainWidth(int pageWidth)
	{
		mainPage.setPageWidth(pageWidth);
	}

	public final void setDiffWidth(int pageWidth)
	{
		diffPage.setPageWidth(pageWidth);
	}

	private String pageCountText()
	{
		if (getPageCount() != null)
		{
			return getPageCount().toString();
		}
		return "?";
	}

	public Integer getPageCount()
	{
		return mainPage.pageHeight;
	}

	public final void setMainHeight(int pageCount)
	{
		mainPage.setPageHeight(pageCount);
	}

	public final Integer diffPageCount()
	{
		return diffPage.pageHeight;
	}

	public final void setDiffHeight(int pageCount)
	{
		diffPage.setPageHeight(pageCount);
	}

	public String getLabel()
	{
		if (getPageName() != null)
		{
			return getPageName();
		}
		return getNumberText();
	}

	public String getPageName()
	{
		return mainPage.pageLabel;
	}

	/**
	 * Builds a localized page title; returns "" when both label and number are null, and a count
	 * without a number is ignored. With label "iv", number 4 and count 10 the result is the
	 * "PageUC" text, then "iv (", the "PageNumberOfCount" text for 4 and 10, then ")".
	 */
	public static String formatPageInfo(String pageLabel, Integer pageNumber, Integer pageCount)
	{
		String title = "";
		if (pageLabel != null || pageNumber != null)
		{
			title += Messages.getMessage("PageUC") + ' ';
			if (pageLabel != null)
			{
				title += pageLabel;
				if (pageNumber != null)
				{
					title += " (";
					if (pageCount != null)
					{
						title += Messages.format("PageNumberOfCount", new Object[]{pageNumber, pageCount});
					}
					else
					{
						title += pageNumber;
					}
					title += ")";
				}
			}
			else
			{
				if (pageCount != null)
				{
					title += Messages.format("PageNumberOfCount", new Object[]{pageNumber, pageCount});
				}
				else
				{
					title += pageNumber;
				}
			}
		}
		return title;
	}

	public String getPageNameSuffix()
	{
		return formatPageInfo(getPageName(), getPageNo(), getPageCount());
	}

	/**
	 * No approval data is kept here: the getters below return null and the setters do nothing.
	 */
	public String getApprovalStatus()
	{
		return null;
	}

	public String getApprovalCode()
	{
		return null;
	}

	public void setApprovalStatus(String text1)
	{
	}

	public void setApprovalCode(String text1)
	{
	}

	public String getApprovalCycleStatus()
	{
		return null;
	}

	public String getApprovalCycleCode()
	{
		return null;
	}

	public void setApprovalCycleStatus(String text3)
	{
	}

	public void setApprovalCycleCode(String text3)
	{
	}

	public Color getApprovalColor()
	{
		return null;
	}

	public Icon getUserIcon()
	{
		return null;
	}

	public String getUserApprovalStatus()
	{
		return null;
	}

	public Icon getDocIcon()
	{
		return null;
	}

	public Icon getDocIconOrNull()
	{
		return null;
	}

	/**
	 * View mode 0 never shows a page pair; any other mode does when the source is paged.
	 */
	public final boolean isPageSet(int viewMode)
	{
		if (viewMode == 0)
		{
			return false;
		}
		return isPaged();
	}

	/**
	 * Effective binding for a tool mode: -1 when the mode is 0, otherwise the stored binding with
	 * -1 replaced by 1.
	 */
	private int bindingFor(int toolMode)
	{
		if (toolMode != 0)
		{
			if (binding != -1)
			{
				return binding;
			}
			else
			{
				return 1;
			}
		}
		return -1;
	}

	/**
	 * Decides which side of a spread this page sits on. With binding 1 an odd page gives side 1
	 * and an even page side 2; with any other binding the result is reversed. A missing page
	 * number counts as 0, so even.
	 */
	final int sideFor(int toolMode)
	{
		int b = bindingFor(toolMode);
		Integer pn = getPageNo();
		int page = (pn != null) ? pn.intValue() : 0;
		// Page parity is tested on the lowest bit: page 7 is odd, page 8 is even.
		if ((page & 1) != 0)
		{
			if (b == 1)
			{
				return 1;
			}
			return 2;
		}
		if (b == 1)
		{
			return 2;
		}
		return 1;
	}

	/**
	 * Returns the partner page of a two-page spread, or -1 when there is no binding or the range
	 * fails the same test as isValidPageRange. Odd pages pair with the previous page and even
	 * pages with the next: 3 gives 2, 4 gives 5.
	 */
	private static int pairedPage(int b, Integer pn, Integer pc)
	{

		if (b == -1)
		{
			return -1;
		}

		if (Log.enabled)Log.log("Binding: " + ((b == 1) ? "LEFT_BINDING" : "RIGHT_BINDING"));

		if ((pn == null) || (pc == null) || (pc <= 1) || (pn > pc))
		{
			return -1;
		}
		int page = pn.intValue();
		int pageCount = pc.intValue();

		int rsn = page;
		boolean isOdd = ((rsn & 1) != 0);
		// The count only gates validity, so the last even page points past it: page 6 of 6 gives
		// 7, and findPage then matches only if such a page exists.
		rsn += isOdd ? -1 : 1;
		if (Log.enabled)Log.log("pc=" + pageCount + " 1: pn=" + page + " odd=" + ((page & 1) != 0) + " 2: pn=" + rsn);

		return rsn;
	}

	public final int pageNumberOf(int toolMode)
	{
		return pairedPage(bindingFor(toolMode), getPageNo(), getPageCount());
	}

	/**
	 * Searches images for a source of the same document whose page number equals this page's
	 * partner; returns the first one found, or null for tool mode 0 or when no partner number
	 * exists.
	 */
	public ImageSource findPage(int toolMode, Vector images)
	{
		if(toolMode==0)
			return null;
		int rs = pageNumberOf(toolMode);
		if (Log.enabled)Log.log("rs pn: " + rs);
		if (rs < 0)
		{
			return null;
		}
		Enumeration e = images.elements();
		while (e.hasMoreElements())
		{
			Object o = e.nextElement();
			if (o instanceof ImageSource)
			{
				ImageSource image = (ImageSource)o;
				if (isSameVersion(image))
				{
					Integer pn = image.getPageNo();
					if (pn != null)
					{
						int pagen = pn.intValue();
						if (pagen == rs)
						{
							if (Log.enabled)Log.log("1: pn=" + getPageNo().intValue() + " 2: pn=" + pagen);
							return image;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Builds margin parameters from the main page crop box: top and left are the crop minimum,
	 * right and bottom are the page size minus the crop maximum. With width 600 and crop max.x
	 * 580, "&mr=20.0" is added.
	 */
	public final String marginQuery()
	{
		StringBuilder sb = new StringBuilder();
		// Page size comes from the page offset when set, otherwise from the trim box, which must
		// then be present.
		double pageWidth = (mainPage.offset != null) ? mainPage.offset.x : (mainPage.trimBox.getWidth());
		double pageHeight = (mainPage.offset != null) ? mainPage.offset.y : (mainPage.trimBox.getHeight());
		// Without a crop box every margin is 0 and is left out, so only the size parameters
		// remain.
		double minX = (mainPage.cropBox != null) ? (mainPage.cropBox.min.x) : 0;
		double minY = (mainPage.cropBox != null) ? (mainPage.cropBox.min.y) : 0;
		double maxX = (mainPage.cropBox != null) ? (mainPage.cropBox.max.x) : pageWidth;
		double maxY = (mainPage.cropBox != null) ? (mainPage.cropBox.max.y) : pageHeight;
		maxX = (pageWidth - maxX);
		maxY = (pageHeight - maxY);
		if (minY != 0)
		{
			sb.append("&mt=" + minY);
		}
		if (maxY != 0)
		{
			sb.append("&mb=" + maxY);
		}
		if (minX != 0)
		{
			sb.append("&ml=" + minX);
		}
		if (maxX != 0)
		{
			sb.append("&mr=" + maxX);
		}
		if (pageWidth != 0)
		{
			sb.append("&hs=" + pageWidth);
		}
		if (pageHeight != 0)
		{
			sb.append("&vs=" + pageHeight);
		}
		return sb.toString();
	}

	/**
	 * Builds the render query for this source: main file parameters first, then diff or
	 * facing-page parameters, then CAD, style and appearance. others is read only in page-pair
	 * mode, so queryString can pass null.
	 */
	public final String buildQueryString(boolean forServer, int currentId, Vector others) throws UnsupportedEncodingException
	{
		// Records that this source has been requested for rendering; isRendered reports it.
		rendered = true;

		StringBuffer query = new StringBuffer("");
		// A group path wins over the override path, and the override path is used only while no
		// main version is chosen.
		if (mainPage.group != null)
		{
			String dapPath = winPath(mainPage.group);
			query.append("gifile=" + ImageSource.urlEncode(dapPath));
		}
		else if (mainPage.version == null && mainPage.overridePath != null)
		{
			String dapPath = winPath(mainPage.overridePath);
			query.append("gifile=" + ImageSource.urlEncode(dapPath));
		}
		if (mainPage.filePath != null)
		{
			String mpath = winPath(mainPage.filePath);
			// The separator is written only when a gifile parameter came before.
			query.append((query.length() > 0) ? "&" : "");
			query.append("file=" + ImageSource.urlEncode(mpath));
			// "mfile=0" marks a main page whose loaded flag is false.
			if (!mainPage.loaded)
			{
				query.append("&mfile=" + 0);
			}
		}
		if (mainPage.cropBox != null)
		{
			query.append(
				"&ftbtlx=" + mainPage.cropBox.min.x +
				"&ftbtly=" + mainPage.cropBox.min.y +
				"&ftbbrx=" + mainPage.cropBox.max.x +
				"&ftbbry=" + mainPage.cropBox.max.y);
			// "ftbrel=1" marks the crop box as an override of the trim box.
			if (mainPage.trimBoxOverride)
			{
				query.append("&ftbrel=" + 1);
			}
		}
		if (hasMainFile())
		{
			// The applydist code combines the two switches: 1 for distortion only, 2 for scale
			// only, 3 for both.
			if (applyDistortion || applyScale)
			{
				if (applyDistortion && !applyScale)
				{
					query.append("&applydist=" + 1);
				}
				else if (!applyDistortion && applyScale)
				{
					query.append("&applydist=" + 2);
				}
				else
				{
					query.append("&applydist=" + 3);
				}

				if (applyDistortion)
				{
					Point2D.Double ds;
					ds = mainPage.scale;
					// A factor of exactly (1, 1) changes nothing, so it is left out of the query.
					if (ds != null && (ds.getX() != 1 || ds.getY() != 1))
					{
						query.append("&fdistx=" + ds.getX());
						query.append("&fdisty=" + ds.getY());
					}
				}

				if (applyScale)
				{
					Point2D.Double sc = mainPage.dpiScale;
					if (sc != null && (sc.getX() != 1 || sc.getY() != 1))
					{
						query.append("&fscalex=" + sc.getX());
						query.append("&fscaley=" + sc.getY());
					}
				}
			}
			// -1 means no slice level is set, and 0 means no slice minimum or maximum; unset
			// values are left out.
			if (mainPage.sliceLevel != -1)
			{
				query.append("&sld=" + mainPage.sliceLevel);
			}
			// scale
			if (mainPage.sliceMin != 0)
			{
				query.append("&smin=" + mainPage.sliceMin);
			}
			if (mainPage.sliceMax != 0)
			{
				query.append("&smax=" + mainPage.sliceMax);
			}
			if (mainPage.agingLevel != -1)
			{
				query.append("&agld=" + mainPage.agingLevel);
			}
			// pageno is 1-based; a server request also gets a 0-based page, so page 3 sends
			// "&pageno=3&page=2".
			if (getPageNo() != null)
			{
				query.append("&pageno=" + getPageNo().toString());
				if (forServer)
				{
					query.append("&page=" + (getPageNo().intValue() - 1));
				}
			}
			if (isPaged())
			{
				query.append("&fmp=1");
			}
			// Diff parameters are written in page-pair mode, where the facing page plays the diff
			// role, or when a diff source is enabled.
			boolean isSet = isPageSet(currentId);
			if (isSet || hasDiffFile())
			{
				String fpath = null;
				String gpath = null;
				Integer pn = null;
				DoubleRect crop = null;
				boolean override = false;
				if (applyDistortion || applyScale)
				{
					Point2D.Double ds;
					if (applyDistortion)
					{
						// The diff factors come from diffPage.scale and diffPage.dpiScale through
						// getOffset and getScale.
						ds = getOffset();
						if (ds != null && (ds.getX() != 1 || ds.getY() != 1))
						{
							query.append("&ddistx=" + ds.getX());
							query.append("&ddisty=" + ds.getY());
						}
					}
					if (applyScale)
					{
						Point2D.Double sc = getScale();
						if (sc != null && (sc.getX() != 1 || sc.getY() != 1))
						{
							query.append("&dscalex=" + sc.getX());
							query.append("&dscaley=" + sc.getY());
						}
					}
				}

				// In page-pair mode the facing page from others supplies the file, group or
				// override path, crop box and page number; the diff page's slice and aging
				// settings are still used below.
				if (isSet)
				{
					ImageSource i = findPage(currentId, others);
					if (i != null)
					{
						fpath = i.mainPage.filePath;
						gpath = i.mainPage.group;
						if (gpath == null)
						{
							gpath = i.mainPage.overridePath;
						}
						crop = i.mainPage.cropBox;
						override = false;
						pn = i.getPageNo();
					}
				}
				else
				{
					// Otherwise the diff page supplies the paths, with the same rule as the main
					// page: the group path first, the override path only without a version.
					if (diffPage.group != null)
					{
						gpath = diffPage.group;
					}
					else if (diffPage.version == null && diffPage.overridePath != null)
					{
						gpath = diffPage.overridePath;
					}
					fpath = resolveDiffFile(true);
					crop = getDiffTransform();
					override = isDiffInverted();
					pn = diffPage.pageWidth;
				}
				if (gpath != null)
				{
					query.append("&gdfile=" + ImageSource.urlEncode(winPath(gpath)));
				}
				if (fpath != null)
				{
					query.append("&diff=" + ImageSource.urlEncode(winPath(fpath)));
				}
				// slice level
				if (diffPage.sliceLevel != -1)
				{
					query.append("&dsld=" + diffPage.sliceLevel);
				}
				// scale
				if (diffPage.sliceMin != 0)
				{
					query.append("&dsmin=" + diffPage.sliceMin);
				}
				if (diffPage.sliceMax != 0)
				{
					query.append("&dsmax=" + diffPage.sliceMax);
				}
				if (diffPage.agingLevel != -1)
				{
					query.append("&dagld=" + diffPage.agingLevel);
				}
				if (crop != null)
				{
					query.append("&dtbtlx=" + crop.min.x +
								 "&dtbtly=" + crop.min.y +
								 "&dtbbrx=" + crop.max.x +
								 "&dtbbry=" + crop.max.y);
					if (override)
					{
						query.append("&dtbrel=" + 1);
					}
				}
				if (pn != null)
				{
					query.append("&diffpageno=" + pn.toString());
				}
				if (isSet)
				{
					// The partner sits on the opposite side, so side 2 for this page sends "rs=1"
					// and side 1 sends "rs=2".
					query.append("&rs=" + (sideFor(currentId) == 2 ? "1" : "2"));
					query.append("&daligntrim=" + 1);
				}
				else
				{
					// Alignment, orientation, overlap and distance settings belong to a real diff,
					// so they are sent only outside page-pair mode.
					if (!diffPage.loaded)
					{
						query.append("&mdiff=" + 0);
					}
					// alignment
					if (alignment != 0)
					{
						query.append("&dalign=" + alignment);
					}
					if (alignTrim)
					{
						query.append("&daligntrim=" + 1);
					}
					if (orientation != 0)
					{
						query.append("&dor=" + orientation);
					}
					if (noOverlap)
					{
						query.append("&dn=" + 1);
					}
					if (distanceOffset != null)
					{
						if (distanceOffset.x != 0)
						{
							query.append("&dox=" + distanceOffset.x);
						}
						if (distanceOffset.y != 0)
						{
							query.append("&doy=" + distanceOffset.y);
						}
					}
				}
				if (diffPage.appearance != null)
				{
					String dapPath = winPath(diffPage.appearance);
					query.append("&dap=" + ImageSource.urlEncode(dapPath));
				}
				if (diffHasPage())
				{
					query.append("&dmp=1");
				}
			}
		}
		if (getCadFileName() != null)
		{
			query.append((query.length() > 0) ? "&" : "");
			query.append("cad=" + ImageSource.urlEncode(getCadFileName()));
			// A diff file is sent as a second CAD file only when there is no main image file and
			// the diff is enabled.
			if (hasDiffFile() && !hasMainFile() && getDiffFile() != null)
			{
				query.append("&dcad=" + ImageSource.urlEncode(getDiffFile()));
			}
		}
		if (getCadVersionId() != null)
		{
			query.append((query.length() > 0) ? "&" : "");
			query.append("style=" + ImageSource.urlEncode(getCadVersionId()));
		}
		if (mainPage.appearance != null)
		{
			String pathName = winPath(mainPage.appearance);
			query.append("&fap=" + ImageSource.urlEncode(pathName));
		}

		return query.toString();
	}

	/**
	 * Builds a query that renders the diff page as the main file: its file path first, else its
	 * group path, else its override path, with the path given as both file and gifile. The edited
	 * flag is not checked here, and the override path is used whatever the diff version.
	 */
	public final String buildFileQuery(boolean forServer) throws UnsupportedEncodingException
	{
		StringBuffer query = new StringBuffer("");
		String dfpath = null;
		if (resolveDiffFile(true) != null)
		{
			dfpath = resolveDiffFile(true);
			String pathName = winPath(dfpath);
			query.append("file=" + ImageSource.urlEncode(pathName));
			// "mfile=0" marks a diff page whose loaded flag is false.
			if (!diffPage.loaded)
			{
				query.append("&mfile=" + 0);
			}
		}
		else
		{
			if (diffPage.group != null)
			{
				dfpath = diffPage.group;
				query.append("file=" + ImageSource.urlEncode(winPath(dfpath)));
				query.append("&gifile=" + ImageSource.urlEncode(winPath(dfpath)));
			}
			else if (diffPage.overridePath != null)
			{
				dfpath = diffPage.overridePath;
				query.append("file=" + ImageSource.urlEncode(winPath(dfpath)));
				query.append("&gifile=" + ImageSource.urlEncode(winPath(dfpath)));
			}
		}
		if (diffPage.appearance != null)
		{
			String dapPath = winPath(diffPage.appearance);
			query.append("&fap=" + ImageSource.urlEncode(dapPath));
		}

		// The page number uses the same 1-based pageno and 0-based page pair as buildQueryString.
		if (diffPage.pageWidth != null)
		{
			query.append("&pageno=" + diffPage.pageWidth.toString());
			if (forServer)
			{
				query.append("&page=" + (diffPage.pageWidth.intValue() - 1));
			}
		}
		return query.toString();
	}

	public final Point2D.Double getPageOffset()
	{
		return offset;
	}

	private Point2D.Double mainTrimOffset()
	{
		return mainPage.getTrimOffset();
	}

	private Point2D.Double diffTrimOffset()
	{
		return diffPage.getTrimOffset();
	}

	public final DoubleRect getTrimBox()
	{
		return mainPage.trimBox;
	}

	/**
	 * Returns the main page crop box, which buildQueryString sends as the ftb parameters.
	 */
	public final DoubleRect getRawDiffTransform()
	{
		return mainPage.cropBox;
	}

	public final DoubleRect diffTrim()
	{
		return diffPage.trimBox;
	}

	public DoubleRect getDiffTransform()
	{
		return diffPage.cropBox;
	}

	private boolean mainTrimOverride()
	{
		return mainPage.trimBoxShifted;
	}

	public final boolean isDiffInvertedRaw()
	{
		return mainPage.trimBoxOverride;
	}

	private boolean diffTrimFlag()
	{
		return diffPage.trimBoxShifted;
	}

	public boolean isDiffInverted()
	{
		return diffPage.trimBoxOverride;
	}

	public final boolean isVisible()
	{
		return visibleFlag;
	}

	public final void setOffsetAndSize(DoubleRect trimBox, boolean flag, boolean override)
	{
		mainPage.setTrimBox2(trimBox, flag, override);
	}

	public final void setDiffOffsetAndSize(DoubleRect trimBox, boolean flag, boolean override)
	{
		diffPage.setTrimBox2(trimBox, flag, override);
	}

	public final DoubleRect mainTrimBox()
	{
		return mainPage.getTrimBox();
	}

	public final void setMainTrimBox(DoubleRect trimBox)
	{
		mainPage.setTrimBox(trimBox);
	}

	public final DoubleRect diffTrimBox()
	{
		return diffPage.getTrimBox();
	}

	public final void setDiffTrimBox(DoubleRect trimBox)
	{
		diffPage.setTrimBox(trimBox);
	}

	private int mainSliceLevel()
	{
		return mainPage.sliceLevel;
	}

	private int diffSliceLevel()
	{
		return diffPage.sliceLevel;
	}

	private double mainSliceMin()
	{
		return mainPage.sliceMin;
	}

	private double mainSliceMax()
	{
		return mainPage.sliceMax;
	}

	private double diffSliceMin()
	{
		return diffPage.sliceMin;
	}

	private double diffSliceMax()
	{
		return diffPage.sliceMax;
	}

	private int mainAgingLevel()
	{
		return mainPage.agingLevel;
	}

	private int diffAgingLevel()
	{
		return diffPage.agingLevel;
	}

	/**
	 * True when the main page has a distortion factor, or the enabled diff page has one;
	 * isDiffApplied tests DPI scale factors the same way.
	 */
	public final boolean isMainApplied()
	{
		return (mainPage.hasScale() || (hasDiffFile() && diffPage.hasScale()));
	}

	public final boolean isDiffApplied()
	{
		return (mainPage.hasDpiScale() || (hasDiffFile() && diffPage.hasDpiScale()));
	}

	public final boolean isAnyApplied()
	{
		return (isMainApplied() || isDiffApplied());
	}

	public final Point2D.Double getRawOffset()
	{
		return mainPage.scale;
	}

	public final Point2D.Double getRawScale()
	{
		return mainPage.dpiScale;
	}

	/**
	 * Uses the main page's distortion only when distortion is switched on and the page has one;
	 * otherwise (1, 1).
	 */
	private Point2D.Double mainDistortionOrIdentity()
	{
		return (applyDistortion && mainPage.hasScale()) ? mainPage.scale : identityScale;
	}

	private Point2D.Double mainScaleOrIdentity()
	{
		return (applyScale && mainPage.hasDpiScale()) ? mainPage.dpiScale : identityOffset;
	}

	/**
	 * Multiplies the effective distortion and DPI scale per axis into a new point. With scale (2,
	 * 2) and distortion (1.01, 0.99) both on, the result is (2.02, 1.98); with both off it is (1,
	 * 1).
	 */
	public final Point2D.Double combinedScale()
	{
		Point2D.Double ds = mainDistortionOrIdentity();
		Point2D.Double sc = mainScaleOrIdentity();
		return new Point2D.Double(sc.x * ds.x,
			sc.y * ds.y);
	}

	public Point2D.Double getOffset()
	{
		return diffPage.scale;
	}

	public Point2D.Double getScale()
	{
		return diffPage.dpiScale;
	}

	private Point2D.Double diffDistortionOrIdentity()
	{
		return (applyDistortion && diffPage.hasScale()) ? diffPage.scale : identityScale;
	}

	private Point2D.Double diffScaleOrIdentity()
	{
		return (applyScale && diffPage.hasDpiScale()) ? diffPage.dpiScale : identityOffset;
	}

	/**
	 * Same product as combinedScale, computed for the diff page.
	 */
	public final Point2D.Double diffCombinedScale()
	{
		Point2D.Double ds = diffDistortionOrIdentity();
		Point2D.Double sc = diffScaleOrIdentity();
		return new Point2D.Double(sc.x * ds.x,
			sc.y * ds.y);
	}

	public final void setDist(Point2D.Double scale)
	{
		mainPage.setScale(scale);
	}

	public final void setScale(Point2D.Double dpiScale)
	{
		mainPage.setDpiScale(dpiScale);
	}

	public final void setDiffDist(Point2D.Double scale)
	{
		diffPage.setScale(scale);
	}

	public final void setDiffScale(Point2D.Double dpiScale)
	{
		diffPage.setDpiScale(dpiScale);
	}

	/**
	 * Applies one shift to both pages so they stay aligned; a null argument leaves both pages
	 * unchanged.
	 */
	public final void setSharedTrim(PageState trimBox)
	{
		if (trimBox == null)
		{
			return;
		}
		mainPage.applyShift(trimBox);
		diffPage.applyShift(trimBox);
	}

	final void setMarginsOf(Point2D.Double offset)
	{
		mainPage.setOffset(offset);
	}

	final void setDiffMarginsOf(Point2D.Double offset)
	{
		diffPage.setOffset(offset);
	}

	final Point2D.Double getRawDiffMargin()
	{
		return mainPage.offset;
	}

	Point2D.Double getDiffMargin()
	{
		return diffPage.offset;
	}

	public final void setBlank(boolean loaded)
	{
		mainPage.active = loaded;
	}

	public final void setDiffBlank(boolean loaded)
	{
		diffPage.active = loaded;
	}

	/**
	 * Stores the page offset and reports whether it changed; the point is created as (0, 0) on
	 * first use, so a first call with (0, 0) returns false.
	 */
	public boolean setPageOffset(double x, double y)
	{
		if (offset == null)
		{
			offset = new Point2D.Double(0, 0);
		}

		boolean changed = false;
		if (changed = (offset.x != x || offset.y != y))
		{
			offset.x = x;
			offset.y = y;
		}
		// Prints the offset to standard output on every call, changed or not.
		System.out.println("setOffset(" + ImageSource.this + "): " + offset.x + ", " + offset.y);
		return changed;
	}

	/**
	 * Extracts the rotation part of rotationCode; a null code means rotation 0.
	 */
	public final int getPageRotation()
	{
		return (rotationCode != null) ? (rotationCode.intValue() % 4 ) : 0;
	}

	public final boolean isPageMirrored()
	{
		return (rotationCode != null) ? (rotationCode.intValue() >= 4) : false;
	}

	public final int getImageRotation()
	{
		int rs = (orientation % 4);
		return rs;
	}

	public final boolean isImageMirrored()
	{
		return (orientation >= 4);
	}

	public final boolean isInverted()
	{
		return noOverlap;
	}


	public final void setImageFile(String styleFilePath)
	{
		mainPage.filePath = styleFilePath;
	}

	/**
	 * Switches the diff source. When the path really changes, all diff page data and the diff view
	 * settings are reset. Setting null clears a set file or group, and a path equal to the current
	 * file or group path leaves everything as it is.
	 */
	public final void setDiffFile(String referencePath)
	{
		if (((referencePath == null) && (diffPage.filePath != null || diffPage.group != null))
			|| ((referencePath != null) && !referencePath.equals(diffPage.filePath) && !referencePath.equals(diffPage.group)))
		{
			diffPage.filePath = referencePath;
			diffPage.group = null;
			diffPage.version = null;
			diffPage.overridePath = null;
			diffPage.versions = null;
			diffPage.uris = null;
			diffPage.appearance = null;
			diffPage.setTrimBox(null);
			// Rotation, mirroring, overlap, distance offset and alignment belonging to the old
			// diff are reset as well.
			clearDiffState();
		}
	}

	/**
	 * Assigns the diff file path directly, without the reset that setDiffFile performs.
	 */
	public final void setDiffGroup(String referencePath)
	{
		diffPage.filePath = referencePath;
	}

	public void setCadFile(String cadPath)
	{
		this.cadPath = cadPath;
	}

	public final void setStyle(String styleName)
	{
		this.styleName = styleName;
	}

	public final void setMainVersion(String mainLabel)
	{
		mainPage.setVersion(mainLabel);
	}

	public final void setDiffVersion(String diffLabel)
	{
		diffPage.setVersion(diffLabel);
	}

	public final void setMainVersions(HashMap mainVersions)
	{
		mainPage.versions = mainVersions;
	}

	public final void setDiffVersions(HashMap diffVersions)
	{
		diffPage.versions = diffVersions;
	}

	public final void setMainUriPath(String path)
	{
		mainPage.group = path;
	}

	public final void setMainOverridePath(String overridePath)
	{
		mainPage.overridePath = overridePath;
	}

	public final void setMainAppearance(String appearance)
	{
		mainPage.appearance = appearance;
	}

	/**
	 * Stores the diff page's override path, which hasRealDiff counts only while no diff version is
	 * set.
	 */
	public final void setDiffGroupPath(String groupPath)
	{
		diffPage.overridePath = groupPath;
	}

	/**
	 * Stores the diff page's group path, which takes priority over the override path in the query
	 * builders.
	 */
	public final void setDiffGifPath(String gifPath)
	{
		diffPage.group = gifPath;
	}

	public final void setDiffAppearance(String appearance)
	{
		diffPage.appearance = appearance;
	}

	/**
	 * Replaces the packed page orientation and reports whether it changed, comparing null-safely:
	 * null against null, or equal values, return false.
	 */
	public boolean setOrientation(Integer pageNumber)
	{
		if (((rotationCode == null) && (pageNumber == null)) ||
			((rotationCode != null) && rotationCode.equals(pageNumber)))
		{
			return false;
		}
		rotationCode = pageNumber;
		return true;
	}

	public final int rotationCode()
	{
		return ((rotationCode == null) ? 0 : rotationCode.intValue());
	}

	public final void setPageRotation(int rotationIndex)
	{
		// Keeps the mirror part of the code and replaces the rotation: code 5 with rotation 3
		// gives (1 << 2) + 3 = 7. A rotation of 5 is reduced modulo 4 to 1.
		int rs = (rotationCode == null) ? 0 : (rotationCode.intValue() / 4);
		setOrientation(new Integer((rs << 2) + (rotationIndex % 4)));
	}

	public final void setPageMirrored(boolean mirrored)
	{
		// Keeps the rotation part and adds or drops the mirror value 4: code 2 mirrored becomes 6.
		int rs = (rotationCode == null) ? 0 : (rotationCode.intValue() % 4);
		setOrientation(new Integer(rs + (mirrored ? 4 : 0)));
	}

	public final void setImageMirrored(boolean negate)
	{
		if (negate)
		{
			orientation |= 4;
		}
		else
		{
			// Masking with 3 clears the mirror bit and any higher bits, keeping only the rotation:
			// 6 becomes 2.
			orientation &= 3;
		}
	}

	public final void setImageRotation(int rotation)
	{
		// Keeps the mirror bit and takes the low two bits of rotation, so 5 is stored as 1.
		this.orientation = (this.orientation & 4) + (rotation & 3);
	}

	public final void setInverted(boolean noOverlap)
	{
		this.noOverlap = noOverlap;
	}

	public final Point2D.Double getDiffPageOffset()
	{
		return distanceOffset;
	}

	/**
	 * Same lazy creation and change reporting as setPageOffset, without the printout.
	 */
	public final boolean setDiffOffset(double x, double y)
	{
		if (distanceOffset == null)
		{
			distanceOffset = new Point2D.Double(0, 0);
		}
		boolean changed = false;
		if (changed = (distanceOffset.x != x || distanceOffset.y != y))
		{
			distanceOffset.x = x;
			distanceOffset.y = y;
		}
		return changed;
	}

	public final int alignment()
	{
		return alignment;
	}

	public final boolean alignTrim()
	{
		return alignTrim;
	}

	public final void setAlignment(int align)
	{
		alignment = align;
	}

	public final void setAlignTrim(boolean useTrim)
	{
		alignTrim = useTrim;
	}

	/**
	 * After this the distance offset exists as (0, 0) even if it was null before; toXml leaves a
	 * zero offset out.
	 */
	public final void clearDiffState()
	{
		noOverlap = false;
		setImageMirrored(false);
		setImageRotation(0);
		setDiffOffset(0, 0);
		alignment = 0;
	}

	/**
	 * Copies the diff alignment settings of items; the distance offset is copied as values, so the
	 * two sources never share that point.
	 */
	public final void copyFrom(ImageSource items)
	{
		noOverlap = items.noOverlap;
		setImageMirrored(items.isImageMirrored());
		// Rotation and mirror are copied through the setters, which rebuild orientation from its
		// two parts.
		setImageRotation(items.orientation % 4);
		setDiffOffset((items.distanceOffset != null) ? items.distanceOffset.x : 0, (items.distanceOffset != null) ? items.distanceOffset.y : 0);
		alignment = items.alignment;
		alignTrim = items.alignTrim;
	}

	public final int groupIndex()
	{
		return groupIndex;
	}

	public final boolean pinned()
	{
		return pinned;
	}

	public final void setGroupIndex(int index)
	{
		groupIndex = index;
	}

	public final void setPinned(boolean pinned)
	{
		this.pinned = pinned;
	}

	/**
	 * Resets the page orientation and offset and sets the group index to 0.
	 */
	private void resetRotation()
	{
		setPageMirrored(false);
		setPageRotation(0);
		setPageOffset(0, 0);
		groupIndex = 0;
	}

	/**
	 * Uses the full constructor with no paths, with defaultFlag for both page flags and
	 * ignoreColors set to true.
	 */
	public ImageSource()
	{
		this(null, null, null, null, null, null, null, null, null, null, defaultFlag, defaultFlag, true, false, null, null);
	}

	public ImageSource(Integer rotCode)
	{
		this(null, null, null, null, null, null, null, rotCode, null, null, defaultFlag, defaultFlag, true, false, null, null);
	}

	public ImageSource(
		String mainLabel,
		String mainDir,
		String diffLabel,
		String referencePath,
		String cadPath,
		String styleName,
		Point2D.Double offset,
		Integer rotation,
		DoubleRect styleDimensions,
		DoubleRect wideDimensions,
		boolean isPortrait,
		boolean isRaster,
		boolean ignoreColors,
		boolean isRsCode,
		Point2D.Double scale,
		Point2D.Double distanceOffset)
	{
		// Each page gets its own dimensions and flag; the main page's loaded flag also comes from
		// isPortrait.
		mainPage = new Page(this, null, mainDir, styleDimensions, ignoreColors, isPortrait, null);
		diffPage = new Page(this, null, referencePath, wideDimensions, ignoreColors, isRaster, null);

		this.cadPath = cadPath;
		this.styleName = styleName;
		this.offset = offset;
		rotationCode = rotation;
		this.visibleFlag = isRsCode;
		mainPage.loaded = isPortrait;
		// A diff source given at construction starts enabled.
		edited = hasRealDiff(true);
		// rotation and mirrored start from the packed rotationCode.
		this.rotation = getPageRotation();
		mirrored = isPageMirrored();
		if (defaultIcon == null)
		{
			defaultIcon = UiUtils.loadIcon("Note16.png", this);
		}
	}

	/**
	 * Copies the paths, CAD file, style and orientation of another source; the page offset point
	 * is assigned, not copied, so setPageOffset on either source changes both.
	 */
	public ImageSource(ImageSource sampleCadId)
	{
		mainPage = new Page(this, sampleCadId.mainPage.group, sampleCadId.mainPage.filePath, null, true, defaultFlag, null);
		diffPage = new Page(this, sampleCadId.diffPage.group, sampleCadId.diffPage.filePath, null, true, defaultFlag, null);
		cadPath = sampleCadId.cadPath;
		styleName = sampleCadId.styleName;
		offset = sampleCadId.offset;
		rotationCode = sampleCadId.rotationCode;
		grayscale = sampleCadId.grayscale;
		edited = hasRealDiff(true);
		rotation = getPageRotation();
		mirrored = isPageMirrored();
	}

	/**
	 * Returns compareEnabled, which starts true and is cleared for good by disableCompare.
	 */
	public boolean needsReload(boolean enable)
	{
		return compareEnabled;
	}

	public final void disableCompare(boolean enable)
	{
		compareEnabled = false;
	}

	/**
	 * Collects dfurl URIs until the enclosing end tag or token type 1; returns null when none were
	 * found.
	 */
	private static Vector readDigitalFilms(MarkupReader parser) throws IOException, URISyntaxException
	{
		Vector children = null;
		for(;;)
		{
			switch(parser.tokenType)
			{
				// Element events with isClosing set mark the end of the enclosing element, which
				// ends this list.
				case 3: // start of an element
					if (parser.isClosing)
					{
						return children;
					}
					String tag = parser.tagName;
					parser.next();
					if (tag.equals("dfurl"))
					{
						if (children==null)
						{
							children = new Vector();
						}
						String uriText = parser.readText();
						if(Log.enabled)Log.log("readDigitalFilmUrls: digital film URI: "+uriText);
						// URI rejects spaces, so they are replaced with "+" before parsing; any
						// other invalid text throws URISyntaxException to the caller.
						children.add(new URI(uriText.replaceAll(" ", "+")));
					}
					// Skipping to the end tag after each element lets unknown tags be ignored
					// safely.
					parser.skipToEndTag(tag);
					break;
				case 1:
					return children;
				default:
					break;
			}
			parser.next();
		}
	}

	/**
	 * Reads the view settings of a version list into the given map, keyed by version.
	 */
	private HashMap readViewSettings(MarkupReader parser, HashMap versions) throws IOException, URISyntaxException
	{
		String label = null;
		String pageLabel = null;
		// One ViewSettings object collects every tag of this list, so all puts below store that
		// same object.
		ViewSettings settings = new ViewSettings(this);
		for(;;)
		{
			switch (parser.tokenType)
			{
				case 3: // start of an element
					if (parser.isClosing)
					{
						return versions;
					}
					String tag = parser.tagName;
					parser.next();
					if (tag.equals("v"))
					{
						label = parser.readText();
						settings.version = label;
					}
					else if (tag.equals("p"))
					{
						pageLabel = parser.readText();
						settings.label = pageLabel;
					}
					else if (tag.equals("g"))
					{
						// A group text also sets pageLabel, so either a p or a g tag together with
						// a v tag makes the entry storable.
						pageLabel = parser.readText();
						settings.group = pageLabel;
					}
					else if (tag.equals("mt"))
					{
						settings.marginTop = parser.readDouble();
					}
					else if (tag.equals("mb"))
					{
						settings.marginBottom = parser.readDouble();
					}
					else if (tag.equals("ml"))
					{
						settings.marginLeft = parser.readDouble();
					}
					else if (tag.equals("mr"))
					{
						settings.marginRight = parser.readDouble();
					}
					else if (tag.equals("hs"))
					{
						settings.horizontalSpacing = parser.readDouble();
					}
					else if (tag.equals("vs"))
					{
						settings.verticalSpacing = parser.readDouble();
					}
					else if (tag.equals("hd"))
					{
						settings.horizontalDivisor = parser.readDouble();
					}
					else if (tag.equals("vd"))
					{
						settings.verticalDivisor = parser.readDouble();
					}
					else if (tag.equals("hc"))
					{
						settings.horizontalCenter = parser.readDouble();
					}
					else if (tag.equals("vc"))
					{
						settings.verticalCenter = parser.readDouble();
					}
					else if (tag.equals("ctm"))
					{
						settings.contentTimestamp = parser.readText();
						// The content timestamp also serves as modified timestamp unless an mtm
						// tag was read first; a later mtm overrides it.
						if (settings.modifiedTimestamp == null)
						{
							settings.modifiedTimestamp = settings.contentTimestamp;
						}
					}
					else if (tag.equals("mtm"))
					{
						settings.modifiedTimestamp = parser.readText();
					}
					// scale
					else if (tag.equals("sld"))
					{
						// Integer.parseInt throws NumberFormatException on non-numeric text, and
						// that aborts the read.
						settings.sliceIndex = Integer.parseInt(parser.readText());
					}
					else if (tag.equals("smin"))
					{
						settings.scaleMin = parser.readDouble();
					}
					else if (tag.equals("smax"))
					{
						settings.scaleMax = parser.readDouble();
					}
					else if (tag.equals("agld"))
					{
						settings.ageLevel = Integer.parseInt(parser.readText());
					}
					else if (tag.equals("pc"))
					{
						settings.pageCount = Integer.parseInt(parser.readText());
					}
					else if (tag.equals("dfurls"))
					{
						settings.children = readDigitalFilms(parser);
					}
					// The entry is stored once both labels are known and stored again after later
					// tags, which only re-puts the same object under the same key.
					if (pageLabel != null && label != null)
					{
						if (versions == null)
						{
							versions = new HashMap();
						}
						versions.put(label, settings);
					}
					parser.skipToEndTag(tag);
					break;
				case 1:
					return versions;
				default:
					break;
			}
			parser.next();
		}
	}

	/**
	 * Fills one Page from its child elements until the enclosing end tag; tags it does not know
	 * are skipped.
	 */
	private void readPage(MarkupReader parser, Page page) throws IOException, URISyntaxException
	{
		for(;;)
		{
			switch (parser.tokenType)
			{
				case 3: // start of an element
					if (parser.isClosing)
					{
						return;
					}
					String tag = parser.tagName;
					parser.next();
					if (tag.equals("f"))
					{
						page.filePath = parser.readText();
					}
					else if (tag.equals("d"))
					{
						page.overridePath = parser.readText();
					}
					else if (tag.equals("g"))
					{
						page.group = parser.readText();
						// The literal text "null" means no group path.
						if ("null".equals(page.group))
						{
							page.group = null;
						}
					}
					else if (tag.equals("v"))
					{
						page.version = parser.readText();
					}
					else if (tag.equals("vl"))
					{
						HashMap versions = page.versions;
						versions = readViewSettings(parser, versions);
						page.versions = versions;
					}
					else if (tag.equals("m"))
					{
						page.loaded = (parser.readInt() != 0);
					}
					else if (tag.equals("dx"))
					{
						// A dx without an existing point creates one with y = 1; dy, sx and sy
						// follow the same rule for their axis.
						if (page.scale == null)
						{
							page.scale = new Point2D.Double(parser.readDouble(), 1);
						}
						else
						{
							page.scale.x = parser.readDouble();
						}
					}
					else if (tag.equals("dy"))
					{
						if (page.scale == null)
						{
							page.scale = new Point2D.Double(1, parser.readDouble());
						}
						else
						{
							page.scale.y = parser.readDouble();
						}
					}
					else if (tag.equals("sx"))
					{
						if (page.dpiScale == null)
						{
							page.dpiScale = new Point2D.Double(parser.readDouble(), 1);
						}
						else
						{
							page.dpiScale.x = parser.readDouble();
						}
					}
					else if (tag.equals("sy"))
					{
						if (page.dpiScale == null)
						{
							page.dpiScale = new Point2D.Double(1, parser.readDouble());
						}
						else
						{
							page.dpiScale.y = parser.readDouble();
						}
					}
					else if (tag.equals("ap"))
					{
						page.appearance = parser.readText();
					}
					else if (tag.equals("cts"))
					{
						// Timestamps are stored in seconds and converted to milliseconds: 1000
						// becomes a Date at 1,000,000 ms.
						page.createdDate = new Date(parser.readLong() * 1000L);
					}
					else if (tag.equals("mts"))
					{
						page.modifiedDate = new Date(parser.readLong() * 1000L);
					}
					parser.skipToEndTag(tag);
					break;
				case 1:
					return;
				default:
					break;
			}
			parser.next();
		}
	}

	/**
	 * Reads a whole source: main and diff pages, CAD path and view settings, keyed by short tag
	 * names that match those written by toXml.
	 */
	private void readMarkup(MarkupReader parser) throws IOException, URISyntaxException
	{
		String tag;
		// Cleared first so that markup without an ed tag leaves the diff disabled, whatever the
		// constructor chose.
		edited = false;
		for(;;)
		{
			switch (parser.tokenType)
			{
				case 3: // start of an element
					if (parser.isClosing)
					{
						return;
					}
					tag = parser.tagName;
					parser.next();
					if (tag.equals("main"))
					{
						readPage(parser, mainPage);
					}
					else if (tag.equals("ed"))
					{
						edited = (Integer.parseInt(parser.readText()) != 0);
					}
					else if (tag.equals("diff")) {
						readPage(parser, diffPage);
					}
					else if (tag.equals("c"))
					{
						cadPath = parser.readText();
					}
					else if (tag.equals("r"))
					{
						rotation = Integer.parseInt(parser.readText());
					}
					else if (tag.equals("n"))
					{
						negate = (Integer.parseInt(parser.readText()) != 0);
					}
					else if (tag.equals("m"))
					{
						mirrored = (Integer.parseInt(parser.readText()) != 0);
					}
					else if (tag.equals("do"))
					{
						distanceOffset = parser.readPoint();
					}
					else if (tag.equals("da"))
					{
						alignment = Integer.parseInt(parser.readText());
					}
					else if (tag.equals("dat"))
					{
						alignTrim = (Integer.parseInt(parser.readText()) != 0);
					}
					else if (tag.equals("dor"))
					{
						orientation = Integer.parseInt(parser.readText());
					}
					else if (tag.equals("dn"))
					{
						noOverlap = (Integer.parseInt(parser.readText()) != 0);
					}
					else if (tag.equals("b"))
					{
						 grayscale = (Integer.parseInt(parser.readText()) != 0);
					}
					else if (tag.equals("ebc"))
					{
						  enableBackground = (Integer.parseInt(parser.readText()) != 0);
					}
					else if (tag.equals("ibc"))
					{
						imageColor = new Color(parser.readInt());
					}
					else if (tag.equals("wbc"))
					{
						backgroundColor = new Color(parser.readInt());
					}
					else if (tag.equals("ad"))
					{
						applyDistortion = (parser.readInt() != 0);
					}
					else if (tag.equals("as"))
					{
						applyScale = (parser.readInt() != 0);
					}
					else if (tag.equals("ch"))
					{
						// A channel whose savedIndex is already in the list updates that entry;
						// any other channel is appended at the end, so savedIndex 2 in an empty
						// list lands at index 0.
						ColorChannel channel = ColorChannel.readFrom(parser);
						if (channels == null)
						{
							channels = new Vector();
						}
						if (channels.size() > channel.savedIndex)
						{
							((ColorChannel)channels.get(channel.savedIndex)).copyFrom(channel);
						}
						else
						{
							channels.add(channel);
						}
					}
					parser.skipToEndTag(tag);
					break;
				case 1:
					return;
				default:
					break;
			}
			parser.next();
		}
	}

	/**
	 * The base constructor creates both pages before readMarkup fills them, and resetVersions
	 * needs the version maps read by then.
	 */
	ImageSource(MarkupReader parser) throws IOException, URISyntaxException
	{
		this(null, null, null, null, null, null, null, null, null, null, defaultFlag, defaultFlag, true, false, null, null);
		readMarkup(parser);
		resetVersions();
	}

	/**
	 * Labels a view side: current shows the main name, previous shows the diff title, and any
	 * other side shows the "compared" caption.
	 */
	public String getLabel(int side)
	{
		if(ToolModes.showsCurrent(side))
		{
			return getName()+" - ("+Messages.getMessage("CaptionCurrent")+")";
		}
		else if (ToolModes.showsPrevious(side))
		{
			return getDiffTitle()+" - ("+Messages.getMessage("CaptionPrevious")+")";
		}
		return Messages.getMessage("CaptionCompared");
	}

	public String getDiffVersion()
	{
		return diffPage.version;
	}

	public String getCadVersion()
	{
		// The CAD version is always "1", so isChangedDefault treats any other label as a change.
		return "1";
	}

	public Object getDiffBaseObject()
	{
		return getDiffFile();
	}

	public Object getCadBaseObject()
	{
		return getCadFileName();
	}

	/**
	 * True when the given path or label differs from the current diff file or diff version,
	 * comparing null-safely; null against null counts as unchanged.
	 */
	public final boolean isChangedRef(Object dpath, String glabel)
	{
		if (getDiffBaseObject()!=null && !getDiffBaseObject().equals(dpath))
			return true;
		if (getDiffBaseObject()==null && dpath!=null)
			return true;
		if (getDiffVersion()!=null && !getDiffVersion().equals(glabel))
			return true;
		if (getDiffVersion()==null && glabel!=null)
			return true;
		return false;
	}

	public final boolean isChangedDefault(Object dpath, String glabel)
	{
		if (getCadBaseObject()!=null && !getCadBaseObject().equals(dpath))
			return true;
		if (getCadBaseObject()==null && dpath!=null)
			return true;
		if (getCadVersion()!=null && !getCadVersion().equals(glabel))
			return true;
		if (getCadVersion()==null && glabel!=null)
			return true;
		return false;
	}

	public String getLongDescription()
	{
		return getName();
	}

	private boolean iconShown;

	public final boolean isIconShown()
	{
		return iconShown;
	}

	public final void setHasAnnotations(boolean flag)
	{
		iconShown = flag;
	}

	/**
	 * Returns the shared default icon only while annotations are flagged.
	 */
	public final Icon getAnnotationIcon()
	{
		if(!iconShown)
			return null;
		return defaultIcon;
	}

	public final boolean isMarked()
	{
		return hidden;
	}

	public final void setMarked(boolean hidden)
	{
		this.hidden = hidden;
	}


	/**
	 * Writes the state as markup for readMarkup: both pages always, and other settings only when
	 * they differ from their defaults, so a missing tag reads back as the default.
	 */
	public final String toXml()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<main>");
		mainPage.appendXml(sb);
		sb.append("</main>");
		if (edited)
		{
			sb.append("<ed>1</ed>");
		}
		sb.append("<diff>");
		diffPage.appendXml(sb);
		sb.append("</diff>");
		if (cadPath != null)
		{
			sb.append("<c>" + TextNode.escape(cadPath) + "</c>");
		}
		if (distanceOffset != null && (distanceOffset.x != 0 || distanceOffset.y != 0))
		{
			sb.append("<do><x>" + distanceOffset.x + "</x><y>" + distanceOffset.y + "</y></do>");
		}
		if (alignment != 0)
		{
			sb.append("<da>" + alignment + "</da>");
		}
		if (alignTrim) {
			sb.append("<dat>" + 1 + "</dat>");
		}
		if (orientation != 0)
		{
			sb.append("<dor>" + orientation + "</dor>");
		}
		if (noOverlap)
		{
			sb.append("<dn>" + (noOverlap ? 1 : 0) + "</dn>");
		}
		if (rotation != 0)
		{
			sb.append("<r>" + rotation + "</r>");
		}
		if (negate)
		{
			sb.append("<n>" + 1 + "</n>");
		}
		if (mirrored)
		{
			sb.append("<m>" + 1 + "</m>");
		}
		if (grayscale)
		{
			sb.append("<b>" + 1 + "</b>");
		}
		if (enableBackground)
		{
			sb.append("<ebc>" + 1 + "</ebc>");
		}
		// White and the FontCatalog background are left out; on reading they stay null, so
		// setColors can fill them later.
		if (imageColor != null && imageColor.getRGB() != Color.white.getRGB())
		{
			sb.append("<ibc>" + imageColor.getRGB() + "</ibc>");
		}
		if (backgroundColor != null && backgroundColor.getRGB() != FontCatalog.background().getRGB())
		{
			sb.append("<wbc>" + backgroundColor.getRGB() + "</wbc>");
		}
		if (applyDistortion)
		{
			sb.append("<ad>" + 1 + "</ad>");
		}
		if (applyScale)
		{
			sb.append("<as>" + 1 + "</as>");
		}
		// Channels are written only when at least one was modified or moved from its saved index,
		// and then all of them are written.
		if (channels != null) {
			boolean flag = false;
			for (int i = 0; i < channels.size(); ++i) {
				ColorChannel channel = (ColorChannel) channels.get(i);
				if (channel.isModified() || channel.index != channel.savedIndex) {
					flag = true;
					break;
				}
			}
			if (flag) {
				for (int i = 0; i < channels.size(); ++i) {
					ColorChannel channel = (ColorChannel) channels.get(i);
					sb.append(channel.toXml());
				}
			}
		}
		return sb.toString();
	}

	/**
	 * setDiffFile(null) resets the diff state only when a diff file or group was set.
	 */
	public final void clear()
	{
		setImageFile((String) null);
		setDiffFile((String) null);
		setCadFile(null);
		styleName = null;
	}

	public final boolean mainQuery()
	{
		return mainPage.loaded;
	}

	public final void setMainLoaded(boolean loadFlag)
	{
		mainPage.loaded = loadFlag;
	}

	public final boolean diffLoadedFlag()
	{
		return diffPage.loaded;
	}

	public final void setDiffLoadedFlag(boolean loadFlag)
	{
		diffPage.loaded = loadFlag;
	}

	public boolean getEnableDiff()
	{
		return edited;
	}

	public final void setEdited(boolean edited)
	{
		this.edited = edited;
	}

	public final void setChannels(Vector channels)
	{
		this.channels = channels;
	}

	public final Vector channels()
	{
		return channels;
	}

	/**
	 * Fills only colours that are still unset; the background switch changes only when neither
	 * colour was set, so values read from markup win over these defaults.
	 */
	final void setColors(boolean opaque, Color backgroundColor, Color imageColor)
	{
		if (this.backgroundColor == null && this.imageColor == null)
		{
			enableBackground = opaque;
		}
		if (this.backgroundColor == null)
		{
			this.backgroundColor = backgroundColor;
		}
		if (this.imageColor == null)
		{
			this.imageColor = imageColor;
		}

	}
	/**
	 * Copies the view settings from an AnnotationSource, including both colours; applyTo sends
	 * them back the other way.
	 */
	final void applyFrom(AnnotationSource target)
	{
		rotation = target.rotation;
		negate = target.inverted;
		mirrored = target.mirrored;
		grayscale = target.viewFromBack;
		enableBackground = target.backgroundVisible;
		backgroundColor = target.getBackgroundWindowColor();
		imageColor = target.getBackgroundImageColor();
	}

	final void applyTo(AnnotationSource target)
		 throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		target.rotation = rotation;
		target.inverted = negate;
		target.mirrored = mirrored;
		target.viewFromBack = grayscale;
		target.setBackground(enableBackground, backgroundColor, imageColor);
	}
}
