/*
 * Models one page of a versioned document for the image viewer. It holds the page's project,
 * document and version identity, an optional comparison ("diff") link, an optional CAD overlay
 * link, and approval state. Pages are built from a markup stream: parseDocumentPages finds a
 * pagelist element, parsePages makes one page per page element, and readPage fills fields by tag
 * name. A diff or CAD overlay either points at another DocumentPage (diffBase, cadBase), and many
 * overridden getters then take that page's raw values, or picks a version from this page's own
 * version maps. Icon and colour tables are static, built lazily on first use, and keyed by
 * position in statusCodes.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;

import com.valvonex.core.DoubleRect;
import com.valvonex.core.Log;
import com.valvonex.core.MarkupReader;
import com.valvonex.core.Messages;
import com.valvonex.core.TextNode;
import com.valvonex.core.UiUtils;

/**
 * Most overrides below branch on getDiffBase().equals(this) or getCadBaseOrSelf().equals(this), so
 * behaviour changes as soon as another page is linked as diff or CAD base.
 */
public final class DocumentPage extends ImageSource {

	/**
	 * Approval codes that the status predicates near the end compare with approvalCode; the same
	 * strings also open the statusCodes table, so a change here must be mirrored there.
	 */
	private static String STATUS_APPROVED = "00001_0000000002";

	private static String STATUS_PENDING = "00001_0000000003";

	private static String STATUS_REJECTED = "00001_0000000005";

	private static String STATUS_DRAFT = "00001_0000000001";

	private static String STATUS_CANCELLED = "00001_0000000004";

	private static String STATUS_ON_HOLD = "00001_0000000006";

	private static String STATUS_CLOSED = "00001_0000000007";

	private static String UNSET_INDEX = "-1";

	private static String UNSET_REVISION = "-1";

	private static String ZERO_INDEX = "0";

	private static String ONE_INDEX = "1";

	private static String TWO_INDEX = "2";

	/**
	 * Static, so one "reload" tag read by parsePages affects every page in the process;
	 * needsReload consults it only when called with true.
	 */
	private static boolean reloadOnActivation = false;

	/**
	 * needsReload reports true while any of projectId, projectName, docId, docName, docVersionId
	 * or docVersion is still null, so these must all be set before the page counts as loaded.
	 */
	private String projectId;

	private String projectName;

	private String docId;

	private String docName;

	private String docVersionId;

	private String docVersion;

	private String docRevision;

	/**
	 * Name of the version shown as the comparison side; with a linked diff base it is copied from
	 * that page's docVersion, and otherwise it may be set by markup, by setDiffVersion, or
	 * inferred inside getLabelHtml.
	 */
	private String diffVersion = null;

	private String diffRevision = null;

	/**
	 * May stay null; findPage skips candidates whose pageNo is null, and compares the rest with
	 * the number that pageNumberOf returns.
	 */
	private Integer pageNo = null;

	/**
	 * isMultiPage treats null or any value up to 1 as a single-page document.
	 */
	private Integer pageCount = null;

	private String pageName = null;

	/**
	 * When non-null it is sent as the pageindex query parameter and lets isSameVersion match pages
	 * across versions by docId.
	 */
	private Integer pageIndex = null;

	/**
	 * Keyed by version name; each SortableItem holds name = version, scope = revision, id =
	 * version id, displayText = file, as filled by readVersionMap.
	 */
	private HashMap versionMap = null;

	/**
	 * Null means the page is compared against itself; getDiffBase then returns this, and the diff
	 * getters use the base class values.
	 */
	private DocumentPage diffBase = null;

	/**
	 * Null with cadDocName also null means no CAD overlay; see isCadMode.
	 */
	private DocumentPage cadBase = null;

	private String approvalStatus = null;

	private String approvalCode = null;

	private String approvalCycleStatus = null;

	private String approvalCycleCode = null;

	/**
	 * isApprovalSet is true if this flag is on or an approval code exists; turning it off through
	 * setApprovalEnabled also clears both codes.
	 */
	private boolean approvalEnabled = false;

	private String userApprovalStatus = null;

	private String userApprovalCode = null;

	private boolean cadRegEdit = false;

	private String cadDocName = null;

	private String cadVersion = null;

	private String cadRevision = null;

	private String cadVersionId = null;

	/**
	 * Same shape as versionMap but read from cadversionlist; getCurrentVersionMap and the CAD
	 * lookups use it in place of versionMap while the page is in CAD mode.
	 */
	private HashMap cadVersionMap = null;

	/**
	 * Starts true; setCadBase, setCadVersion (on a change), setCadFile, and setPageOffset or
	 * setOrientation (when the base class reports a change) set it false, and only setDirty can
	 * set it true again.
	 */
	private boolean dirty = true;

	public int sortOrder = -1;

	/**
	 * Replaced as a whole by readApprovalDetails once its element ends, or by setApprovalDetails.
	 */
	public ApprovalInfo approvalDetails = null;

	/**
	 * Prepended to userApprovalCode for getUserIcon, while docPrefix is prepended to approvalCode
	 * for getDocIcon; the prefixed entries of statusCodes exist so those keys are found.
	 */
	private static String todoPrefix = "TODO";

	private static String docPrefix = "DOC";

	/**
	 * Positions matter: all 18 entries key smallIcons, the first five key largeIcons and the first
	 * seven key statusColors, each paired by index with a parallel array, so reordering or
	 * inserting entries shifts every mapping.
	 */
	private static String statusCodes[] = { "00001_0000000005",
			"00001_0000000003", "00001_0000000002", "00001_0000000001",
			"00001_0000000004", "00001_0000000006", "00001_0000000007",
			"user", "group", "role", "TODO00001_0000000002",
			"DOC00001_0000000005", "DOC00001_0000000003",
			"DOC00001_0000000002", "DOC00001_0000000001",
			"DOC00001_0000000004", "DOC00001_0000000006",
			"DOC00001_0000000007" };

	/**
	 * Built once, on the first loadIconSmall call, and shared by all pages; largeIcons and
	 * statusColors follow the same lazy pattern.
	 */
	private static HashMap smallIcons = null;

	private static HashMap largeIcons = null;

	private static HashMap statusColors = null;

	/**
	 * The first eight arguments go straight to ImageSource with the default merge setting for both
	 * merge flags; s4 to s10 fill projectId, docId, docVersionId, projectName, docName,
	 * docVersion, docRevision in that order, which differs from the field declaration order.
	 */
	public DocumentPage(String s, String s1, String s2, String s3,
			java.awt.geom.Point2D.Double double1, Integer integer,
			DoubleRect doublerect, DoubleRect doublerect1, String s4, String s5,
			String s6, String s7, String s8, String s9, String s10) {
		super(null, s, null, s1, s2, s3, double1, integer, doublerect,
				doublerect1, ImageSource.isDefaultMerge(), ImageSource
						.isDefaultMerge(), true, false, null, null);
		projectId = s4;
		docId = s5;
		docVersionId = s6;
		projectName = s7;
		docName = s8;
		docVersion = s9;
		docRevision = s10;
	}

	private DocumentPage(DocumentPage documentpage) {
		super(documentpage);
		projectId = documentpage.projectId;
		docId = documentpage.docId;
		docVersionId = documentpage.docVersionId;
		projectName = documentpage.projectName;
		docName = documentpage.docName;
		docVersion = documentpage.docVersion;
		docRevision = documentpage.docRevision;
		pageName = documentpage.pageName;
		pageNo = documentpage.pageNo;
		pageCount = documentpage.pageCount;
		pageIndex = documentpage.pageIndex;
	}

	/**
	 * Used by parsePages; the reader must be positioned just inside a page element, and readPage
	 * consumes tokens up to that element's closing tag.
	 */
	private DocumentPage(MarkupReader markupreader) throws IOException {
		projectId = null;
		docId = null;
		docVersionId = null;
		projectName = null;
		docName = null;
		docVersion = null;
		docRevision = null;
		readPage(markupreader);
	}

	/**
	 * Each pair starts with "&", so the result is appended to a URL that already has a query. For
	 * example projectId "7", docId "12" and nothing else set gives "&projectid=7&docid=12"; with
	 * flag true the page number, page name and page index follow when present.
	 */
	public final String buildQueryString(boolean flag) {
		StringBuffer stringbuffer = new StringBuffer();
		if (projectId != null)
			stringbuffer.append("&projectid=").append(projectId);
		if (docId != null)
			stringbuffer.append("&docid=").append(docId);
		if (docVersionId != null)
			stringbuffer.append("&docversionid=").append(docVersionId);
		if (diffVersion != null)
			stringbuffer.append("&diffversion=").append(diffVersion);
		if (flag) {
			if (pageNo != null)
				stringbuffer.append("&pageno=").append(pageNo);
			if (pageName != null)
				stringbuffer.append("&pagename=").append(pageName);
			stringbuffer.append(getPageIndexParam());
		}
		return stringbuffer.toString();
	}

	/**
	 * Returns an empty string rather than null so callers can append it unconditionally.
	 */
	public final String getPageIndexParam() {
		if (pageIndex != null)
			return (new StringBuilder()).append("&pageindex=")
					.append(pageIndex).toString();
		else
			return "";
	}

	/**
	 * Joins the two values with no separator; docVersionId "45" and diffVersion "3" give the key
	 * "453".
	 */
	public final String getVersionKey() {
		String s = docVersionId;
		if (diffVersion != null)
			s = (new StringBuilder()).append(s).append(diffVersion).toString();
		return s;
	}

	@Override
	public final boolean hasPageIndex() {
		// Both conditions must hold; a non-paged source never reports an index even if markup
		// supplied one.
		return isPaged() && pageIndex != null;
	}

	@Override
	public final boolean isSameVersion(ImageSource imagesource) {
		// The cast assumes every ImageSource passed here is a DocumentPage; any other subclass
		// throws ClassCastException.
		DocumentPage documentpage = (DocumentPage) imagesource;
		// Matches when the other page has the same non-null version id, or when both pages carry a
		// page index and share the same non-null docId, so pages of different versions of one
		// document also count as the same.
		return isPaged()
				&& documentpage != null
				&& ((documentpage.docVersionId != null && documentpage.docVersionId
						.equals(docVersionId)) || (pageIndex != null
						&& documentpage.pageIndex != null
						&& documentpage.docId != null && documentpage.docId
						.equals(docId)));
	}

	@Override
	public final Integer getPageNo() {
		return pageNo;
	}

	@Override
	public final String getPageName() {
		return pageName;
	}

	@Override
	public final Integer getPageCount() {
		return pageCount;
	}

	/**
	 * Page 0 yields nothing; otherwise the inherited pageNumberOf turns i into a target page
	 * number and the vector is scanned for a page of the same document with that pageNo. The first
	 * match wins, and every element of the vector must be a DocumentPage.
	 */
	@Override
	public final ImageSource findPage(int i, Vector vector) {
		if (i == 0)
			return null;
		int j = pageNumberOf(i);
		if (Log.enabled)
			Log.log((new StringBuilder()).append("rs pn: ").append(j)
					.toString());
		// A negative result from pageNumberOf means no target page, so the scan is skipped.
		if (j < 0)
			return null;
		for (Enumeration enumeration = vector.elements(); enumeration
				.hasMoreElements();) {
			DocumentPage documentpage = (DocumentPage) enumeration
					.nextElement();
			if (Log.enabled)
				Log
						.log((new StringBuilder())
								.append("1: docVersionID=").append(docVersionId)
								.append(" 2: docVersionID=").append(
										documentpage.docVersionId).toString());
			// docId is checked on this page, so a page without a docId never finds a sibling.
			if (docId != null && docId.equals(documentpage.docId)
					&& documentpage.pageNo != null
					&& documentpage.pageNo.intValue() == j) {
				if (Log.enabled)
					Log
							.log((new StringBuilder()).append("1: pn=").append(
									pageNo.intValue()).append(" 2: pn=").append(
									documentpage.pageNo.intValue()).toString());
				return documentpage;
			}
		}

		return null;
	}

	/**
	 * Returns the plain project name unless flag is set and a different diff base belongs to
	 * another project. In that case both names go into an HTML label, each in bold red unless
	 * ComponentUtils reports that side hidden for i; projects "A" and "B" with nothing hidden give
	 * "A / B" with both halves highlighted.
	 */
	public final String getDisplayTitle(boolean flag, int i) {
		String s = projectName;
		if (flag && !getDiffBase().equals(this)
				&& !projectName.equals(getDiffBase().projectName)) {
			String s1 = "<html><nobr>";
			if (!ComponentUtils.isFirstHidden(i))
				s1 = (new StringBuilder()).append(s1).append(
						"<span style=\"color:#FF0000;\"><b>").append(
						projectName).append("</b></span>").toString();
			else
				s1 = (new StringBuilder()).append(s1).append(projectName)
						.toString();
			if (!ComponentUtils.isSecondHidden(i))
				s1 = (new StringBuilder())
						.append(s1)
						.append(" / <span style=\"color:#FF0000;\"><b>")
						.append(getDiffBase().projectName)
						.append("</b></span>").toString();
			else
				s1 = (new StringBuilder()).append(s1).append(" / ").append(
						getDiffBase().projectName).toString();
			s1 = (new StringBuilder()).append(s1).append("</nobr></html>")
					.toString();
			s = s1;
		}
		return s;
	}

	/**
	 * With flag false the HTML branch never runs, so this is always the bare projectName.
	 */
	public final String getTitle() {
		return getDisplayTitle(false, 0);
	}

	/**
	 * Only the combination j == 1 in CAD mode turns highlighting off; every other j allows it.
	 */
	private boolean canHighlight(int i) {
		return i != 1 || !isCadMode();
	}

	public final boolean isRegEdit() {
		return cadRegEdit;
	}

	/**
	 * True when either a CAD base page is linked or the markup named a CAD document.
	 */
	public final boolean isCadMode() {
		return cadBase != null || cadDocName != null;
	}

	public final String getDiffRevision() {
		return diffRevision;
	}

	public final boolean isMultiPage() {
		return pageCount != null && pageCount.intValue() > 1;
	}

	public final boolean isServerThumbnail() {
		return getImageFile() != null;
	}

	private String resolveCadName() {
		return cadBase == null ? cadDocName : cadBase.getComposedName();
	}

	/**
	 * The plain form is the composed name plus the CAD name in parentheses, for example "Plan p2
	 * (Site)". When flag is set and a distinct diff base exists, an HTML form lists this page and
	 * the diff base separated by "&nbsp;/&nbsp;", each name escaped and highlighted per side
	 * visibility and canHighlight, and the CAD name highlighted whenever j is not 0.
	 */
	public final String getFullLabel(boolean flag, int i, int j) {
		String s = getComposedName();
		String s1 = cadBase != null ? cadBase.getComposedName() : cadDocName;
		if (s1 != null)
			s = (new StringBuilder()).append(s).append(" (").append(s1).append(
					")").toString();
		if (flag && !getDiffBase().equals(this)) {
			String s2 = "&nbsp;";
			String s3 = "<html><nobr>";
			if (!ComponentUtils.isFirstHidden(i) && canHighlight(j))
				s3 = (new StringBuilder()).append(s3).append(
						"<span style=\"color:#FF0000;\"><b>").append(
						TextNode.escapeKeepSpaces(getComposedName(), true))
						.append("</b></span>").toString();
			else
				s3 = (new StringBuilder()).append(s3).append(
						TextNode.escapeKeepSpaces(getComposedName(), true))
						.toString();
			s3 = (new StringBuilder()).append(s3).append(s2).append("/").append(
					s2).toString();
			if (!ComponentUtils.isSecondHidden(i) && canHighlight(j))
				s3 = (new StringBuilder()).append(s3).append(
						"<span style=\"color:#FF0000;\"><b>").append(
						TextNode.escapeKeepSpaces(getDiffBase()
								.getComposedName(), true)).append("</b></span>")
						.toString();
			else
				s3 = (new StringBuilder()).append(s3).append(
						TextNode.escapeKeepSpaces(getDiffBase()
								.getComposedName(), true)).toString();
			if (s1 != null) {
				s3 = (new StringBuilder()).append(s3).append(s2).append("(")
						.toString();
				if (j != 0)
					s3 = (new StringBuilder()).append(s3).append(
							"<span style=\"color:#FF0000;\"><b>").append(
							TextNode.escapeKeepSpaces(s1, true)).append(
							"</b></span>").toString();
				else
					s3 = (new StringBuilder()).append(s3).append(
							TextNode.escapeKeepSpaces(s1, true)).toString();
				s3 = (new StringBuilder()).append(s3).append(")").toString();
			}
			s3 = (new StringBuilder()).append(s3).append("</nobr></html>")
					.toString();
			s = s3;
		}
		return s;
	}

	public final String getDisplayName() {
		return getComposedName();
	}

	/**
	 * Starts from this page's own image file and replaces it with the file recorded for version s
	 * in versionMap, if any; resolveDiffFile calls it on the diff base page.
	 */
	private String lookupDiffFile(String s) {
		String s1 = getImageFile();
		if (versionMap != null && versionMap.get(s) != null)
			s1 = ((SortableItem) versionMap.get(s)).displayText;
		return s1;
	}

	/**
	 * Reads this page's own stored CAD file first, then prefers the entry for version s from
	 * cadVersionMap in CAD mode or from versionMap otherwise; resolveCadFile calls it on the CAD
	 * base page.
	 */
	private String lookupCadFile(String s) {
		String s1 = resolveCadFile(true);
		if (!isCadMode()) {
			if (versionMap != null && versionMap.get(s) != null)
				s1 = ((SortableItem) versionMap.get(s)).displayText;
		} else if (cadVersionMap != null && cadVersionMap.get(s) != null)
			s1 = ((SortableItem) cadVersionMap.get(s)).displayText;
		return s1;
	}

	/**
	 * Same lookup as lookupCadFile but yields the version id; passing true to
	 * resolveCadDocVersionId gets this page's own stored id without following a link again.
	 */
	private String lookupCadVersionId(String s) {
		String s1 = resolveCadDocVersionId(true);
		if (!isCadMode()) {
			if (versionMap != null && versionMap.get(s) != null)
				s1 = ((SortableItem) versionMap.get(s)).id;
		} else if (cadVersionMap != null && cadVersionMap.get(s) != null)
			s1 = ((SortableItem) cadVersionMap.get(s)).id;
		return s1;
	}

	public final DocumentPage getCadBaseOrSelf() {
		return cadBase != null ? cadBase : this;
	}

	@Override
	public final String getCadVersion() {
		return cadVersion;
	}

	/**
	 * Only a change of version name takes effect; a call with the same name and a new revision
	 * leaves cadRevision as it was, and setting null when already null still clears the revision
	 * and the dirty flag.
	 */
	public final void setCadVersion(String s, String s1) {
		if (Log.enabled)
			Log.log((new StringBuilder()).append("setCadVersion: was \"")
					.append(cadVersion).append("\" now \"").append(s).append(
							"\"").toString());
		if (cadVersion == null || !cadVersion.equals(s)) {
			cadVersion = s;
			cadRevision = s1;
			dirty = false;
		}
	}

	public final String getCadDocName() {
		return cadDocName;
	}

	@Override
	public final String getCadFileName() {
		return resolveCadFile(false);
	}

	/**
	 * flag true, no CAD mode, or no distinct base page all give the file stored in the base class;
	 * only a linked page with flag false asks cadBase for the file of cadVersion.
	 */
	public final String resolveCadFile(boolean flag) {
		return flag || !isCadMode() || getCadBaseOrSelf().equals(this) ? super
				.getCadFileName() : cadBase.lookupCadFile(cadVersion);
	}

	public final String getCadDocVersionId() {
		return resolveCadDocVersionId(false);
	}

	/**
	 * With flag false a page without any CAD file reports no id, and a linked page asks its CAD
	 * base for the id of cadVersion; otherwise the stored cadVersionId is returned.
	 */
	private String resolveCadDocVersionId(boolean flag) {
		if (!flag && !hasCadFile())
			return null;
		if (!flag && isCadMode() && !getCadBaseOrSelf().equals(this))
			return getCadBaseOrSelf().lookupCadVersionId(cadVersion);
		return cadVersionId;
	}

	@Override
	public final String getCadVersionId() {
		return resolveCadVersionId(false);
	}

	// Moves to the CAD base page once, then asks the base class for the id.
	private String resolveCadVersionId(boolean flag) {
		DocumentPage documentpage;
		for (documentpage = this; !flag && documentpage.isCadMode()
				&& !documentpage.getCadBaseOrSelf().equals(documentpage); documentpage = documentpage.cadBase)
			flag = true;

		// Calling getCadVersionId here would re-enter this override; the private helper reaches
		// the ImageSource implementation on the chosen page.
		return documentpage.superCadVersionId();
	}

	/**
	 * The CAD base is cleared first so that setCadFile, which compares against
	 * resolveCadFile(false), works on this page's own stored file instead of a file looked up
	 * through the old base.
	 */
	public final void reset() {
		setCadBase((DocumentPage) null);
		setCadVersion((String) null, (String) null);
		setCadFile((String) null);
		setStyle((String) null);
	}

	/**
	 * Passing the current base changes nothing, not even the dirty flag. Passing this or null
	 * unlinks and clears the CAD version and revision; any other page becomes the base and its
	 * docVersion and docRevision become the CAD version. The needsReload call on the new base has
	 * its return value ignored and only logs when logging is on.
	 */
	public final void setCadBase(DocumentPage documentpage) {
		if (Log.enabled)
			Log.log((new StringBuilder())
					.append("setCadImageId: cadId now ").append(documentpage)
					.append(" was ").append(cadBase).toString());
		if (cadBase == documentpage)
			return;
		dirty = false;
		if (documentpage != this && documentpage != null) {
			cadBase = documentpage;
			cadVersion = cadBase.docVersion;
			cadRevision = cadBase.docRevision;
			cadBase.needsReload(false);
		} else {
			cadBase = null;
			cadVersion = null;
			cadRevision = null;
		}
	}

	/**
	 * flag false always yields null. A linked page takes the file its diff base records for
	 * diffVersion, falling back to the base's image file; an unlinked page prefers the diff file
	 * stored in the base class, then its own versionMap entry for diffVersion.
	 */
	@Override
	public final String resolveDiffFile(boolean flag) {
		if (!flag)
			return null;
		if (!getDiffBase().equals(this))
			return diffBase.lookupDiffFile(diffVersion);
		String s = super.resolveDiffFile(true);
		if (s != null)
			return s;
		if (diffVersion != null)
			return lookupDiffFile(diffVersion);
		return null;
	}

	@Override
	public final boolean getEnableDiff() {
		return true;
	}

	/**
	 * A diff counts as available when another page is linked, a diff file is stored, or a diff
	 * version is chosen and the version map is not empty, even if no file for that version is
	 * known yet.
	 */
	@Override
	public final boolean hasDiffFile() {
		return !getDiffBase().equals(this)
				|| super.resolveDiffFile(true) != null
				|| (versionMap != null && versionMap.size() > 0 && diffVersion != null);
	}

	/**
	 * Same three tests as hasDiffFile, applied to the CAD base, stored CAD file, cadVersionMap and
	 * cadVersion.
	 */
	@Override
	public final boolean hasCadFile() {
		return !getCadBaseOrSelf().equals(this)
				|| resolveCadFile(true) != null
				|| (cadVersionMap != null && cadVersionMap.size() > 0 && cadVersion != null);
	}

	/**
	 * This getter and the four that follow read the linked diff base's raw accessors, not these
	 * overridden getters, so a page compared against another uses that page's geometry.
	 */
	@Override
	public final DoubleRect getDiffTransform() {
		return !getDiffBase().equals(this) ? diffBase.getRawDiffTransform()
				: super.getDiffTransform();
	}

	@Override
	public final boolean isDiffInverted() {
		return !getDiffBase().equals(this)
				? diffBase.isDiffInvertedRaw()
				: super.isDiffInverted();
	}

	@Override
	final java.awt.geom.Point2D.Double getDiffMargin() {
		return !getDiffBase().equals(this) ? diffBase.getRawDiffMargin()
				: super.getDiffMargin();
	}

	@Override
	public final java.awt.geom.Point2D.Double getOffset() {
		return !getDiffBase().equals(this) ? diffBase.getRawOffset()
				: super.getOffset();
	}

	@Override
	public final java.awt.geom.Point2D.Double getScale() {
		return !getDiffBase().equals(this) ? diffBase.getRawScale() : super
				.getScale();
	}

	public final String getDocVersion() {
		return docVersion;
	}

	/**
	 * Appends the note in parentheses only if it has non-blank text: ("4", "B") gives "4(B)",
	 * while ("4", " ") and ("4", null) give "4".
	 */
	public static String appendNote(String s, String s1) {
		return (new StringBuilder())
				.append(s)
				.append(
						s1 == null || s1.trim().length() <= 0 ? "" : (new StringBuilder())
								.append("(").append(s1).append(")").toString())
				.toString();
	}

	public final String getDocVersionLabel() {
		return appendNote(docVersion, docRevision);
	}

	public final String getDiffVersionLabel() {
		return appendNote(diffVersion, diffRevision);
	}

	private String getCadVersionLabel() {
		return appendNote(cadVersion, cadRevision);
	}

	public final String getLabelHtml(int i, int j) {
		// Plain label used when no diff file exists or when version inference below throws; the
		// CAD version label is added in parentheses.
		String s = getDocVersionLabel();
		if (cadVersion != null)
			s = (new StringBuilder()).append(s).append(" (").append(
					getCadVersionLabel()).append(")").toString();
		String s1;
		int k;
		if (getDiffFile() != null)
			try {
				// This getter can set diffVersion and diffRevision as a side effect: it first
				// takes the versionMap entry whose file matches the diff file, ignoring case.
				if (diffVersion == null) {
					if (versionMap != null) {
						for (Iterator iterator = versionMap.values().iterator(); iterator
								.hasNext();) {
							SortableItem sortableitem = (SortableItem) iterator
									.next();
							if (getDiffFile().equalsIgnoreCase(
									sortableitem.displayText)) {
								diffVersion = sortableitem.name;
								diffRevision = sortableitem.scope;
								break;
							}
						}

					}
					if (diffVersion == null) {
						// Falls back to the version number below docVersion; docVersion "5" gives
						// diffVersion "4" with no revision, while "0" leaves it null. A
						// non-numeric docVersion throws NumberFormatException, which the catch
						// swallows so the plain label is returned.
						k = Integer.valueOf(docVersion).intValue();
						if (k > 0) {
							diffVersion = (new StringBuilder()).append(k - 1)
									.toString();
							diffRevision = null;
						}
					}
				}
				s1 = "<html><nobr>";
				// If no diff version could be found the HTML holds only the CAD part, or nothing
				// between the nobr tags.
				if (diffVersion != null) {
					if (!ComponentUtils.isFirstHidden(i) && canHighlight(j))
						s1 = (new StringBuilder()).append(s1).append(
								"<span style=\"color:#FF0000;\"><b>").append(
								getDocVersionLabel()).append("</b></span>")
								.toString();
					else
						s1 = (new StringBuilder()).append(s1).append(
								getDocVersionLabel()).toString();
					if (!ComponentUtils.isSecondHidden(i) && canHighlight(j))
						s1 = (new StringBuilder()).append(s1).append(
								" / <span style=\"color:#FF0000;\"><b>")
								.append(getDiffVersionLabel()).append(
										"</b></span>").toString();
					else
						s1 = (new StringBuilder()).append(s1).append(" / ")
								.append(getDiffVersionLabel()).toString();
				}
				// The CAD part is highlighted whenever j is not 0, independent of the hidden-side
				// checks.
				if (cadVersion != null) {
					s1 = (new StringBuilder()).append(s1).append(" (")
							.toString();
					if (j != 0)
						s1 = (new StringBuilder()).append(s1).append(
								"<span style=\"color:#FF0000;\"><b>").append(
								getCadVersionLabel()).append("</b></span>")
								.toString();
					else
						s1 = (new StringBuilder()).append(s1).append(
								getCadVersionLabel()).toString();
					s1 = (new StringBuilder()).append(s1).append(")")
							.toString();
				}
				s1 = (new StringBuilder()).append(s1).append("</nobr></html>")
						.toString();
				s = s1;
			} catch (NumberFormatException numberformatexception) {
			}
		return s;
	}

	/**
	 * Only a change of version name takes effect. Clearing the version also drops the diff file
	 * and diff geometry; choosing a new one clears the image and CAD files, which makes
	 * needsReload report true for a non-blank page until files are read again.
	 */
	public final void setDiffVersion(String s, String s1) {
		if (Log.enabled)
			Log.log((new StringBuilder()).append("setDiffVersion: was \"")
					.append(diffVersion).append("\" now \"").append(s).append(
							"\"").toString());
		if (diffVersion == null || !diffVersion.equals(s)) {
			diffVersion = s;
			diffRevision = s1;
			if (diffVersion == null) {
				setDiffFile((String) null);
				setDiffOffsetAndSize(null, true, false);
			} else {
				if (Log.enabled)
					Log.log("setDiffVersion: version changed; force reload");
				setImageFile((String) null);
				setCadFile((String) null);
			}
		}
	}

	@Override
	public final String getDiffVersion() {
		return diffVersion;
	}

	public final DocumentPage getDiffBase() {
		return diffBase != null ? diffBase : this;
	}

	/**
	 * Drops the link, the version and the diff file; the diff offset and size set earlier are left
	 * in place.
	 */
	public final void clearDiff() {
		diffBase = null;
		diffVersion = null;
		diffRevision = null;
		setDiffFile((String) null);
	}

	/**
	 * Re-linking the same page does nothing. Otherwise inherited diff state is cleared, then a
	 * real other page becomes the base, its version is copied and the page is marked edited. With
	 * no base and flag true, the nearest lower version found in the version map is chosen, for
	 * example docVersion "5" with keys {"5","3","1"} checks "4" then takes "3".
	 */
	public final void setDiffImage(DocumentPage documentpage, boolean flag) {
		if (Log.enabled)
			Log.log((new StringBuilder()).append("setDiffImageId: diffId now ")
					.append(documentpage).append(" was ").append(diffBase)
					.toString());
		if (diffBase == documentpage)
			return;
		clearDiffState();
		if (documentpage != this && documentpage != null) {
			diffBase = documentpage;
			diffBase.needsReload(false);
			diffVersion = diffBase.docVersion;
			diffRevision = diffBase.docRevision;
			setEdited(true);
		} else {
			diffBase = null;
			if (flag) {
				// docVersion must be numeric here; anything else throws NumberFormatException out
				// of this method.
				int i = Integer.valueOf(docVersion).intValue();
				diffVersion = null;
				diffRevision = null;
				// diffBase was just cleared, so getDiffVersionMap returns this page's own
				// versionMap; with one entry or none the search is skipped and diffVersion stays
				// null.
				if (getDiffVersionMap() != null
						&& getDiffVersionMap().size() > 1)
					while (i > 1) {
						String s = (new StringBuilder()).append(i - 1)
								.toString();
						if (getDiffVersionMap().containsKey(s)) {
							diffVersion = s;
							diffRevision = ((SortableItem) getDiffVersionMap()
									.get(s)).scope;
							break;
						}
						i--;
					}
			}
			// A chosen version clears the image and CAD files so needsReload will request a fresh
			// load; a null version leaves the files alone.
			if (diffVersion != null) {
				if (Log.enabled)
					Log
							.log("setDiffImageId: diffVersion could be changed; force reload");
				setImageFile((String) null);
				setCadFile((String) null);
			}
		}
		if (Log.enabled)
			Log.log((new StringBuilder()).append(
					"setDiffImageId: reload needed=").append(needsReload(false))
					.toString());
	}

	/**
	 * An unlinked page returns its own map, which may be null. A linked page gets a new map: a
	 * copy of the base's versionMap plus an entry for the base's current version built from its
	 * fields, so that version is selectable even if the base's list lacks it.
	 */
	private HashMap getDiffVersionMap() {
		if (getDiffBase() == this)
			return versionMap;
		HashMap hashmap = new HashMap();
		if (diffBase.versionMap != null)
			hashmap.putAll(diffBase.versionMap);
		SortableItem sortableitem = new SortableItem(this);
		sortableitem.name = diffBase.docVersion;
		sortableitem.scope = diffBase.docRevision;
		sortableitem.id = diffBase.docVersionId;
		sortableitem.displayText = diffBase.getImageFile();
		hashmap.put(diffBase.docVersion, sortableitem);
		return hashmap;
	}

	public final boolean hasMultipleVersions() {
		HashMap hashmap;
		// Looks at the diff base's map, so a linked page reports the versions of the page it is
		// compared with.
		return (hashmap = getDiffBase().versionMap) != null
				&& hashmap.size() >= 2;
	}

	/**
	 * Orders by the reverse of SortableItem's natural order; a null map gives an empty vector
	 * rather than null.
	 */
	private static Vector sortedValues(HashMap hashmap) {
		Vector vector = new Vector();
		if (hashmap != null) {
			vector.addAll(hashmap.values());
			Collections.sort(vector, Collections.reverseOrder());
		}
		return vector;
	}

	/**
	 * Linear search by name; the first match wins, and a null vector or name gives null.
	 */
	private static SortableItem findVersion(Vector vector, String s) {
		if (vector == null || s == null)
			return null;
		for (int i = 0; i < vector.size(); i++) {
			SortableItem sortableitem = (SortableItem) vector.get(i);
			if (s.equals(sortableitem.name))
				return sortableitem;
		}

		return null;
	}

	/**
	 * The page's own version is removed, and an item with every field null is put at index 0 ahead
	 * of the remaining versions.
	 */
	public final Vector getVersionChoices() {
		Vector vector = sortedValues(versionMap);
		SortableItem sortableitem = findVersion(vector, docVersion);
		if (sortableitem != null)
			vector.remove(sortableitem);
		sortableitem = new SortableItem(this);
		sortableitem.name = null;
		sortableitem.scope = null;
		sortableitem.id = null;
		sortableitem.displayText = null;
		vector.add(0, sortableitem);
		return vector;
	}

	public final Vector getDiffChoices() {
		// A linked page gets the base's versions including its current one, with no null item
		// added and nothing removed.
		return getDiffBase() != this ? sortedValues(getDiffVersionMap())
				: getVersionChoices();
	}

	/**
	 * The current version is added from the page's own fields when the map lacks it, so the list
	 * is never empty.
	 */
	public final Vector getVersionsList() {
		Vector vector = new Vector();
		if (versionMap != null)
			vector.addAll(versionMap.values());
		if (findVersion(vector, docVersion) == null) {
			SortableItem sortableitem = new SortableItem(this);
			sortableitem.name = docVersion;
			sortableitem.scope = docRevision;
			sortableitem.id = docVersionId;
			sortableitem.displayText = getImageFile();
			vector.add(sortableitem);
		}
		Collections.sort(vector, Collections.reverseOrder());
		return vector;
	}

	/**
	 * Searches the diff base's full version list for diffVersion; getDiffBase returns this when no
	 * page is linked, and a null diffVersion matches nothing.
	 */
	public final SortableItem getSelectedVersion() {
		if (getDiffBase() == null)
			return null;
		Vector vector = getDiffBase().getVersionsList();
		int i = 0;
		do {
			if (i >= vector.size())
				break;
			SortableItem sortableitem = (SortableItem) vector.get(i);
			if (sortableitem.name.equals(diffVersion))
				return sortableitem;
			i++;
		} while (true);
		return null;
	}

	private HashMap getCurrentVersionMap() {
		return !isCadMode() ? versionMap : cadVersionMap;
	}

	/**
	 * Uses cadVersionMap in CAD mode and versionMap otherwise; the item with null fields goes
	 * first and the current version is not removed.
	 */
	public final Vector getDiffVersionChoices() {
		Vector vector = new Vector(sortedValues(getCurrentVersionMap()));
		SortableItem sortableitem = new SortableItem(this);
		sortableitem.name = null;
		sortableitem.id = null;
		sortableitem.displayText = null;
		vector.add(0, sortableitem);
		return vector;
	}

	/**
	 * Like getVersionsList but over the CAD-or-document map, and the added entry's file is this
	 * page's own stored CAD file.
	 */
	public final Vector getCadVersionList() {
		Vector vector = new Vector();
		if (getCurrentVersionMap() != null)
			vector.addAll(getCurrentVersionMap().values());
		if (findVersion(vector, docVersion) == null) {
			SortableItem sortableitem = new SortableItem(this);
			sortableitem.name = docVersion;
			sortableitem.scope = docRevision;
			sortableitem.id = docVersionId;
			sortableitem.displayText = resolveCadFile(true);
			vector.add(sortableitem);
		}
		Collections.sort(vector, Collections.reverseOrder());
		return vector;
	}

	/**
	 * Looks up cadVersion in the list of the CAD base, or of this page when none is linked.
	 */
	public final SortableItem getSelectedCadVersion() {
		if (getCadBaseOrSelf() == null)
			return null;
		Vector vector = getCadBaseOrSelf().getCadVersionList();
		int i = 0;
		do {
			if (i >= vector.size())
				break;
			SortableItem sortableitem = (SortableItem) vector.get(i);
			if (sortableitem.name.equals(cadVersion))
				return sortableitem;
			i++;
		} while (true);
		return null;
	}

	/**
	 * Appends the inherited page-name suffix after a space only when it is non-empty; "Plan" with
	 * suffix "p2" gives "Plan p2".
	 */
	private String getComposedName() {
		String s = docName;
		String s1 = getPageNameSuffix();
		if (s1.length() > 0)
			s = (new StringBuilder()).append(s).append(" ").append(s1)
					.toString();
		return s;
	}

	/**
	 * The log lines in setCadBase and setDiffImage print pages through this.
	 */
	@Override
	public final String toString() {
		return getComposedName();
	}

	/**
	 * Advances once, then scans the top level. For token type 3 a non-closing tag is entered, a
	 * pagelist tag is parsed into pages, and any tag is skipped to its end; token type 1 returns.
	 * The result is null if no pagelist was seen, and a later pagelist replaces an earlier one.
	 */
	public static Vector parseDocumentPages(MarkupReader markupreader)
			throws IOException {
		Vector vector = null;
		markupreader.next();
		do {
			switch (markupreader.tokenType) {
			case 3: // '\003'
				if (markupreader.isClosing) {
					markupreader.next();
					break;
				}
				String s = markupreader.tagName;
				markupreader.next();
				if (s.equals("pagelist"))
					vector = parsePages(markupreader);
				markupreader.skipToEndTag(s);
				break;

			case 1: // '\001'
				return vector;
			}
			markupreader.next();
		} while (true);
	}

	@Override
	public final boolean needsReload(boolean flag) {
		if (Log.enabled) {
			Log.log((new StringBuilder()).append("useReloadFlag = ").append(
					flag).toString());
			Log.log((new StringBuilder()).append("reloadOnActivation = ")
					.append(reloadOnActivation).toString());
			Log.log((new StringBuilder()).append("projectID = ").append(
					projectId).toString());
			Log.log((new StringBuilder()).append("projectName = ").append(
					projectName).toString());
			Log.log((new StringBuilder()).append("docID = ").append(docId)
					.toString());
			Log.log((new StringBuilder()).append("docName = ")
					.append(docName).toString());
			Log.log((new StringBuilder()).append("docVersionID = ").append(
					docVersionId).toString());
			Log.log((new StringBuilder()).append("docVersion = ").append(
					docVersion).toString());
			Log.log((new StringBuilder()).append("docRevision = ").append(
					docRevision).toString());
			Log.log((new StringBuilder()).append("getImageFile() = ").append(
					getImageFile()).toString());
			Log.log((new StringBuilder()).append("getCadFile() = ").append(
					resolveCadFile(true)).toString());
			Log.log((new StringBuilder()).append("isBlank() = ").append(
					isBlank()).toString());
			Log.log((new StringBuilder()).append("diffVersion = ").append(
					diffVersion).toString());
			Log.log((new StringBuilder()).append("diffRevision = ").append(
					diffRevision).toString());
			Log.log((new StringBuilder()).append("getDiffFile() = ").append(
					getDiffFile()).toString());
			Log.log((new StringBuilder()).append("getEnableDiff() = ").append(
					getEnableDiff()).toString());
		}
		// && binds tighter than ||. All identity fields present with no image file, no own CAD
		// file and a non-blank page still returns true; a blank page needs no file.
		return flag && reloadOnActivation || projectId == null
				|| projectName == null || docId == null || docName == null
				|| docVersionId == null || docVersion == null
				|| getImageFile() == null && resolveCadFile(true) == null
				&& !isBlank();
	}

	/**
	 * Resets the static ImageSource.startPageIndex for every list read, so a list without a
	 * startpageindex tag leaves it at 0. The vector is created on the first page, so a list
	 * without pages returns null; the closing tag of the list or end of input ends the loop.
	 */
	private static Vector parsePages(MarkupReader markupreader)
			throws IOException {
		Vector vector = null;
		ImageSource.startPageIndex = 0;
		do {
			switch (markupreader.tokenType) {
			case 3: // '\003'
				if (markupreader.isClosing)
					return vector;
				String s = markupreader.tagName;
				markupreader.next();
				if (s.equals("page")) {
					if (vector == null)
						vector = new Vector(1);
					vector.add(new DocumentPage(markupreader));
				} else if (s.equals("reload"))
					reloadOnActivation = markupreader.readInt() != 0;
				else if (s.equals("startpageindex"))
					ImageSource.startPageIndex = markupreader.readInt();
				markupreader.skipToEndTag(s);
				break;

			case 1: // '\001'
				return vector;
			}
			markupreader.next();
		} while (true);
	}

	/**
	 * Two ViewSettings collect the margin and spacing values for the main and the diff image while
	 * tags arrive; they are applied together only when the element ends, at its closing tag or at
	 * end of input. The user approval fields and annotation flag are reset first because readPage
	 * can also refresh an existing page.
	 */
	public final void readPage(MarkupReader markupreader) throws IOException {
		ViewSettings viewsettings = new ViewSettings(this);
		ViewSettings viewsettings1 = new ViewSettings(this);
		userApprovalCode = null;
		userApprovalStatus = null;
		setHasAnnotations(false);
		do {
			switch (markupreader.tokenType) {
			case 1: // '\001'
				// Offsets and sizes are applied before margins, and each side only if markup
				// supplied the matching values.
				if (viewsettings.hasMargins())
					setOffsetAndSize(viewsettings.toRect(null), viewsettings
							.lacksSpacing(), false);
				if (viewsettings1.hasMargins())
					setDiffOffsetAndSize(viewsettings1.toRect(null),
							viewsettings1.lacksSpacing(), false);
				if (viewsettings.hasSpacing())
					setMarginsOf(viewsettings.getPosition());
				if (viewsettings1.hasSpacing())
					setDiffMarginsOf(viewsettings1.getPosition());
				return;

			case 3: // '\003'
				if (markupreader.isClosing) {
					if (viewsettings.hasMargins())
						setOffsetAndSize(viewsettings.toRect(null),
								viewsettings.lacksSpacing(), false);
					if (viewsettings1.hasMargins())
						setDiffOffsetAndSize(viewsettings1.toRect(null),
								viewsettings1.lacksSpacing(), false);
					if (viewsettings.hasSpacing())
						setMarginsOf(viewsettings.getPosition());
					if (viewsettings1.hasSpacing())
						setDiffMarginsOf(viewsettings1.getPosition());
					return;
				}
				// After each recognised or unknown tag skipToEndTag consumes the rest of that
				// element, so unknown tags are ignored along with their content.
				String s = markupreader.tagName;
				markupreader.next();
				if (s.equals("docid"))
					docId = markupreader.readText();
				else if (s.equals("docname"))
					docName = markupreader.readText();
				else if (s.equals("docversionid"))
					docVersionId = markupreader.readText();
				else if (s.equals("docversion"))
					docVersion = markupreader.readText();
				else if (s.equals("docrevision"))
					docRevision = markupreader.readText();
				else if (s.equals("projectid"))
					projectId = markupreader.readText();
				else if (s.equals("projectname"))
					projectName = markupreader.readText();
				else if (s.equals("pagename"))
					pageName = markupreader.readText();
				else if (s.equals("pageno"))
					pageNo = new Integer(markupreader.readInt());
				else if (s.equals("pagecount"))
					pageCount = new Integer(markupreader.readInt());
				else if (s.equals("pageindex"))
					pageIndex = new Integer(markupreader.readInt());
				else if (s.equals("binding"))
					binding = markupreader.readInt();
				else if (s.equals("document_approval_cycle_code"))
					approvalCycleCode = markupreader.readText();
				else if (s.equals("document_approval_cycle_status"))
					approvalCycleStatus = markupreader.readText();
				else if (s.equals("document_approval_code"))
					approvalCode = markupreader.readText();
				else if (s.equals("document_approval_status"))
					approvalStatus = markupreader.readText();
				else if (s.equals("user_approval_code"))
					userApprovalCode = markupreader.readText();
				else if (s.equals("user_approval_status"))
					userApprovalStatus = markupreader.readText();
				else if (s.equals("versionlist"))
					versionMap = readVersionMap(markupreader, versionMap);
				else if (s.equals("diffversion")) {
					diffVersion = markupreader.readText();
					if (Log.enabled)
						Log.log((new StringBuilder()).append(
								"readPage: diffVersion=").append(diffVersion)
								.toString());
				} else if (s.equals("diffrevision")) {
					diffRevision = markupreader.readText();
					if (Log.enabled)
						Log.log((new StringBuilder()).append(
								"readPage: diffRevision=").append(diffRevision)
								.toString());
				} else if (s.equals("cadregedit"))
					cadRegEdit = markupreader.readInt() != 0;
				else if (s.equals("caddocname"))
					cadDocName = markupreader.readText();
				else if (s.equals("cadversion"))
					cadVersion = markupreader.readText();
				else if (s.equals("cadrevision"))
					cadRevision = markupreader.readText();
				else if (s.equals("cadversionid"))
					cadVersionId = markupreader.readText();
				else if (s.equals("cadversionlist"))
					cadVersionMap = readVersionMap(markupreader, cadVersionMap);
				else if (s.equals("file"))
					setImageFile(markupreader.readText());
				else if (s.equals("diff"))
					setDiffFile(markupreader.readText());
				else if (s.equals("cad"))
					setCadFile(markupreader.readText());
				else if (s.equals("style"))
					setStyle(markupreader.readText());
				else if (s.equals("offsetx"))
					setPageOffset(markupreader.readDouble(),
							getPageOffset() == null ? 0.0D
									: getPageOffset().y);
				else if (s.equals("offsety"))
					setPageOffset(
							getPageOffset() == null ? 0.0D
									: getPageOffset().x, markupreader
									.readDouble());
				else if (s.equals("orientation"))
					setOrientation(new Integer(markupreader.readInt()));
				else if (s.equals("dalign"))
					setAlignment(markupreader.readInt());
				else if (s.equals("dox"))
					setDiffOffset(markupreader.readDouble(),
							getDiffPageOffset() == null ? 0.0D
									: getDiffPageOffset().y);
				else if (s.equals("doy"))
					setDiffOffset(
							getDiffPageOffset() == null ? 0.0D
									: getDiffPageOffset().x, markupreader
									.readDouble());
				else if (s.equals("margtop") || s.equals("margin_top"))
					viewsettings.marginTop = markupreader.readDouble();
				else if (s.equals("margbot") || s.equals("margin_bot"))
					viewsettings.marginBottom = markupreader.readDouble();
				else if (s.equals("margleft") || s.equals("margin_left"))
					viewsettings.marginLeft = markupreader.readDouble();
				else if (s.equals("margright") || s.equals("margin_right"))
					viewsettings.marginRight = markupreader.readDouble();
				else if (s.equals("hsize"))
					viewsettings.horizontalSpacing = markupreader.readDouble();
				else if (s.equals("vsize"))
					viewsettings.verticalSpacing = markupreader.readDouble();
				else if (s.equals("blank"))
					setBlank(markupreader.readInt() != 0);
				else if (s.equals("has_annotations"))
					setHasAnnotations(markupreader.readInt() != 0);
				else if (s.equals("dmargtop") || s.equals("margin_top_prev"))
					viewsettings1.marginTop = markupreader.readDouble();
				else if (s.equals("dmargbot") || s.equals("margin_bot_prev"))
					viewsettings1.marginBottom = markupreader.readDouble();
				else if (s.equals("dmargleft") || s.equals("margin_left_prev"))
					viewsettings1.marginLeft = markupreader.readDouble();
				else if (s.equals("dmargright") || s.equals("margin_right_prev"))
					viewsettings1.marginRight = markupreader.readDouble();
				else if (s.equals("dhsize"))
					viewsettings1.horizontalSpacing = markupreader.readDouble();
				else if (s.equals("dvsize"))
					viewsettings1.verticalSpacing = markupreader.readDouble();
				else if (s.equals("dblank"))
					setDiffBlank(markupreader.readInt() != 0);
				else if (s.equals("hdist")) {
					double d = markupreader.readDouble();
					java.awt.geom.Point2D.Double double1 = getRawOffset();
					if (double1 == null)
						double1 = new java.awt.geom.Point2D.Double(d, 1.0D);
					else
						double1.x = d;
					setDist(double1);
				} else if (s.equals("vdist")) {
					double d1 = markupreader.readDouble();
					java.awt.geom.Point2D.Double double2 = getRawOffset();
					if (double2 == null)
						double2 = new java.awt.geom.Point2D.Double(1.0D, d1);
					else
						double2.y = d1;
					setDist(double2);
				} else if (s.equals("hscale")) {
					double d2 = markupreader.readDouble();
					java.awt.geom.Point2D.Double double3 = getRawScale();
					if (double3 == null)
						double3 = new java.awt.geom.Point2D.Double(d2, 1.0D);
					else
						double3.x = d2;
					setScale(double3);
				} else if (s.equals("vscale")) {
					double d3 = markupreader.readDouble();
					java.awt.geom.Point2D.Double double4 = getRawScale();
					if (double4 == null)
						double4 = new java.awt.geom.Point2D.Double(1.0D, d3);
					else
						double4.y = d3;
					setScale(double4);
				} else if (s.equals("dhdist")) {
					double d4 = markupreader.readDouble();
					java.awt.geom.Point2D.Double double5 = getOffset();
					if (double5 == null)
						double5 = new java.awt.geom.Point2D.Double(d4, 1.0D);
					else
						double5.x = d4;
					setDiffDist(double5);
				} else if (s.equals("dvdist")) {
					double d5 = markupreader.readDouble();
					java.awt.geom.Point2D.Double double6 = getOffset();
					if (double6 == null)
						double6 = new java.awt.geom.Point2D.Double(1.0D, d5);
					else
						double6.y = d5;
					setDiffDist(double6);
				} else if (s.equals("dhscale")) {
					double d6 = markupreader.readDouble();
					java.awt.geom.Point2D.Double double7 = getScale();
					if (double7 == null)
						double7 = new java.awt.geom.Point2D.Double(d6, 1.0D);
					else
						double7.x = d6;
					setDiffScale(double7);
				} else if (s.equals("dvscale")) {
					double d7 = markupreader.readDouble();
					java.awt.geom.Point2D.Double double8 = getScale();
					if (double8 == null)
						double8 = new java.awt.geom.Point2D.Double(1.0D, d7);
					else
						double8.y = d7;
					setDiffScale(double8);
				}
				markupreader.skipToEndTag(s);
				break;
			}
			markupreader.next();
		} while (true);
	}

	/**
	 * Reads the fields of the current element up to its closing tag and stores at most one item,
	 * under its version name, and only if both a version name and a version id were seen. A
	 * repeated name replaces the earlier entry; the map is created lazily, so an incomplete entry
	 * returns the incoming map unchanged, possibly null.
	 */
	private HashMap readVersionMap(MarkupReader markupreader, HashMap hashmap)
			throws IOException {
		String s = null;
		String s1 = null;
		SortableItem sortableitem = new SortableItem(this);
		do {
			switch (markupreader.tokenType) {
			case 1: // '\001'
				if (s1 != null && s != null) {
					if (hashmap == null)
						hashmap = new HashMap();
					hashmap.put(s, sortableitem);
				}
				return hashmap;

			case 3: // '\003'
				if (markupreader.isClosing) {
					if (s1 != null && s != null) {
						if (hashmap == null)
							hashmap = new HashMap();
						hashmap.put(s, sortableitem);
					}
					return hashmap;
				}
				String s2 = markupreader.tagName;
				markupreader.next();
				if (s2.equals("docversion")) {
					s = markupreader.readText();
					sortableitem.name = s;
				} else if (s2.equals("docrevision"))
					sortableitem.scope = markupreader.readText();
				else if (s2.equals("docversionid")) {
					s1 = markupreader.readText();
					sortableitem.id = s1;
				} else if (s2.equals("file"))
					sortableitem.displayText = markupreader.readText();
				markupreader.skipToEndTag(s2);
				break;
			}
			markupreader.next();
		} while (true);
	}

	/**
	 * When the second side is hidden the label describes this page, when the first side is hidden
	 * it describes the diff version, and otherwise it is the "CaptionCompared" message. Project
	 * title and document name are prefixed only when a distinct diff base differs in project title
	 * or, for the name, in either title or composed name.
	 */
	@Override
	public final String getLabel(int i) {
		String s = "";
		if (ComponentUtils.isSecondHidden(i)) {
			if (!getDiffBase().equals(this)) {
				if (!getDisplayTitle(false, 0).equals(
						getDiffBase().getDisplayTitle(false, 0)))
					s = (new StringBuilder()).append(s).append(
							getDisplayTitle(false, 0)).append("/").toString();
				if (!getDisplayTitle(false, 0).equals(
						getDiffBase().getDisplayTitle(false, 0))
						|| !getComposedName().equals(
								getDiffBase().getComposedName()))
					s = (new StringBuilder()).append(s).append(
							getComposedName()).append(" ").toString();
			}
			s = (new StringBuilder()).append(s).append(
					Messages.getMessage("WCVersion")).append(" ").toString();
			s = (new StringBuilder()).append(s).append(getDocVersionLabel())
					.append(" - (").append(
							Messages.getMessage("CaptionCurrent")).append(")")
					.toString();
		} else if (ComponentUtils.isFirstHidden(i)) {
			if (!getDiffBase().equals(this)) {
				if (!getDisplayTitle(false, 0).equals(
						getDiffBase().getDisplayTitle(false, 0)))
					s = (new StringBuilder()).append(s).append(
							getDiffBase().getDisplayTitle(false, 0)).append("/")
							.toString();
				if (!getDisplayTitle(false, 0).equals(
						getDiffBase().getDisplayTitle(false, 0))
						|| !getComposedName().equals(
								getDiffBase().getComposedName()))
					s = (new StringBuilder()).append(s).append(
							getDiffBase().getComposedName()).append(" ")
							.toString();
			}
			s = (new StringBuilder()).append(s).append(
					Messages.getMessage("WCVersion")).append(" ").toString();
			s = (new StringBuilder()).append(s).append(getDiffVersionLabel())
					.append(" - (").append(
							Messages.getMessage("CaptionPrevious")).append(")")
					.toString();
		} else {
			s = Messages.getMessage("CaptionCompared");
		}
		return s;
	}

	@Override
	public final Object getDiffBaseObject() {
		return getDiffBase();
	}

	@Override
	public final Object getCadBaseObject() {
		return getCadBaseOrSelf();
	}

	@Override
	public final Icon getDocIconOrNull() {
		return getDocIcon();
	}

	@Override
	public final String getApprovalStatus() {
		return approvalStatus;
	}

	@Override
	public final String getApprovalCode() {
		return approvalCode;
	}

	@Override
	public final void setApprovalStatus(String s) {
		approvalStatus = s;
	}

	@Override
	public final void setApprovalCode(String s) {
		approvalCode = s;
	}

	@Override
	public final String getApprovalCycleStatus() {
		return approvalCycleStatus;
	}

	@Override
	public final String getApprovalCycleCode() {
		return approvalCycleCode;
	}

	@Override
	public final void setApprovalCycleStatus(String s) {
		approvalCycleStatus = s;
	}

	@Override
	public final void setApprovalCycleCode(String s) {
		approvalCycleCode = s;
	}

	@Override
	public final Icon getUserIcon() {
		return userApprovalCode != null ? loadIconSmall((new StringBuilder())
				.append(todoPrefix).append(userApprovalCode).toString(), this)
				: null;
	}

	@Override
	public final Icon getDocIcon() {
		return approvalCode != null ? loadIconSmall((new StringBuilder())
				.append(docPrefix).append(approvalCode).toString(), this)
				: null;
	}

	public final String getUserApprovalCode() {
		return userApprovalCode;
	}

	@Override
	public final String getUserApprovalStatus() {
		return userApprovalStatus;
	}

	/**
	 * The colour table is keyed by the unprefixed codes in the first seven statusCodes entries;
	 * any other approvalCode gives null.
	 */
	@Override
	public final Color getApprovalColor() {
		if (approvalCode == null)
			return null;
		String s = approvalCode;
		if (statusColors == null) {
			Color acolor[] = { new Color(0x66cc00), new Color(0x66cc00),
					new Color(0, 102, 204), new Color(255, 0, 51),
					new Color(255, 0, 51), new Color(0x66cc00),
					new Color(0x66cc00) };
			statusColors = new HashMap();
			for (int i = 0; i < 7; i++)
				statusColors.put(statusCodes[i], acolor[i]);

		}
		return (Color) statusColors.get(s);
	}

	public final boolean isApprovalSet() {
		return approvalEnabled || approvalCode != null;
	}

	/**
	 * Disabling clears both codes but leaves approvalStatus and approvalCycleStatus as they were.
	 */
	public final void setApprovalEnabled(boolean flag) {
		approvalEnabled = flag;
		if (!approvalEnabled) {
			approvalCode = null;
			approvalCycleCode = null;
		}
	}

	/**
	 * Needs approval switched on and a code other than STATUS_APPROVED.
	 */
	public final boolean isApprovalActive() {
		return approvalEnabled && approvalCode != null
				&& !approvalCode.equals(STATUS_APPROVED);
	}

	/**
	 * File names are paired with statusCodes by index, so the two arrays must stay the same length
	 * and order; the table is built with the obj of the first caller, and later calls reuse those
	 * icons whatever obj they pass.
	 */
	public static Icon loadIconSmall(String s, Object obj) {
		if (smallIcons == null) {
			String s1[] = { "fapprove16.png", "approve16.png", "comment16.png",
					"reject16.png", "freject16.png", "approve16.png",
					"fapprove16.png", "user.gif", "group.gif", "role.png",
					"unread20.png", "appapproved16.png", "appapproved16.png",
					"apppending16.png", "apprejected16.png",
					"apprejected16.png", "appapprovedcomment16.png",
					"appapprovedcomment16.png" };
			smallIcons = new HashMap();
			for (int i = 0; i < statusCodes.length; i++)
				smallIcons.put(statusCodes[i], UiUtils.loadIcon(s1[i], obj));

		}
		return (Icon) smallIcons.get(s);
	}

	/**
	 * Only the first five codes have large icons; any other key gives null.
	 */
	public static Icon loadIconLarge(String s, Object obj) {
		if (largeIcons == null) {
			String s1[] = { "fapprove20.png", "approve20.png", "comment20.png",
					"reject20.png", "freject20.png" };
			largeIcons = new HashMap();
			for (int i = 0; i < 5; i++)
				largeIcons.put(statusCodes[i], UiUtils.loadIcon(s1[i], obj));

		}
		return (Icon) largeIcons.get(s);
	}

	private static Color colorFor(String s) {
		if (statusColors == null) {
			Color acolor[] = { new Color(0x66cc00), new Color(0x66cc00),
					new Color(0, 102, 204), new Color(255, 0, 51),
					new Color(255, 0, 51), new Color(0x66cc00),
					new Color(0x66cc00) };
			statusColors = new HashMap();
			for (int i = 0; i < 7; i++)
				statusColors.put(statusCodes[i], acolor[i]);

		}
		return (Color) statusColors.get(s);
	}

	public final void setApprovalDetails(ApprovalInfo approvalinfo) {
		approvalDetails = approvalinfo;
	}

	public final ApprovalInfo getApprovalDetails() {
		return approvalDetails;
	}

	/**
	 * Builds a new ApprovalInfo and assigns approvalDetails only when the element ends, so an
	 * IOException part way through leaves the previous details in place. Users and groups are
	 * merged into one map keyed by Principal.getKey(), where a later principal with the same key
	 * replaces an earlier one.
	 */
	public final void readApprovalDetails(MarkupReader markupreader)
			throws IOException {
		ApprovalInfo approvalinfo = new ApprovalInfo(this);
		HashMap hashmap = null;
		do
			switch (markupreader.tokenType) {
			case 1: // '\001'
				approvalinfo.setUsers(hashmap);
				approvalDetails = approvalinfo;
				return;

			case 3: // '\003'
				if (markupreader.isClosing) {
					approvalinfo.setUsers(hashmap);
					approvalDetails = approvalinfo;
					return;
				}
				String s = markupreader.tagName;
				markupreader.next();
				if (s.equals("description"))
					approvalinfo.description = markupreader.readText();
				else if (s.equals("modification_date"))
					new DateValue(this, markupreader.readText());
				else if (s.equals("docid"))
					markupreader.readText();
				else if (s.equals("approval_users"))
					approvalinfo.participants = readUsers(markupreader);
				else if (s.equals("document_version")) {
					TopicNode topicnode = readDocVersion(markupreader);
					if (approvalinfo.versions == null)
						approvalinfo.versions = new Vector();
					approvalinfo.versions.add(topicnode);
				} else if (s.equals("users") || s.equals("groups")) {
					for (Enumeration enumeration = readUsers(markupreader)
							.elements(); enumeration.hasMoreElements();) {
						Object obj = enumeration.nextElement();
						if (hashmap == null)
							hashmap = new HashMap();
						hashmap.put(((Principal) obj).getKey(), obj);
					}

				} else if (s.equals("approvaltypes"))
					approvalinfo.approvalTypes = readApprovalTypes(markupreader);
				markupreader.skipToEndTag(s);
				// continues with the next token below

			default:
				markupreader.next();
				break;
			}
		while (true);
	}

	/**
	 * Consumes tags up to the closing tag; the changed value is parsed and discarded, and a
	 * non-numeric value throws NumberFormatException.
	 */
	public static void readChangeFlag(MarkupReader markupreader)
			throws IOException {
		do
			switch (markupreader.tokenType) {
			case 1: // '\001'
				return;

			case 3: // '\003'
				if (markupreader.isClosing)
					return;
				String s = markupreader.tagName;
				markupreader.next();
				if (s.equals("changed"))
					Integer.parseInt(markupreader.readText());
				markupreader.skipToEndTag(s);

			default:
				markupreader.next();
				break;
			}
		while (true);
	}

	/**
	 * Stores the version fields in TopicNode's general-purpose fields: version number in title,
	 * comments in subtitle, version id in description, cycle code in path, cycle status in url,
	 * approval code in docId, approval status in source, due date in status, approvals in children
	 * and stage index in level.
	 */
	private TopicNode readDocVersion(MarkupReader markupreader)
			throws IOException {
		TopicNode topicnode = new TopicNode(this);
		do
			switch (markupreader.tokenType) {
			case 1: // '\001'
				return topicnode;

			case 3: // '\003'
				if (markupreader.isClosing)
					return topicnode;
				String s = markupreader.tagName;
				markupreader.next();
				if (s.equals("author")) {
					Vector vector;
					// Only the first principal under author is kept, and only if it is a
					// UserPrincipal; anything else fails the cast.
					if ((vector = readUsers(markupreader)).size() > 0)
						topicnode.author = (UserPrincipal) vector.get(0);
				} else if (s.equals("version_number"))
					topicnode.title = markupreader.readText();
				else if (s.equals("version_comments"))
					topicnode.subtitle = markupreader.readText();
				else if (s.equals("creation_date"))
					new DateValue(this, markupreader.readText());
				else if (s.equals("docversionid"))
					topicnode.description = markupreader.readText();
				else if (s.equals("document_approval_cycle_code"))
					topicnode.path = markupreader.readText();
				else if (s.equals("document_approval_cycle_status"))
					topicnode.url = markupreader.readText();
				else if (s.equals("document_approval_code"))
					topicnode.docId = markupreader.readText();
				else if (s.equals("document_approval_status"))
					topicnode.source = markupreader.readText();
				else if (s.equals("document_approval_due_date"))
					topicnode.status = new DateValue(this, markupreader
							.readText());
				else if (s.equals("approvals"))
					topicnode.children = readApprovals(markupreader);
				else if (s.equals("stage_index"))
					topicnode.level = new Integer(markupreader.readInt());
				else if (s.equals("stages"))
					readStages(markupreader);
				markupreader.skipToEndTag(s);

			default:
				markupreader.next();
				break;
			}
		while (true);
	}

	/**
	 * Always returns a vector, possibly empty, so callers can test size() without a null check.
	 * Full user and group elements are parsed, while userid and groupid tags give principals
	 * carrying only an id.
	 */
	private Vector readUsers(MarkupReader markupreader) throws IOException {
		Vector vector = new Vector();
		do
			switch (markupreader.tokenType) {
			case 1: // '\001'
				return vector;

			case 3: // '\003'
				if (markupreader.isClosing)
					return vector;
				String s = markupreader.tagName;
				markupreader.next();
				if (s.equals("user"))
					vector.add(readUser(markupreader));
				if (s.equals("group")) {
					vector.add(readGroup(markupreader));
				} else if (s.equals("userid")) {
					UserPrincipal userprincipal = new UserPrincipal(this);
					userprincipal.setId(markupreader.readText());
					vector.add(userprincipal);
				} else if (s.equals("groupid")) {
					GroupPrincipal groupprincipal = new GroupPrincipal(this);
					groupprincipal.setId(markupreader.readText());
					vector.add(groupprincipal);
				}
				markupreader.skipToEndTag(s);

			default:
				markupreader.next();
				break;
			}
		while (true);
	}

	/**
	 * The vector is created on the first stage, so an element without stages returns null.
	 */
	private Vector readStages(MarkupReader markupreader) throws IOException {
		Vector vector = null;
		do
			switch (markupreader.tokenType) {
			case 1: // '\001'
				return vector;

			case 3: // '\003'
				if (markupreader.isClosing)
					return vector;
				String s = markupreader.tagName;
				markupreader.next();
				if (s.equals("stage")) {
					if (vector == null)
						vector = new Vector();
					vector.add(readStage(markupreader));
				}
				markupreader.skipToEndTag(s);

			default:
				markupreader.next();
				break;
			}
		while (true);
	}

	/**
	 * Every field is read and discarded, including the nested approver list, so this only moves
	 * the reader past the stage.
	 */
	private ReportRecord readStage(MarkupReader markupreader)
			throws IOException {
		ReportRecord reportrecord = new ReportRecord(this);
		do
			switch (markupreader.tokenType) {
			case 1: // '\001'
				return reportrecord;

			case 3: // '\003'
				if (markupreader.isClosing)
					return reportrecord;
				String s = markupreader.tagName;
				markupreader.next();
				if (s.equals("stage_id"))
					markupreader.readText();
				else if (s.equals("name"))
					markupreader.readText();
				else if (s.equals("index"))
					new Integer(markupreader.readInt());
				else if (s.equals("conditional_approval"))
					new Integer(markupreader.readInt());
				else if (s.equals("upon_rejection_code"))
					new Integer(markupreader.readInt());
				else if (s.equals("stage_approval_cycle_code"))
					new Integer(markupreader.readInt());
				else if (s.equals("stage_approval_cycle_status"))
					markupreader.readText();
				else if (s.equals("stage_approval_code"))
					markupreader.readText();
				else if (s.equals("stage_approval_status"))
					markupreader.readText();
				else if (s.equals("approver_list"))
					readApprovers(markupreader);
				markupreader.skipToEndTag(s);

			default:
				markupreader.next();
				break;
			}
		while (true);
	}

	/**
	 * A closing token ends the entry only when it is not an empty tag, and for an empty tag the
	 * reader is not advanced before its text is read. Entries from empty approval_action tags come
	 * back null and are not added.
	 */
	private PrincipalList readApproverEntry(MarkupReader markupreader)
			throws IOException {
		PrincipalList principallist = new PrincipalList(this);
		do
			switch (markupreader.tokenType) {
			case 1: // '\001'
				return principallist;

			case 3: // '\003'
				if (markupreader.isClosing && !markupreader.isEmptyTag)
					return principallist;
				String s = markupreader.tagName;
				if (!markupreader.isEmptyTag)
					markupreader.next();
				if (s.equals("userid")) {
					principallist.principal = new UserPrincipal(this);
					principallist.principal.setId(markupreader.readText());
				}
				if (s.equals("groupid")) {
					principallist.principal = new GroupPrincipal(this);
					principallist.principal.setId(markupreader.readText());
				} else if (s.equals("approval_action")) {
					Assignment assignment = readApprovalEntry(markupreader);
					if (assignment != null) {
						if (principallist.members == null)
							principallist.members = new Vector();
						principallist.members.add(assignment);
					}
				}
				markupreader.skipToEndTag(s);

			default:
				markupreader.next();
				break;
			}
		while (true);
	}

	/**
	 * An empty tag has no content, so no Assignment is made. The user, group and actual approver
	 * tags all write assignment.principal, so whichever comes last in the markup wins; the
	 * remaining fields are read and discarded.
	 */
	private Assignment readApprovalEntry(MarkupReader markupreader)
			throws IOException {
		if (markupreader.isEmptyTag)
			return null;
		Assignment assignment = new Assignment(this);
		do
			switch (markupreader.tokenType) {
			case 1: // '\001'
				return assignment;

			case 3: // '\003'
				if (markupreader.isClosing && !markupreader.isEmptyTag)
					return assignment;
				String s = markupreader.tagName;
				if (!markupreader.isEmptyTag)
					markupreader.next();
				if (s.equals("user_approver_id")) {
					assignment.principal = new UserPrincipal(this);
					assignment.principal.setId(markupreader.readText());
				}
				if (s.equals("group_approver_id")) {
					assignment.principal = new GroupPrincipal(this);
					assignment.principal.setId(markupreader.readText());
				}
				if (s.equals("actual_user_approver"))
					assignment.principal = readUser(markupreader);
				if (s.equals("approval_status_id"))
					markupreader.readText();
				if (s.equals("approval_status"))
					markupreader.readText();
				else if (s.equals("approval_date"))
					new DateValue(this, markupreader.readText());
				else if (s.equals("doc_version"))
					new Integer(markupreader.readInt());
				else if (s.equals("approval_comment"))
					readApprovalComment(markupreader);
				markupreader.skipToEndTag(s);

			default:
				markupreader.next();
				break;
			}
		while (true);
	}

	private Vector readApprovers(MarkupReader markupreader) throws IOException {
		Vector vector = null;
		do
			switch (markupreader.tokenType) {
			case 1: // '\001'
				return vector;

			case 3: // '\003'
				if (markupreader.isClosing)
					return vector;
				String s = markupreader.tagName;
				markupreader.next();
				if (s.equals("approver")) {
					if (vector == null)
						vector = new Vector();
					vector.add(readApproverEntry(markupreader));
				}
				markupreader.skipToEndTag(s);

			default:
				markupreader.next();
				break;
			}
		while (true);
	}

	/**
	 * Returns null when the element holds no approval tags.
	 */
	private Vector readApprovals(MarkupReader markupreader) throws IOException {
		Vector vector = null;
		do
			switch (markupreader.tokenType) {
			case 1: // '\001'
				return vector;

			case 3: // '\003'
				if (markupreader.isClosing)
					return vector;
				String s = markupreader.tagName;
				markupreader.next();
				if (s.equals("approval")) {
					if (vector == null)
						vector = new Vector();
					vector.add(readApproval(markupreader));
				}
				markupreader.skipToEndTag(s);

			default:
				markupreader.next();
				break;
			}
		while (true);
	}

	private ApprovalRecord readApproval(MarkupReader markupreader)
			throws IOException {
		ApprovalRecord approvalrecord = new ApprovalRecord(this);
		do
			switch (markupreader.tokenType) {
			case 1: // '\001'
				return approvalrecord;

			case 3: // '\003'
				if (markupreader.isClosing)
					return approvalrecord;
				String s = markupreader.tagName;
				markupreader.next();
				// approval_user and approval_group both set principal from the first principal
				// read, so the later tag in the markup decides which one is kept.
				if (s.equals("approval_status"))
					approvalrecord.status = markupreader.readText();
				if (s.equals("approval_status_id"))
					approvalrecord.statusId = markupreader.readText();
				else if (s.equals("approval_date"))
					approvalrecord.date = new DateValue(this, markupreader
							.readText());
				else if (s.equals("approval_user")) {
					Vector vector;
					if ((vector = readUsers(markupreader)).size() > 0)
						approvalrecord.principal = (Principal) vector.get(0);
				} else if (s.equals("approval_group")) {
					Vector vector1;
					if ((vector1 = readUsers(markupreader)).size() > 0)
						approvalrecord.principal = (Principal) vector1.get(0);
				} else if (s.equals("approval_comment_list"))
					approvalrecord.comments = readApprovalComments(markupreader);
				else if (s.equals("stage_index"))
					approvalrecord.stageIndex = new Integer(markupreader
							.readInt());
				else if (s.equals("doc_version"))
					approvalrecord.docVersion = new Integer(markupreader
							.readInt());
				markupreader.skipToEndTag(s);

			default:
				markupreader.next();
				break;
			}
		while (true);
	}

	/**
	 * An empty approval_comment makes readApprovalComment return null, and that null is still
	 * added to the vector.
	 */
	private Vector readApprovalComments(MarkupReader markupreader)
			throws IOException {
		Vector vector = null;
		do
			switch (markupreader.tokenType) {
			case 1: // '\001'
				return vector;

			case 3: // '\003'
				if (markupreader.isClosing)
					return vector;
				String s = markupreader.tagName;
				markupreader.next();
				if (s.equals("approval_comment")) {
					if (vector == null)
						vector = new Vector();
					vector.add(readApprovalComment(markupreader));
				}
				markupreader.skipToEndTag(s);

			default:
				markupreader.next();
				break;
			}
		while (true);
	}

	private CommentEntry readApprovalComment(MarkupReader markupreader)
			throws IOException {
		if (markupreader.isEmptyTag)
			return null;
		CommentEntry commententry = new CommentEntry(this);
		do
			switch (markupreader.tokenType) {
			case 1: // '\001'
				return commententry;

			case 3: // '\003'
				if (markupreader.isClosing)
					return commententry;
				String s = markupreader.tagName;
				markupreader.next();
				if (s.equals("comment"))
					commententry.text = markupreader.readText();
				else if (s.equals("date"))
					commententry.date = new DateValue(this, markupreader
							.readText());
				else if (s.equals("approval_user")) {
					Vector vector;
					if ((vector = readUsers(markupreader)).size() > 0)
						commententry.author = (UserPrincipal) vector.get(0);
				} else if (s.equals("approval_status"))
					commententry.status = markupreader.readText();
				else if (s.toLowerCase().equals("approval_status_id"))
					commententry.statusId = markupreader.readText();
				markupreader.skipToEndTag(s);

			default:
				markupreader.next();
				break;
			}
		while (true);
	}

	/**
	 * Same empty-tag handling as readApproverEntry; unknown subtags are skipped.
	 */
	private UserPrincipal readUser(MarkupReader markupreader) throws IOException {
		UserPrincipal userprincipal = new UserPrincipal(this);
		do
			switch (markupreader.tokenType) {
			case 1: // '\001'
				return userprincipal;

			case 3: // '\003'
				if (markupreader.isClosing && !markupreader.isEmptyTag)
					return userprincipal;
				String s = markupreader.tagName;
				if (!markupreader.isEmptyTag)
					markupreader.next();
				if (s.equals("userid"))
					userprincipal.setId(markupreader.readText());
				else if (s.equals("lastname"))
					userprincipal.lastName = markupreader.readText();
				else if (s.equals("firstname"))
					userprincipal.firstName = markupreader.readText();
				else if (s.equals("email"))
					userprincipal.email = markupreader.readText();
				else if (s.equals("companyname"))
					userprincipal.company = markupreader.readText();
				else if (s.equals("locationname"))
					userprincipal.location = markupreader.readText();
				else if (s.equals("login"))
					userprincipal.login = markupreader.readText();
				markupreader.skipToEndTag(s);

			default:
				markupreader.next();
				break;
			}
		while (true);
	}

	private GroupPrincipal readGroup(MarkupReader markupreader) throws IOException {
		GroupPrincipal groupprincipal = new GroupPrincipal(this);
		do
			switch (markupreader.tokenType) {
			case 1: // '\001'
				return groupprincipal;

			case 3: // '\003'
				if (markupreader.isClosing && !markupreader.isEmptyTag)
					return groupprincipal;
				String s = markupreader.tagName;
				if (!markupreader.isEmptyTag)
					markupreader.next();
				if (s.equals("groupid"))
					groupprincipal.setId(markupreader.readText());
				else if (s.equals("groupname"))
					groupprincipal.name = markupreader.readText();
				else if (s.equals("oneofgroup") || s.equals("wholegroup"))
					;
				else if (s.equals("is_role") || s.equals("groupisrole")) {
					// A value of exactly "1" swaps in a RolePrincipal built from the group read so
					// far; tags after this one are written to the new object.
					if ("1".equals(markupreader.readText()))
						groupprincipal = new RolePrincipal(this, groupprincipal);
				} else if (!s.equals("wholeroleoneofgroup")
						&& !s.equals("wholerole"))
					s.equals("oneofrole");
				markupreader.skipToEndTag(s);

			default:
				markupreader.next();
				break;
			}
		while (true);
	}

	private Vector readApprovalTypes(MarkupReader markupreader)
			throws IOException {
		Vector vector = new Vector();
		do
			switch (markupreader.tokenType) {
			case 1: // '\001'
				return vector;

			case 3: // '\003'
				if (markupreader.isClosing)
					return vector;
				String s = markupreader.tagName;
				markupreader.next();
				if (s.equals("approvaltype"))
					readApprovalType(markupreader, vector);
				markupreader.skipToEndTag(s);

			default:
				markupreader.next();
				break;
			}
		while (true);
	}

	/**
	 * A type is added only at its closing tag and only with both id and name; reaching end of
	 * input first drops the pair.
	 */
	private static void readApprovalType(MarkupReader markupreader,
			Vector vector) throws IOException {
		String s = null;
		String s1 = null;
		do
			switch (markupreader.tokenType) {
			case 1: // '\001'
				return;

			case 3: // '\003'
				if (markupreader.isClosing) {
					if (s != null && s1 != null)
						vector.add(new KeyValueItem(s, s1));
					return;
				}
				String s2 = markupreader.tagName;
				markupreader.next();
				if (s2.equals("approvalid"))
					s = markupreader.readText();
				else if (s2.equals("approvalname"))
					s1 = markupreader.readText();
				markupreader.skipToEndTag(s2);

			default:
				markupreader.next();
				break;
			}
		while (true);
	}

	/**
	 * Looks for the approval type whose id equals STATUS_APPROVED and uses its name; without
	 * types, or without that id, it falls back to the "AppStatePending" message.
	 */
	private static String findApprovalName(ApprovalInfo approvalinfo) {
		if (approvalinfo.approvalTypes != null) {
			for (int i = 0; i < approvalinfo.approvalTypes.size(); i++) {
				KeyValueItem keyvalueitem;
				if ((keyvalueitem = (KeyValueItem) approvalinfo.approvalTypes
						.get(i)).key.equals(STATUS_APPROVED))
					return keyvalueitem.label;
			}

		}
		return Messages.getMessage("AppStatePending");
	}

	/**
	 * statusId is "DOC" plus STATUS_APPROVED, one of the prefixed keys in statusCodes, so
	 * loadIconSmall finds an icon for the record.
	 */
	public final ApprovalRecord buildApproval(Principal principal, ApprovalInfo approvalinfo) {
		ApprovalRecord approvalrecord = new ApprovalRecord(this);
		approvalrecord.principal = principal;
		approvalrecord.date = new DateValue(this, null);
		approvalrecord.status = findApprovalName(approvalinfo);
		approvalrecord.statusId = (new StringBuilder()).append(docPrefix)
				.append(STATUS_APPROVED).toString();
		return approvalrecord;
	}

	/**
	 * Joins the localised project, document and version captions with the project name, composed
	 * name and version label, for example "<WCProject> P, <WCDocument> Plan p2, <WCVersion> 4(B)".
	 */
	@Override
	public final String getLongDescription() {
		return (new StringBuilder()).append(
				Messages.getMessage("WCProject")).append(" ").append(
				projectName).append(", ").append(
				Messages.getMessage("WCDocument")).append(" ").append(
				getComposedName()).append(", ").append(
				Messages.getMessage("WCVersion")).append(" ").append(
				getDocVersionLabel()).toString();
	}

	/**
	 * These predicates test approvalCode against fixed code sets and return false when no code is
	 * set.
	 */
	public final boolean isActiveStatus() {
		String s;
		if ((s = approvalCode) != null)
			return s.equals(STATUS_PENDING) || s.equals(STATUS_REJECTED)
					|| s.equals(STATUS_ON_HOLD) || s.equals(STATUS_CLOSED);
		else
			return false;
	}

	public final boolean isInProgress() {
		String s;
		if ((s = approvalCode) != null)
			return s.equals(STATUS_DRAFT) || s.equals(STATUS_CANCELLED);
		else
			return false;
	}

	/**
	 * Static, so it can test any code, not only this page's.
	 */
	public static boolean isCompleted(String s) {
		if (s != null)
			return s.equals(STATUS_REJECTED) || s.equals(STATUS_CANCELLED);
		else
			return false;
	}

	public final boolean isApproved() {
		String s;
		if ((s = approvalCode) != null)
			return s.equals(STATUS_APPROVED);
		else
			return false;
	}

	public final boolean isDirty() {
		return dirty;
	}

	public final void setDirty(boolean flag) {
		dirty = flag;
	}

	@Override
	public final void setCadFile(String s) {
		// Compares against the effective CAD file, which for a linked page comes through cadBase;
		// null over null and an identical value both return without touching dirty.
		if (s == null && resolveCadFile(false) == null)
			return;
		if (s != null && s.equals(resolveCadFile(false)))
			return;
		super.setCadFile(s);
		dirty = false;
	}

	@Override
	public final boolean setPageOffset(double d, double d1) {
		// The dirty flag changes only when the base class reports that the offset actually
		// changed; setOrientation follows the same rule.
		boolean flag = super.setPageOffset(d, d1);
		if (flag)
			dirty = false;
		return flag;
	}

	@Override
	public final boolean setOrientation(Integer integer) {
		boolean flag = super.setOrientation(integer);
		if (flag)
			dirty = false;
		return flag;
	}

	private String superCadVersionId() {
		return super.getCadVersionId();
	}

}
