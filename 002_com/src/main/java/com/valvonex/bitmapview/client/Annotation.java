package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.text.SimpleAttributeSet;
import javax.xml.bind.DatatypeConverter;

import com.valvonex.core.DelimitedEnumeration;
import com.valvonex.core.DoubleRect;
import com.valvonex.core.Element2;
import com.valvonex.core.JavaVersion;
import com.valvonex.core.Log;
import com.valvonex.core.MarkupReader;
import com.valvonex.core.Messages;
import com.valvonex.core.MessageException;
import com.valvonex.core.Node2;
import com.valvonex.core.TextNode;

/** This class represents an annotation.  Instances of this class are
	built from annotations as entered by the user and from annotations
	read from input files.
*/
public final class Annotation
{
	private static String reviewLabel = "Review";

	private static String noneLabel = "None";
	private static String acceptedLabel = "Accepted";
	private static String rejectedLabel = "Rejected";
	private static String cancelledLabel = "Cancelled";
	private static String completedLabel = "Completed";

	/**
	 * The index order is the stateNum that setStatus takes.
	 */
	public static final String[] statusNames =
	{
		noneLabel, acceptedLabel, rejectedLabel, cancelledLabel, completedLabel
	};

        /**
         * These kind values index typeNames and must stay in step with it.
         */
        private static int squareKind = 0, lineKind = 1, textKind = 2, inkKind = 3;
        private static int circleKind = 4, arrowKind = 5, highlightKind = 6;
        /**
         * Indexed by kind. arrowKind also maps to "line", so an arrow is told apart only by its
         * head and tail attributes.
         */
        private static String[] typeNames = { "square", "line", "text", "ink", "circle", "line", "highlight" };

        // kind indicates the shape of the annotation (an index into typeNames)
        int kind;
	
	// gvType indicates which report type the annotation belongs to
	// (-1 until determined, 0 for an ordinary annotation, 1 to 5 for
	// barcode, braille, spelling, artwork and text reports)
	int gvType = -1;

	/**
	 * The popup size is in pixels.
	 */
	private static int defaultWidth = 200;
	private static int defaultHeight = 150;

	public static final Color translucentYellow = new Color (255, 255, 0, 150);

	private static String httpPrefix = "http://";
	private static String httpsPrefix = "https://";
	private static String linkStyleOpen = "<span style=\"color: 'blue'; text-decoration: 'underline'\">";
	private static String linkOpenTagA = "<u><font color=\"blue\"><span>";
	private static String linkCloseTagA = "</span></font></u>";
	private static String linkOpenTagB = "<u><span><font color=\"blue\">";
	private static String linkCloseTagB = "</font></span></u>";
	private static String linkOpenTagC = "<font color=\"blue\"><u><span>";
	private static String linkCloseTagC = "</span></u></font>";
	private static String spanClose = "</span>";
	/**
	 * Characters trimmed from the end of a detected URL.
	 */
	private static String urlTrailingPunctuation = ".,;?!:<>(){}[]";

	static boolean defaultsEnabled = true;
	// Whether URLs in the contents are shown as links
	static boolean linkifyUrls = false;
	static boolean extraChecks = false;
	// Whether annotations that came from a file are excluded from display
	static boolean checkSavedFlag = false;
	// Whether the extended annotation tools (compact tool row, tool types) are offered
	static boolean enabledE = true;
	// Whether annotations are printed in their own colours
	static boolean enabledC = true;
	// Whether the annotation list shows the annotation colours
	static boolean showColors = true;
	// Whether the viewer runs in a web session
	static boolean webSession = false;

	// The geometry of the annotation
	private DoubleRect bounds;

	// The ink list for InkAnnotations
	private Vector points;
	
	String name;
	String inReplyTo = null;
	private String replyType = null;
	private String linkedTo = null;
	private String title = null;
	private String subject = null;
	private String colorHex = null;
	// Cached AWT color of the annotation.
	Color color = null;
	private double opacity;
	private Color interiorColor;
	private String flags = null;
	private String icon = null;
	// Note: modifiedDate is the date/time the annotation was last changed
        private Date creationDate = null;
	private Date modifiedDate = null;

	// The date/time of the most recent user-initiated popup dialog move or resize
	private Date lastDialogMove = null;

	// The contents of the note (a rich text element or a plain text node)
	Node2 contents = null;

	// The annotation dialog component, if any
	AnnotationFrame2 dialog = null;
	
	// The location of the upper left corner of the popup, in page coordinates.
	Point2D.Double popupOrigin = new Point2D.Double ();
	// The size of the popup
	Point popupSize = new Point ();
	
	// Whether this annotation should have a popup
	private boolean hasPopup = true;

	// The page this annotation is drawn on.
	private BitmapCanvas page = null;

	// Whether the popup is open
	boolean popupOpen = true;
	// Whether this annotation has been deleted
        boolean deleted = false;
	// Whether the author of this annotation was missing from the user names given when it was read
	boolean duplicate = false;
	// The location of the annotation dialog, the last time it was moved
	private Point lastDialogLocation = null;

	// Whether the annotation has been edited, so that it must be saved
	private boolean modified = false;
	// Whether only the popup state (position, size, open state or color) has changed
	private boolean needsRedraw = false;
	// Whether the author of this annotation is the current user
	private boolean isCurrent = false;
	// Whether this was a read-only annotation read from a file
	private boolean readOnly = false;
	// Whether the annotation has been read from or written to an annotation file
	private boolean fromFile = false;
	// Whether this line has no tails
	private boolean tailNone = false;
	// Whether to display the annotation
	boolean visible = true;
	// The task that should be run when the annotation changes
	private ViewerTask changeListener;
	// The user settings
	private PreferenceStore textUtils;

	private Annotation parent = null;
	private Vector replies = null;
	private String stateModel = null;
	String state = null;
	// A hashtable containing the most recently set status replies for this annotation (indexed by user labels)
	private HashMap statusReplies = null;
	// Whether the contents were read from a plain <contents> element
	private boolean plainContents = false;
	// Whether this is an outdated annotation
	private boolean outdated = false;

	ImageIcon masterThumb = null;
	ImageIcon sampleThumb = null;
	
	private double cachedX, cachedY, cachedZ;
	// Cached highlighted image.
	private Image cachedImage = null, cachedImageFiltered = null;
	// The last cached image color
	private Color lastImageColor = null, lastFilteredColor = null;
	// The image filter used to make the cached image discolored
	private ColorReplaceFilter tintFilter = null;
	// The last color used in the tint filter
	private Color lastTintColor = null;

	public final Annotation findRoot ()
	{
		// setParent always links to a root, so this loop takes at most one step.
		Annotation root = this;
		while (root.parent != null)
			root = root.parent;
		return root;
	}

	private void addReply (Annotation reply)
	{
		if (replies == null)
			replies = new Vector ();
		if (!replies.contains (reply))
			replies.add (reply);
	}

	public final void setParent (Annotation parent)
	{
		// Currently, only one level of replies is maintained in a
		// given annotation hierarchy (ie: two annotations are
		// either related or are not related, there are no
		// intermediate levels)
		this.parent = parent.findRoot ();
		// addReply ignores an annotation already in the list.
		this.parent.addReply (this);
		// Annotations read from a file keep their own contents.
		if (!fromFile)
			contents = new TextNode (Messages.getMessage("AnnDefaultLinked"));
		// Make this annotation the same color as its new
		// parent -- we don't want the master and linked
		// annotation to be different colors
		applyColor (this.parent.color, false, false);
		linkedTo = this.parent.name;
	}

	public final boolean hasParent ()
	{
		return parent != null;
	}

	public final boolean isRelatedTo (Annotation a)
	{
		// With one level of linking, related means the same annotation, its root, one of its
		// replies, or another reply of the same root.
		return (this == a) ||
			(parent != null && parent == a) ||
			(a != null && a.parent == this) ||
			(parent != null && a != null && a.parent == parent);
	}

	public final AnnotationFrame2 findRootDialog ()
	{
		Annotation root = this;
		while (root.parent != null)
			root = root.parent;

		return root.dialog;
	}

	public final void showDialog ()
	{
		if (dialog == null)
			return;

		// This only asks the dialog to save its changes and does not make it visible.
		dialog.saveIfChanged ();
	}

	public final void disposeDialog ()
	{
		if (dialog == null)
			return;
		
		dialog.dispose ();
		dialog = null;
	}

	public final void hideDialog ()
	{
		if (dialog != null)
			dialog.setVisible (false);
	}

	public final void closeDialog ()
	{
		if (dialog == null)
			return;

		// Hides a placed dialog and forgets its location before it is disposed.
		moveDialog2 (false);
		dialog.dispose ();
		dialog = null;
	}
	
	public Annotation(DoubleRect bounds, Vector points, final String contents, int kind,
			  String title, String inReplyTo, String titlePrefix,
			  boolean readOnly, ViewerTask taskToRun, PreferenceStore textUtilities)
	{
		this.bounds = new DoubleRect (bounds);
		// points gets a new Vector that holds the same point objects.
		this.points = (points != null) ? new Vector (points) : null;
		this.contents = new TextNode (contents);
		this.kind = kind;
		this.readOnly = false;
		this.changeListener = taskToRun;
		
		// Assume an annotation will always be displayed in the
		// upper right hand corner of its bounding box
		this.popupOrigin = new Point2D.Double (Math.max (bounds.min.x, bounds.max.x), Math.min (bounds.min.y, bounds.max.y));
		// The default popup size in pixels.
		this.popupSize = new Point (defaultWidth, defaultHeight);
		this.modified = true;
		this.needsRedraw = true;
		this.isCurrent = true;
		this.fromFile = false;

		// titlePrefix is the group number: "3" and title T give "3 T", which parseReplyNumber
		// reads back. createReply and setStatusFor pass parseReplyNumber () here, so a reply
		// shares its root's number.
		this.title = (titlePrefix != null) ? titlePrefix + " " + title : title;

		// Get colour
		int rgb;
		// Notes and other kinds read separate stored colours, with yellow or red passed as the
		// fallback.
		if (kind == textKind)
			rgb = textUtilities.getOrPutInt (38, Color.yellow.getRGB ());
		else
			rgb = textUtilities.getOrPutInt (39, Color.red.getRGB ());
		color = new Color (rgb);
		this.colorHex = toHexColor (this.color);
		// Notes also get the nozoom and norotate flags and, when they are not replies, the Comment
		// icon.
		this.flags = "print" + (kind == textKind ? ",nozoom,norotate" : "");
		this.icon = (kind == textKind && inReplyTo == null) ? "Comment" : null;
		this.subject = (inReplyTo != null ? Messages.getMessage ("AnnRe") + " " : "") +
			(kind == textKind ? "Note" :
			 kind == inkKind ? "Freehand" :
			 kind == lineKind ? "Line" :
			 kind == arrowKind ? "Arrow" :
			 kind == highlightKind ? "Highlight" :
			 kind == circleKind ? "Oval" : "Rectangle");
		this.creationDate = new Date ();
		this.modifiedDate = new Date ();
		// An annotation created by the user is an ordinary annotation
		this.gvType = 0;
		this.name = null;
		this.inReplyTo = inReplyTo;
		
		// Note: always create annotations with popup open
	}

	// Return true if text contains an XML Body tag, false otherwise
	public static boolean containsBodyTag (String text)
	{
		// The match is case-sensitive, so "<BODY" does not count. setHtmlText needs this to hold.
		return text.indexOf ("<body") != -1;
	}

	public static String computeSequenceLabel (Annotation a, Vector annotations)
	{
		// Find the root annotation in this group
		Annotation root = a;
		while (true)
		{
			// The first numbered root title ends the search. After findRoot, root has no parent,
			// so this loop runs at most twice.
			if (root.parseReplyNumber () != null)
				return root.parseReplyNumber ();
			else if (!root.hasParent ())
				break;
			
			root = root.findRoot ();
		}

		// Scan backwards through annotations to find the
		// previous root annotation.
		int value = 1, maxValue = 0;
		// Roots before this one are counted: each unnumbered root adds 1, and the highest numbered
		// root adds its number. For example, earlier roots titled "4 ..." plus two unnumbered ones
		// give 1 + 2 + 4 = 7. A root missing from the list gives a start index of -2 and the label
		// "1".
		int startIndex = annotations.indexOf (root) - 1;
		for (int index = startIndex; index >= 0; index--)
		{
			Annotation ann = (Annotation) annotations.get (index);
			// Only roots count, meaning annotations with no inreplyto and no parent.
			if (ann.inReplyTo == null && !ann.hasParent ())
			{
				if (ann.parseReplyNumber () != null)
				{
					int newValue = Integer.parseInt (ann.parseReplyNumber ());
					if (newValue > maxValue)
						maxValue = newValue;
				}
				else
					value++;
			}
		}
		value += maxValue;
		
		return "" + value;
	}

	/**
	 * Alpha is masked off and the hex padded to six digits. For example, Color (0, 0, 255) gives
	 * "FF", which becomes "#0000FF".
	 */
	private static String toHexColor (Color color)
	{
		// Get the RGB part of the colour
		String colorString = Integer.toHexString (color.getRGB () & 0x00FFFFFF).toUpperCase ();
		// Adjust string length to 6 (decoder may not like it otherwise...)
		while (colorString.length () < 6)
			colorString = "0" + colorString;
		return "#" + colorString;
	}

	private static Color parseColor (String colorName)
	{
		// Parse a java "0x00RRGGBB" colour string
		
		// decode() makes it possible to use either hex ("0x00FFFFFF")
		// or decimal (16777215), or octal ("077777777"), even a negative
		// number ("-16777216") to represent an awt colour.
		Color color;
		
		// Integer.decode also accepts the "#" prefix that toHexColor writes, so "#0000FF" gives
		// 255. new Color (int) ignores the top byte, so the result is opaque.
		Integer rgb = Integer.decode (colorName);
		color = new Color (rgb.intValue ());
		
		return color;
	}

	private void normalizeSpans (Element2 parent)
	{
		for (int index = 0; index < parent.children.size (); index++)
		{
			Node2 child = (Node2) parent.children.get (index);
			if (child instanceof Element2)
			{
				Element2 span = (Element2) child;
				if (span.tagName.equals ("span"))
				{
					// The span is removed and its children are spliced in at its place, wrapped in
					// a new <b> and/or <i> when its style asks for them. index-- makes the loop
					// revisit that place, so the spliced content or the new wrapper is processed
					// too, and nested spans are flattened as well.
					parent.children.remove (index);
					// Replace style spans with the tags that Swing expects
					// (and introduce new <b> and <i> spans as necessary).
					Element2 emitTo = parent;
					int emitIndex = index;
					String style = (String) span.attributes.getAttribute ("style");
					if (style != null)
					{
						// Matching is on the exact text, so a space after the colon does not
						// match.
						if (style.indexOf ("font-weight:bold") != -1)
						{
							Element2 newSpan = new Element2 ("b");
							emitTo.children.insertElementAt (newSpan, emitIndex);
							emitTo = newSpan;
							emitIndex = 0;
						}
						if (style.indexOf ("font-style:italic") != -1)
						{
							Element2 newSpan = new Element2 ("i");
							emitTo.children.insertElementAt (newSpan, emitIndex);
							emitTo = newSpan;
							emitIndex = 0;
						}
					}
                                        emitTo.children.addAll (emitIndex, span.children);
					index--;
				}
				else
					normalizeSpans (span);
			}
		}
	}

	///////////////////////////////////////////////////////////////////
	//
	// XFDF parsing
	//
	///////////////////////////////////////////////////////////////////
	
	// Parse XFDF date format, eg: D:20031107173753+01'00'
	private static Date parseDate (String str)
	{
		// Note: SimpleDateFormat is not thread-safe, so create a new one here
		SimpleDateFormat sdf = new SimpleDateFormat ("yyyyMMddHHmmssZ");
		// A null attribute gives null. So does a string that fails to parse, after the error is
		// printed.
		if (str == null)
			return null;
		try
		{
			// Strip "D:" prefix
			StringBuffer stringBuf = new StringBuffer (str);
			// Drops the two-character "D:" prefix. delete clamps its end, so a shorter string just
			// becomes empty and then fails to parse. For example, "D:20031107173753+01'00'"
			// becomes "20031107173753+0100", which the Z pattern parses.
			stringBuf.delete (0, 2);
			// Adjust for Java date format (GMT notation vs 'hhmm' notation)
			for (int index = stringBuf.length () - 1; index >= 0; index--)
			{
				// The scan runs backwards so deleting a quote does not shift characters not yet
				// visited. A trailing 'Z' becomes "+0000", and a 'Z' followed by an offset becomes
				// "+".
				if (stringBuf.charAt (index) == '\'')
					stringBuf.deleteCharAt (index);
				else if (stringBuf.charAt (index) == 'Z')
					stringBuf.replace (index, index + 1, (index == stringBuf.length () - 1) ? "+0000" : "+");
			}
			return sdf.parse (stringBuf.toString ());
		}
		catch (ParseException e)
		{
			System.out.println (e.toString ());
			return null;
		}
	}
	
	private Annotation(Element2 element, int gvType, int kind, String currentUserName,
			   Vector userNames, boolean readOnly, Point2D.Double origin, Point2D.Double scale,
			   Date headerDate, ViewerTask changeListener)
	{
		this.readOnly = readOnly;
		this.changeListener = changeListener;
		this.kind = kind;
		this.modified = false;
		this.needsRedraw = false;
		this.fromFile = true;

		this.bounds = parseBoundsElement (element, origin, scale);
                this.name = (String) element.attributes.getAttribute ("name");
		this.title = (String) element.attributes.getAttribute ("title");
		this.subject = (String) element.attributes.getAttribute ("subject");
		this.colorHex = (String) element.attributes.getAttribute ("color");
		this.color = parseColor (colorHex);
		String interiorColorStr = (String) element.attributes.getAttribute ("interior-color");
		String lineStart = (String) element.attributes.getAttribute ("head");
		String lineEnd = (String) element.attributes.getAttribute ("tail");
		// A line with a head or tail attribute is an arrow. A tail of "None" puts the head at the
		// start, drawn at bounds.min.
		if (kind == lineKind && (lineStart != null || lineEnd != null))
		{
			this.kind = arrowKind;
			tailNone = "None".equals (lineEnd);
		}
		if (interiorColorStr != null)
			parseColor (interiorColorStr);
		if (element.attributes.getAttribute ("opacity") != null)
			Double.valueOf ((String) element.attributes.getAttribute ("opacity")).doubleValue ();
		this.icon = (String) element.attributes.getAttribute ("icon");
		this.flags = (String) element.attributes.getAttribute ("flags");
		this.inReplyTo = (String) element.attributes.getAttribute ("inreplyto");
		this.replyType = (String) element.attributes.getAttribute ("replyType");
		this.linkedTo = (String) element.attributes.getAttribute ("linkedto");
		this.stateModel = (String) element.attributes.getAttribute ("statemodel");
		this.state = (String) element.attributes.getAttribute ("state");

		if (title == null)
			title = "";

		// Determine the report type from the subject, title or source
		String xfaSource = (String) element.attributes.getAttribute ("source");
		// subject and title must already be set, since resolveType reads them. A gvType other than
		// -1 is kept as given.
		this.gvType = resolveType (gvType, xfaSource);

		this.creationDate = parseDate ((String) element.attributes.getAttribute ("creationdate"));
		this.modifiedDate = parseDate ((String) element.attributes.getAttribute ("date"));
		String masterThumbStr = (String) element.attributes.getAttribute ("tMaster");
		if (masterThumbStr != null)
		{
			byte[] imageData = DatatypeConverter.parseBase64Binary (masterThumbStr);
			masterThumb = new ImageIcon (imageData);
		}
		String sampleThumbStr = (String) element.attributes.getAttribute ("tSample");
		if (sampleThumbStr != null)
		{
			byte[] imageData = DatatypeConverter.parseBase64Binary (sampleThumbStr);
			sampleThumb = new ImageIcon (imageData);
		}

		// Only report annotations (gvType not 0) that are not comment replies can be outdated, and
		// only when both dates are known.
		if (headerDate != null && !isCommentReply () && this.gvType != 0)
		{
			// A report annotation last changed before the
			// header date may be an outdated annotation
			if (modifiedDate != null && modifiedDate.before (headerDate))
				outdated = true;
		}

		// Note: Some annotations may be missing popup elements
                Element2 popup = element.findChild ("popup");
		if (popup != null)
		{
			// Parse popup dimensions.
			DoubleRect rect = parseBoundsElement (popup, origin, scale);
			popupOrigin = rect.min;
			// The popup rect is in millimetres here, while popupSize is kept in pixels at 96 per
			// inch. For example, 50.8 mm becomes 192.
			popupSize = new Point ((int) Math.round (rect.getWidth ()  / 25.4 * 96),
					       (int) Math.round (rect.getHeight () / 25.4 * 96));
			String state = (String) popup.attributes.getAttribute ("open");
			// A missing open attribute counts as closed, and any value other than "no" counts as
			// open.
			popupOpen = state != null && !state.equals ("no");
		}
		else
			hasPopup = false;
		
		// Rich text contents are kept; plain contents are wrapped into a rich text body
		Element2 sourceContents = element.findChild ("contents-richtext");
		if (sourceContents != null)
		{
			// Remove any <span> tags, replacing them
			// with the <b> and <i> tags that Swing expects
			Element2 body = sourceContents.findChild ("body");
			// Only a <body> child is normalized. Without one, the rich text is kept as it is.
			if (body != null)
				normalizeSpans (body);
			
			// Keep formatted (rich text) contents
			contents = sourceContents;
		}
		else
		{
			// Copy the contents node tree from the annotation XML tree and convert it to HTML
			sourceContents = element.findChild ("contents");
			if (sourceContents != null)
			{
				plainContents = true;
				
				// Convert to a rich text contents tree and
				// translate the text of barcode, braille and
				// text comparison reports
				Element2 newContents = new Element2 ("contents-richtext");
				// The <contents> element itself is renamed to body and reused, not copied.
				sourceContents.tagName = "body";
				// Only barcode (1), braille (2) and text comparison (5) reports whose contents are
				// a single text node are translated.
				if ((this.gvType == 1 ||
				    (this.gvType == 2) ||
				     this.gvType == 5) &&
				    sourceContents.children.size () == 1 &&
				    sourceContents.children.get (0) instanceof TextNode)
				{
					String sourceText = ((TextNode) sourceContents.children.get (0)).text;
					String newText = null;
					if (this.gvType == 1)
						newText = ReportTextTranslator.decodeBarcodeReport (sourceText);
					else if (this.gvType == 2)
						newText = ReportTextTranslator.decodeBrailleReport (sourceText);
					else
						newText = ReportTextTranslator.decodeTextCompareReport (sourceText);
					sourceContents.children = new Vector ();
					sourceContents.children.add (new TextNode (newText));
				}
				
				// Build
				// <contents-richtext><body></body></contents-richtext>
				newContents.children.add (sourceContents);
				contents = newContents;
			}
		}

		// Parse an annotation's list of lines and/or curves (an inklist).
                Element2 inklist = element.findChild ("inklist");
		if (inklist != null)
			this.points = parseInkList (inklist, origin, scale);

		String start = (String) element.attributes.getAttribute ("start");
		String end = (String) element.attributes.getAttribute ("end");
		// start and end replace the rect corners in their stored order, so a line keeps its
		// direction.
		if (start != null && end != null)
		{
			Vector list = parseNestedPoints (start, origin, scale);
			if (list.size () > 0)
				bounds.min = (Point2D.Double) list.get (0);
			list = parseNestedPoints (end, origin, scale);
			if (list.size () > 0)
				bounds.max = (Point2D.Double) list.get (0);
		}

		Element2 vertex = element.findChild ("vertices");
		if (vertex != null)
			this.points = parseVertexList (vertex, origin, scale);

		// Underline, strikeout and caret annotations store their geometry as coordinates
		if (element.tagName.equals ("underline"))
		{
			String coords = null;
			if (element.attributes != null)
				coords = (String) element.attributes.getAttribute ("coords");
			if (coords != null)
			{
				points = parsePointList (coords, origin, scale);
				// Keep only the last two points of a four point underline
				if (points.size () == 4)
				{
					points.remove (0);
					points.remove (0);
				}
			}
		}
                else if (element.tagName.equals ("strikeout"))
		{
			String coords = null;
			if (element.attributes != null)
				coords = (String) element.attributes.getAttribute ("coords");
			if (coords != null)
			{
				points = parsePointList (coords, origin, scale);
				if (points.size () == 4)
				{
					// Move the first two points midway between
					// the top and bottom edges
					((Point2D) points.get (0)).setLocation (
						(((Point2D) points.get (0)).getX () + ((Point2D) points.get (2)).getX ())/2 ,
						(((Point2D) points.get (0)).getY () + ((Point2D) points.get (2)).getY ())/2 );
					((Point2D) points.get (1)).setLocation (
						(((Point2D) points.get (1)).getX () + ((Point2D) points.get (3)).getX ())/2 ,
						(((Point2D) points.get (1)).getY () + ((Point2D) points.get (3)).getY ())/2 );
					
					// Remove the remaining two points
					points.remove (3);
					points.remove (2);

					// A strikeout in a "group" reply is linked
					// to its master rather than a reply to it
					if (inReplyTo != null && "group".equals (replyType))
					{
						linkedTo = inReplyTo;
						inReplyTo = null;
					}
				}
			}
		}

		else if (element.tagName.equals ("caret"))
		{
			String rectStr = null;
			if (element.attributes != null) 
				rectStr = (String) element.attributes.getAttribute ("rect");
			if (rectStr != null)
			{
				points = parsePointList (rectStr, origin, scale);
				// For example, (0,0) and (10,6) become (0,0), (5,3), (10,0).
				if (points.size () == 2)
				{
					// Insert the midpoint of the two points as the
					// middle point, and move the last point up to
					// the y coordinate of the first one
					points.insertElementAt (new Point2D.Double (
								      (((Point2D) points.get (0)).getX () + ((Point2D) points.get (1)).getX ())/2 ,
								      (((Point2D) points.get (0)).getY () + ((Point2D) points.get (1)).getY ())/2 ),1);
					((Point2D) points.get (2)).setLocation (((Point2D) points.get (2)).getX () , ((Point2D) points.get (0)).getY ());
				}
			}
		}
		
		// The label of this annotation's author
		String myLabel = getLabel ();
		
		// Determine whether the annotation was authored by the current user
		this.isCurrent = (PreferenceStore.normalizeName (currentUserName).equals (PreferenceStore.normalizeName (myLabel)));

		// Flag annotations whose author is not among the given user names
		if (userNames != null)
		{
			// Set only when a name list is given: true unless some name matches this author's
			// label after normalizing.
			duplicate = true;
			Enumeration elements = userNames.elements ();
			while (elements.hasMoreElements ())
			{
				String username = (String) elements.nextElement ();
				if (PreferenceStore.normalizeName (username).equals (PreferenceStore.normalizeName (myLabel)))
				{
					duplicate = false;
					break;
				}
			}
		}	
	}
	
	public final boolean isOutdated ()
	{
		return outdated;
	}

	public final boolean hasStandalonePopup ()
	{
		return hasPopup && !hasParent ();
	}

	private void markDeleted ()
	{
		deleted = true;
		// Deleting an annotation that was never saved needs no save, so modified becomes true only
		// for annotations from a file.
		modified = fromFile;
		modifiedDate = new Date ();
		popupOpen = false;

		// Close popup
		if (dialog != null)
			moveDialog2 (false);
	}

	public final void deleteWithReplies () throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		// Delete any linked annotations
		Vector group = getGroup ();
		// getGroup and collectGroup are both empty while page is null.
		for (int index = 0; index < group.size (); index++)
		{
			Annotation a = (Annotation) group.get (index);
			a.markDeleted ();
		}
		
		// Delete any reply annotations
		if (inReplyTo == null)
		{
			// Only an annotation that is not a reply takes its replies with it.
			Vector replies = collectGroup ();
			for (int index = 0; index < replies.size (); index++)
			{
				Annotation a = (Annotation) replies.get (index);
				a.markDeleted ();
			}
		}

		// markDeleted runs once per annotation, and the listener is notified once at the end.
		if (!deleted)
			markDeleted ();
		notifyChanged ();
	}

	// Convert a string of integers and/or decimals separated by commas to a DoubleRect
	private static DoubleRect parseBounds (String coords, Point2D.Double origin, Point2D.Double scale)
	{
		DoubleRect bounds = new DoubleRect ();
		DelimitedEnumeration enumeration = new DelimitedEnumeration (coords, ',');
		
		// Converts PDF units to page millimetres: divide by the scale, then take 1/72 inch per
		// unit at 25.4 mm per inch. For example, 72 at scale 1 with origin.x 0 gives 25.4. Y is
		// flipped and measured down from origin.y. The first pair seeds min and max, and later
		// pairs widen the box, so the result is normalized whatever the corner order.
		bounds.min.x = ((double) Double.parseDouble ((String) enumeration.nextElement ()) / scale.x) / 72 * 25.4 + origin.x;
		bounds.min.y = origin.y - ((double) Double.parseDouble ((String) enumeration.nextElement ()) / scale.y) / 72 * 25.4;
		bounds.max.x = bounds.min.x;
		bounds.max.y = bounds.min.y;
		
		while (enumeration.hasMoreElements ())
		{
			double x = ((double) Double.parseDouble ((String) enumeration.nextElement ()) / scale.x) / 72 * 25.4 + origin.x;
			double y = origin.y - ((double) Double.parseDouble ((String) enumeration.nextElement ()) / scale.y) / 72 * 25.4;
			
			if (x < bounds.min.x)
				bounds.min.x = x;
			if (y < bounds.min.y)
				bounds.min.y = y;
			if (x > bounds.max.x)
				bounds.max.x = x;
			if (y > bounds.max.y)
				bounds.max.y = y;
		}
		
		return bounds;
	}

	// Convert an annotation's 'rect' (or 'coords') attribute into a DoubleRect bounding box.
	private static DoubleRect parseBoundsElement (Element2 element, Point2D.Double origin, Point2D.Double scale)
	{
		String bounds = (String) element.attributes.getAttribute ("rect");
		if (bounds == null)
			bounds = (String) element.attributes.getAttribute ("coords");

		return parseBounds (bounds, origin, scale);
	}

	private static Vector parsePointList (String points, Point2D.Double origin, Point2D.Double scale)
	{
		Vector output = new Vector ();
		DelimitedEnumeration enumeration = new DelimitedEnumeration (points, ',');
		
		while (enumeration.hasMoreElements ())
		{
			String xStr = (String) enumeration.nextElement ();
			// A trailing x with no y is dropped.
			if (enumeration.hasMoreElements ())
			{
				String yStr = (String) enumeration.nextElement ();
				double x = (Double.parseDouble (xStr) / scale.x) / 72 * 25.4 + origin.x;
				double y = origin.y - (Double.parseDouble (yStr) / scale.y) / 72 * 25.4;
				output.add (new Point2D.Double (x, y));
			}
		}
		return output;
	}


	private static Vector parseNestedPoints (String pointList, Point2D.Double origin, Point2D.Double scale)
	{
		Vector points = new Vector ();
		// The format is "x,y;x,y;...": each group yields one point from its first two values.
		DelimitedEnumeration groupEnum = new DelimitedEnumeration (pointList, ';');
		while (groupEnum.hasMoreElements ())
		{
			String groupStr = (String) groupEnum.nextElement ();
			DelimitedEnumeration pointEnum = new DelimitedEnumeration (groupStr, ',');
			String xStr = (String) pointEnum.nextElement ();
			double x = ((double) Double.parseDouble (xStr) / scale.x) / 72 * 25.4 + origin.x;
			String yStr = (String) pointEnum.nextElement ();
			double y = origin.y - ((double) Double.parseDouble (yStr) / scale.y) / 72 * 25.4;
			points.add (new Point2D.Double (x, y));
		}
		return points;
	}

	private static Vector parseVerticesElement (Element2 element, Point2D.Double origin, Point2D.Double scale)
	{
		Vector points = new Vector ();
		Enumeration enumeration = element.children.elements ();
		while (enumeration.hasMoreElements ())
		{
			Object obj = enumeration.nextElement ();
			if (obj instanceof TextNode)
			{
				TextNode text = (TextNode) obj;
				// Text nodes without a comma, such as whitespace between elements, add no points.
				if (text.text.indexOf (',') != -1)
					points.addAll (parseNestedPoints (text.text, origin, scale));
			}
		}
		return points;
	}
	
	// Convert a vertices element into a vector of points.
	private static Vector parseVertexList (Element2 element, Point2D.Double origin, Point2D.Double scale)
	{
		return parseVerticesElement (element, origin, scale);
	}

	// Parse an annotation's list of lines and/or curves (an inklist).  If
	// an annotation has more than one gesture in it, the points of the
	// gestures are copied one by one, separated by a null point
	private static Vector parseInkList (Element2 inklist, Point2D.Double origin, Point2D.Double scale)
	{
		Vector gestures = null;
		Enumeration enumeration = inklist.children.elements ();
		while (enumeration.hasMoreElements ())
		{
			Node2 child = (Node2) enumeration.nextElement ();
			if (!(child instanceof Element2))
				continue;
			Element2 childElement = (Element2) child;
			if (childElement.tagName.equals ("gesture"))
			{
				if (gestures == null)
					gestures = new Vector ();
				gestures.add (child);
			}
		}
		
		Vector points = null;
		if (gestures != null)
		{
                        points = new Vector ();
                        Enumeration inklistEnum = gestures.elements ();
			while (inklistEnum.hasMoreElements ())
			{
				Element2 gesture = (Element2) inklistEnum.nextElement ();

				Vector gesturePoints = parseVerticesElement (gesture, origin, scale);
                                // Gestures are joined in one list with a null between them and
                                // none after the last. formatInkList turns each null back into a
                                // gesture break.
                                points.addAll (gesturePoints);

                                // Separate gestures with a null point
                                if (inklistEnum.hasMoreElements ())
                                        points.add (null);
			}
		}

		// No gesture elements gives null, not an empty list.
		return points;
	}

	// Generate a new alphanumeric ID of 22 characters for an annotation.
	public static String generateId ()
	{
		int length = 22;
		StringBuffer stringBuf = new StringBuffer ();
		for (int index = 0; index < length; index++)
		{
			int number = (int) (Math.random () * 62);
			int rounded = 0;
			if (number < 10)   // digits
				rounded = 48 + number;
			else if (number < 36) // uppercase letters
				rounded = 65 + (number - 10);
			else // lowercase letters
				rounded = 97 + (number - 36);
			stringBuf.append ((char) rounded);
		}
		return stringBuf.toString ();
	}

	/**
	 * Returns whether the annotation dialogs are shown inside a multipane view.
	 * @return Whether multipane view is enabled
	 */
	private boolean isMultiPaneView ()
	{
                // page must be set.
                return (ToolModes.isMultiPane(page.document.getViewMode()) ||
			page.document.getExtraPaneCount() != 0);
	}
	
	// Move the annotation dialog to match the annotation's popup origin
	final void moveDialog2 (boolean forcePopup)
	{
		// With forcePopup false, or a closed or absent popup, control falls to the end, which
		// hides a dialog placed by an earlier call. dialog must be non-null whenever
		// lastDialogLocation is set.
		if (hasPopup && popupOpen && forcePopup)
		{
			OutlineStyle state = page.viewState;
                        boolean related = isRelatedTo (page.document.getCurrentAnnotation ());

			// Note: Show popup of the current annotation group, even if the annotation is not visible
			if (state.currentView.getRect ().intersects (bounds) || related)
			{
				// Translate popup origin (page location of the upper left
				// corner of the annotation dialog) to screen coordinates.
				Point dialogLoc = state.toScreenPoint (popupOrigin);
				// Only update the dialog position if it is different from its
				// last known value.
				if (lastDialogLocation == null || !lastDialogLocation.equals (dialogLoc))
				{
					// Keep annotation dialogs on the visible portion of the screen
					if (dialogLoc.x < 0)
						dialogLoc.x = 0;
					if (dialogLoc.y < 0)
						dialogLoc.y = 0;
					// Cap annotation dialogs to page size
					Dimension pageSize = page.getSize ();
					Dimension diaSize = dialog.getSize ();
					// Left and top are clamped first, then right and bottom. A dialog larger than
					// the page therefore ends with a negative coordinate.
					if (dialogLoc.x + diaSize.width > pageSize.width)
						dialogLoc.x = pageSize.width - diaSize.width;
					if (dialogLoc.y + diaSize.height > pageSize.height)
						dialogLoc.y = pageSize.height - diaSize.height;
					// In a multipane view, adjust the location of the annotation
					// dialog for the offset between the page and the desktop
					if (isMultiPaneView ())
					{
						// Shifts by the page's offset from the desktop. updateDialogPosition
						// subtracts the same offset.
						Point screenLoc = page.desktop.getLocationOnScreen ();
						Point frameLoc = page.getLocationOnScreen ();
						dialogLoc.translate (frameLoc.x - screenLoc.x, frameLoc.y - screenLoc.y);
					}

					// If the user moved or resized the dialog in the last 100 ms, the dialog stays
					// where the user put it; updateDialogSize and updateDialogPosition stamp
					// lastDialogMove.
					if (lastDialogMove == null || lastDialogMove.getTime () + 100 < new Date ().getTime ())
					{
						// Position the annotation dialog window at the correct screen location
						dialog.setLocation (dialogLoc);
					}
				}

				// When JavaVersion.isJava16 is false, a visible related dialog is hidden at most
				// once per second. setVisible (true) below shows it again.
				if (!JavaVersion.isJava16 &&
				    related && dialog.isVisible ())
				{
					if (lastDialogMove == null ||
					    lastDialogMove.getTime () + 1000 < new Date ().getTime ())
					{
						lastDialogMove = new Date ();
						// HACK
						// Auto-save will be turned off in the next call, but we want it to be on
						boolean autoSave = dialog.suppressAutoSave;
						dialog.setVisible (false);
						dialog.suppressAutoSave = autoSave;
					}
				}
				// The dialog is shown when first placed or when related to the current annotation.
				// An unrelated dialog that is already showing is left as it is.
				if (lastDialogLocation == null || related)
				{
					dialog.setVisible (true);
				}
		
				if (!dialogLoc.equals (lastDialogLocation))
				{
					if (Log.enabled)
						Log.log ("moveDialog(): Annotation dialog position is now " + dialogLoc + " before: " + lastDialogLocation + "; multipane=" + isMultiPaneView ());
					// The recorded location marks the dialog as placed, both for the checks above
					// and for updateDialogPosition.
					lastDialogLocation = dialogLoc;
				}
			
				return;
			}
		}

		// Only a dialog placed by an earlier call is hidden. Clearing the location lets the next
		// call place and show it again.
		if (lastDialogLocation != null)
		{
			dialog.setVisible (false);
			lastDialogLocation = null;
		}
	}

	/**
	 * Construct an annotation list from a DOM tree containing an <annots> element with annotation data;
	 * @param annotsElement An <annots> element to read
	 * @param myself Name of the current user
	 * @param userNames A Vector of user names
	 * @return A vector of Annotation objects
	 */
	public static ObjectList readAnnotations (Element2 annotsElement,
						  int gvType, String myself, Vector userNames, boolean readOnly,
						  Point2D.Double origin, Point2D.Double scale,
						  Date headerDate, ViewerTask changeListener)
		throws MessageException
	{
		// A missing element means there are no annotations
		if (annotsElement == null)
			return new ObjectList ();

		// A status response carries an error message
		if (annotsElement.tagName.equals ("status") &&
		    (annotsElement = annotsElement.findChild ("message")) != null)
		{
			throw new MessageException (((TextNode) annotsElement.children.get (0)).text);
		}
		else if (annotsElement.tagName.equals ("xfdf") &&
			 (annotsElement = annotsElement.findChild ("annots")) == null)
		{
			return new ObjectList ();
		}

		// A status element without a message, or any other root element, is a read error.
		if (!annotsElement.tagName.equals ("annots"))
			throw new MessageException (Messages.getMessage ("AnnReadError"));
	
		ObjectList annotations = new ObjectList ();

		// annotNames and annotKinds are parallel: entry i of annotKinds is the kind for tag
		// annotNames[i], so both arrays must keep the same length and order. The loop below takes
		// the first matching name, so the repeated "sound" and "fileattachment" entries never
		// match.
		String[] annotNames = { "text", "caret", "freeText", "freetext", "fileattachment", "highlight", "ink", "line",
					"circle", "square", "polygon", "polyline", "sound", "squiggly", "stamp", "strikeOut", "strikeout", "underline",
					"sound", "fileattachment" };
		int annotNameCount = annotNames.length;
		int[] annotKinds = { textKind, inkKind, textKind, squareKind, textKind, highlightKind, inkKind, lineKind,
				     circleKind, squareKind, inkKind, inkKind, textKind, squareKind, squareKind, lineKind, inkKind, inkKind,
				     textKind, textKind };

		// Read all annotations into a temporary ObjectList, then link
		// "linked" annotations as a second step (this guarantees that all
		// master comments have been read before we try to link to them)
		Enumeration annotEnum = annotsElement.children.elements ();
		while (annotEnum.hasMoreElements ())
		{
			Node2 child = (Node2) annotEnum.nextElement ();
			if (!(child instanceof Element2))
				continue;
			Element2 annotElement = (Element2) child;
			// Parse annotation, according to type
			for (int index = 0; index < annotNameCount; index++)
			{
				// Elements whose tag is not listed are skipped.
				if (annotNames[index].equals (annotElement.tagName))
				{
					int kind = annotKinds[index];
					annotations.add (new Annotation (annotElement, gvType, kind, myself, userNames,
									 readOnly, origin, scale, headerDate,
									 changeListener));
					break;
				}
			}
		}

		// Hook up linked annotations (this can't be done until we're sure we have all
		// master comments in the annotation list).
		annotEnum = annotations.elements ();
		// This second pass exists because a link or status reply can name an annotation that
		// appears later in the file, so matching waits until every element has been read. A
		// linkedto name with no match is cleared. An unmatched inreplyto is cleared only for
		// status annotations.
		while (annotEnum.hasMoreElements ())
		{
			Annotation annotation = (Annotation) annotEnum.nextElement ();
			if (annotation.linkedTo != null)
			{
				boolean found = false;
				// Look through the annotation list for an annotation that this annotation is linked to
				for (int index = 0; index < annotations.size (); index++)
				{
					Annotation a = (Annotation) annotations.get (index);
					if (!annotation.linkedTo.equals (a.name))
						continue;
					
					// Re-establish the link between the two annotations
					if (Log.enabled)
						Log.log ("readAnnotations: Re-establishing link between " + annotation.linkedTo + " and " + annotation.name);
					// setParent attaches to the root of a and takes the parent's colour. It keeps
					// this annotation's contents because fromFile is set.
					annotation.setParent (a);
					found = true;
					break;
				}
				if (!found)
				{
					if (Log.enabled)
						Log.log ("readAnnotations: Linked master: " + annotation.linkedTo + " NOT FOUND; link broken");
					annotation.linkedTo = null;
				}
			}
			if (annotation.isStatusAnnotation ())
			{
				// Look through the annotation list for the annotation this status replies to
				boolean found = false;
				if (annotation.inReplyTo != null)
				{
					for (int index = 0; index < annotations.size (); index++)
					{
						Annotation a = (Annotation) annotations.get (index);
						if (!annotation.inReplyTo.equals (a.name))
							continue;
						
						// Re-establish the link between the two annotations
						if (Log.enabled)
							Log.log ("readAnnotations: Re-establishing status link between " + annotation.inReplyTo + " and " + annotation.name);
						// Statuses are keyed by the author's normalized label. When one author has
						// several status replies, the one latest in file order wins.
						a.registerStatusReply (annotation);
						found = true;
						break;
					}
					if (!found)
					{
						if (Log.enabled)
							Log.log ("readAnnotations: Status master: " + annotation.inReplyTo + " NOT FOUND; link broken");
						annotation.inReplyTo = null;
					}
				}
			}
		}

		return annotations;
	}

	final void refreshPage ()
	{
		// The old current annotation is captured first, so a repaint happens only when selecting
		// this one changed it.
		Annotation oldAnnotation = page.document.getCurrentAnnotation ();
		
		// Update the annotation in the document
		if (!page.document.selectAnnotation (this, true, true, false, false, false))
			return;
		
		// If the current annotation has changed, refresh the page
		if (oldAnnotation != page.document.getCurrentAnnotation ())
                        page.repaint ();
	}

	final void setPopupOrigin (Point2D.Double popupOrigin)
	{
		this.popupOrigin = popupOrigin;
	}

	final void setPopupSize (Point popupSize)
	{
		this.popupSize = popupSize;
	}

	final void setBounds (Point2D.Double min, Point2D.Double max) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		// Unchanged geometry neither moves the date nor notifies.
		if (min.equals (bounds.min) && max.equals (bounds.max))
			return;
		bounds.min = min;
		bounds.max = max;
		// Lines and arrows keep min and max as start and end, while other kinds are normalized.
		if (kind != lineKind && kind != arrowKind)
			bounds.normalize ();
		if (Log.enabled)
			Log.log ("Annotation modified: geometry change");
		markModified ();
	}

	final void setPosition (Point2D.Double pos) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (pos.equals (bounds.min) && pos.equals (bounds.max))
			return;
		// Both corners become the same point object.
		bounds.min = pos;
		bounds.max = pos;
		if (Log.enabled)
			Log.log ("Annotation modified: position change");
		markModified ();
	}

	final void setPoints (Vector p)
	{
		this.points = p;
	}

	final DoubleRect getBounds ()
	{
		return bounds;
	}

	final Vector getPoints ()
	{
		return points;
	}

	private static Point2D.Double polarPoint (double angle, double dist)
	{
		return new Point2D.Double (dist * Math.cos (angle), dist * Math.sin (angle));
	}

	final Vector buildLinePoints (double zoom)
	{
		// Ink returns the stored list itself, null separators included. Other kinds that are
		// neither line nor arrow have no line points.
		if (kind == inkKind)
			return points;
		else if (kind != lineKind && kind != arrowKind)
			return null;
		Vector points = new Vector ();
		// With tailNone the ends are swapped, so the head is drawn at bounds.min, matching how
		// toXfdf writes head and tail.
		if (kind == arrowKind && tailNone)
		{
			points.add (bounds.max);
			points.add (bounds.min);
		}
		else
		{
			points.add (bounds.min);
			points.add (bounds.max);
		}
		// Add in any points needed to draw the arrow head
		if (kind == arrowKind)
		{
			// Compute the angle of the line.
			double theta = Math.atan2 (((Point2D) points.get (1)).getY () -
						   ((Point2D) points.get (0)).getY (),
						   ((Point2D) points.get (1)).getX () -
						   ((Point2D) points.get (0)).getX ());
			// The arrow head legs are 2 units long, but are kept
			// between 8 and 50 units long at the current zoom.
			double scale = 2.0;
			// The legs' on-screen length is scale * zoom, kept within 8 to 50. Zoom 40 gives 50 /
			// 40 = 1.25, which is 50 on screen. Zoom 2 gives 8 / 2 = 4, which is 8 on screen. Zoom
			// 0 keeps 2.
			if (zoom != 0.0)
			{
				if (zoom * 2.0 > 50.0) // A large arrow is a nuisance
					scale = 50.0 / zoom;
				else if (zoom * 2.0 < 8.0) // Ensure small arrows have a minimum size
					scale = 8.0 / zoom;
			}
			// Add the arrow head ends
			double legLength = scale;
			// Adding 135 degrees to the line direction points each leg back from the tip at
			// points[1].
			double base = 0.75 * Math.PI; // 135 degree angle
			Point2D.Double point = polarPoint (theta + base, legLength);
			point.setLocation (point.x + ((Point2D) points.get (1)).getX (), point.y + ((Point2D) points.get (1)).getY ());
			// The list is drawn as one path: start, tip, first leg end, tip again, second leg end,
			// so the second leg starts from the tip.
			points.add (point);
			// "Pick up the pen"
			points.add (points.get (1));
			// Reverse the direction of theta so we can draw the other leg
			point = polarPoint (theta - base, legLength);
			point.setLocation (point.x + ((Point2D) points.get (1)).getX (), point.y + ((Point2D) points.get (1)).getY ());
			points.add (point);
		}
		return points;
	}
	
	final void updateDialogSize ()
	{
		// Stamping lastDialogMove stops moveDialog2 from moving the dialog for the next 100 ms.
		lastDialogMove = new Date ();
		// If the size of the popup window has changed, remember the new size
		Dimension dialogSize = dialog.getSize ();
		if (dialogSize.width != popupSize.x || dialogSize.height != popupSize.y)
		{
			if (Log.enabled)
				Log.log ("Annotation dialog size is now " + dialogSize + " before: " + popupSize);
			if (dialogSize.width != popupSize.x)
				popupSize.x = dialogSize.width;
			if (dialogSize.height != popupSize.y)
				popupSize.y = dialogSize.height;
			// A popup-only change sets needsRedraw and notifies once. An annotation that is
			// already modified or awaiting redraw stays quiet.
			if (!modified && !needsRedraw)
			{
				needsRedraw = true;
				try
				{
					notifyChanged ();
				}
				catch (Exception e)
				{
					System.out.println ("setCurrentDialogSize: " + e);
					e.printStackTrace ();
				}
			}
		}
	}

	final void updateDialogPosition ()
	{
		lastDialogMove = new Date ();
                // Check whether the annotation dialog window has moved, and if so, move its callout to track
		Point dialogLoc = dialog.getLocation ();
		// A dialog that moveDialog2 never placed (lastDialogLocation null) is ignored.
		if (!dialogLoc.equals (lastDialogLocation) && lastDialogLocation != null)
		{
			if (Log.enabled)
				Log.log ("Annotation dialog position is now " + dialogLoc + " before: " + lastDialogLocation + "; multipane=" + isMultiPaneView ());
			// Again, adjust for multipane displays
			if (isMultiPaneView ())
			{
				Point screenLoc = page.desktop.getLocationOnScreen ();
				Point frameLoc = page.getLocationOnScreen ();
				dialogLoc.translate (screenLoc.x - frameLoc.x, screenLoc.y - frameLoc.y);
			}
			// popupOrigin is kept in page coordinates.
			if (!popupOrigin.equals (page.viewState.toPage (dialogLoc)))
			{
				// Remember annotation dialog position
				popupOrigin = page.viewState.toPage (dialogLoc);
				// Popup-only changes notify once, and hasChanges (true) ignores them.
				if (!modified && !needsRedraw)
				{
					needsRedraw = true;
					try
					{
						notifyChanged ();
					}
					catch (Exception e)
					{
						System.out.println ("setCurrentPosition: " + e);
						e.printStackTrace ();
					}
				}
				if (page != null)
					page.repaint ();
			}
		}
	}

	/**
	 * Mark the annotation as modified, so that it will be saved next time the
	 * annotation file is saved
	 */
	public final void markModified ()
		throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		// An annotation the current user cannot edit never becomes modified and keeps its date.
		if (!isEditable ())
			return;
		
		modifiedDate = new Date ();
		// The date moves on every edit, but the listener runs only on the first.
		if (!modified)
		{
			if (Log.enabled)
				Log.log ("Annotation set to modified");
			modified = true;
			notifyChanged ();
			// If the annotation's dialog is open, re-enable
			// the save button on it
			if (dialog != null)
				dialog.updateSaveButton ();
		}
	}

	private boolean anyReplyChanged (boolean changesToSave)
	{
		if (replies == null)
			return false;
		Enumeration replyEnum = replies.elements ();
		while (replyEnum.hasMoreElements ())
		{
			Annotation reply = (Annotation) replyEnum.nextElement ();
			// A deleted reply that never came from a file counts as unchanged.
			if (reply.hasChanges (changesToSave) && !(reply.deleted && !reply.fromFile))
				return true;
		}
		return false;
	}

	/**
	 * Determine whether the annotation has changed since we last saved the annotations file.
	 * @param changesToSave If this is true, changes to the popup state alone are ignored
	 */
	public final boolean hasChanges (boolean changesToSave)
	{
		// Only the current user's annotations report changes. With changesToSave true, popup-only
		// changes (needsRedraw) are ignored.
		if (!isCurrent)
			return false;
		if (modified || anyReplyChanged (changesToSave) || (!changesToSave && needsRedraw))
			return true;
		return false;
	}

	public final boolean isFromFile ()
	{
		return fromFile;
	}

	public final boolean isDeleted ()
	{
		return deleted;
	}

	public final boolean isDuplicate ()
	{
		return duplicate;
	}

        public final void setContents (String html)
		throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		contents = new TextNode (html);
		// getPlainText converts the new text node to rich text at once and marks the annotation
		// modified. The following call then only moves the date on.
		getPlainText ();
		markModified ();
	}

	/**
	 * Change the contents of the annotation
	 * @param html An HTML document containing a <body> tag
	 */
        public final void setHtml (String html)
		throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		setHtmlText (html, false);
	}

	private static boolean isTableTag (String tag)
	{
		return tag.equals ("table") || tag.equals ("thead") || tag.equals ("th") ||
			tag.equals ("tbody") || tag.equals ("tr") || tag.equals ("td");
	}

	private boolean isInlineTag (String tag)
	{
		return tag.equals ("font") || isHeadingTag (tag) || isListTag (tag) ||
			tag.equals ("big") || tag.equals ("small") || tag.equals ("tt") || tag.equals ("code") ||
			tag.equals ("var") || tag.equals ("kbd") || tag.equals ("em") || tag.equals ("samp") ||
			tag.equals ("strong") || tag.equals ("center") || tag.equals ("a");
	}

	private static boolean isHeadingTag (String tag)
	{
		return tag.equals ("h1") || tag.equals ("h2") || tag.equals ("h3") ||
			tag.equals ("h4") || tag.equals ("h5") || tag.equals ("h6");
	}

	private boolean isBlockTag (String tag)
	{
		return tag.equals ("table") || tag.equals ("tr") || isHeadingTag (tag) || isListTag (tag);
	}

	private static boolean isListTag (String tag)
	{
		return tag.equals ("ol") || tag.equals ("ul") || tag.equals ("li");
	}

	private void sanitizeChildren (Element2 parent, boolean oemFormatting, boolean removeTables)
	{
		// Walks backwards so removing a child does not skip the next one. Text nodes are always
		// kept.
		for (int index = parent.children.size () - 1; index >= 0; index--)
		{
			Node2 node = (Node2) parent.children.get (index);
			if (!(node instanceof Element2))
				continue;
			Element2 child = (Element2) node;
			// Only a limited set of HTML tags is kept; any other element is removed.
			if (child.tagName.equals ("p") || child.tagName.equals ("div") ||
			    child.tagName.equals ("span") || isInlineTag (child.tagName) ||
			    child.tagName.equals ("br") || child.tagName.equals ("nobr") ||
			    child.tagName.equals ("sub") || child.tagName.equals ("sup") ||
			    child.tagName.equals ("strike") || child.tagName.equals ("s") ||
			    child.tagName.equals ("b") || child.tagName.equals ("i") ||
			    child.tagName.equals ("u") || isTableTag (child.tagName))
			{
				// Every kept element loses its attributes, styles included.
				stripAttributes (child);
				
				// Headings, lists and the other inline tags are renamed, and table tags are too
				// unless oemFormatting is set. table, tr, headings and list tags become <p>, and
				// the rest become <span>. With oemFormatting, table tags keep their names.
				if (isInlineTag (child.tagName) ||
				    (!oemFormatting && isTableTag (child.tagName)))
				{
					// Replace block-like tags with <p> and the other tags with <span>
					boolean isBlock = isBlockTag (child.tagName);
					child.tagName = isBlock ? "p" : "span";
				}
				else if (child.tagName.equals ("s")) // Swing doesn't recognize <s>
					child.tagName = "strike";
				sanitizeChildren (child, oemFormatting, true);
			}
			else
			{
				if (Log.enabled)
					Log.log ("removing unsupported element: " + child.tagName);
				// An unsupported element is dropped together with all its content.
				parent.children.remove (index);
			}
		}
	}

	private static void stripAttributes (Element2 element)
	{
		// Strip off all attributes of the element.
		if (element.attributes.getAttributeCount () > 0)
			element.attributes = new SimpleAttributeSet ();
	}

	public final void setHtmlText (String htmlText, boolean oemFormatting)
		throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		// htmlText must contain "<body". Otherwise indexOf returns -1 and substring throws.
		// Everything before the body, including any head, is dropped.
		if (Log.enabled)
		{
			Log.log ("setHTMLText entry");
			Log.log (htmlText);
		}
		// Keep only the document from the <body> tag on
		htmlText = "<html>" + htmlText.substring (htmlText.indexOf ("<body"));
		// If URL linkification is turned on, remove the link markup around URLs.
		htmlText = stripLinkTags (htmlText);
		StringReader reader = new StringReader (htmlText);
		MarkupReader markupReader = new MarkupReader (reader);
		Node2 oldContents = contents;
		this.contents = Node2.findNextElement (markupReader);

		// Strip off any preamble/epilog leaving just the document itself
		if (((Element2) contents).tagName.equals ("html"))
		{
			// Keep only the body and remove unsupported tags from it.
			((Element2) this.contents).tagName = "contents-richtext";
			stripAttributes ((Element2) contents);
			// Only <body> children survive under the renamed root. Text and other elements at the
			// top level are removed.
			for (int index = (((Element2) contents).children.size () - 1); index >= 0; index--)
			{
				Node2 child = (Node2) ((Element2) contents).children.get (index);
				if (!(child instanceof Element2) ||
				    !((Element2) child).tagName.equals ("body"))
					((Element2) contents).children.remove (index);
				else
				{
					stripAttributes ((Element2) child);
					sanitizeChildren ((Element2) child, oemFormatting, true);
				}
			}
		}
		String newContents = contents.toHtml ();
		if (Log.enabled)
		{
			Log.log ("setHTMLText exit");
			Log.log (newContents);
		}
		// Only a real change in the rendered HTML marks the annotation modified.
		if (oldContents == null || !newContents.equals (oldContents.toHtml ()))
			markModified ();
	}

	/**
	 * Get the HTML version of an annotation (in a format that Swing
	 * supports) for editing.
	 *
	 * @return the annotation as HTML
	 */
	public final String toHtml (int realAuthorId)
	{
		String output = "";
		if (contents != null)
		{
			SlotState state = new SlotState (realAuthorId, plainContents);
			StringBuffer buf = new StringBuffer ();
			if (contents instanceof Element2)
			{
				// The root is renamed to "html" only for rendering and then restored, so contents
				// keep the "contents-richtext" tag that toXfdf writes.
				if (((Element2) contents).tagName.equals ("contents-richtext"))
				{
					// An annotation with an empty body is
					// returned as a single empty paragraph.
					boolean emptyDocument = false;
					Element2 body;
					// Any empty <body> child turns the whole result into a single empty paragraph.
					for (int index = (((Element2) contents).children.size () - 1); index >= 0; index--)
						if ((((Element2) contents).children.get (index) instanceof Element2) &&
						    (body = (Element2) (((Element2) contents).children.get (index))).tagName.equals ("body") &&
						    body.children.isEmpty ())
						{
							emptyDocument = true;
							break;
						}
					if (emptyDocument)
						return "<html><body><p></p></body></html>";
					// Render the contents as an HTML document
					((Element2) contents).tagName = "html";
				}
				output = contents.render (buf, state);
				if (((Element2) contents).tagName.equals ("html"))
					((Element2) contents).tagName = "contents-richtext";
				// URLs are marked up only when linkifyUrls is set.
				return linkifyText (output);
			}
			else if (contents instanceof TextNode)
				output = contents.render (buf, state);
		}
		// Plain-text or absent contents are wrapped in one paragraph and, unlike rich text, are
		// not linkified.
		output = "<html><body><p>" + output + "</p></body></html>";
		return output;
	}
	
	// With posToFind == -1, mark up all URLs in the text as links; otherwise
	// return the URL found at the given position, or null
	private static String applyUrlLinks (String text, int posToFind)
	{
		if (linkifyUrls)
		{
			int httpPos = text.toLowerCase ().indexOf (httpPrefix);
			int httpsPos = text.toLowerCase ().indexOf (httpsPrefix);
			while (httpPos != -1 || httpsPos != -1)
			{
				// Find the minimum of the two start positions
				int startPos = (httpPos != -1) ? httpPos : Integer.MAX_VALUE;
				int prefixLen = httpPrefix.length ();
				if (httpsPos != -1 && httpsPos < startPos)
				{
					startPos = httpsPos;
					prefixLen = httpPrefix.length ();
				}
				
				// Stop once we're past the position being looked up
				if (posToFind != -1 && startPos > posToFind)
					break;
				
				// Find the end of the URL, looking for the next space or tag
				int endPos = text.indexOf (' ', startPos);
				int angleBracketPos = text.indexOf ('<', startPos);
				if (angleBracketPos != -1 && (endPos == -1 || angleBracketPos < endPos))
					endPos = angleBracketPos;
				
				// Strip trailing punctuation
				while (endPos > startPos + prefixLen &&
				       urlTrailingPunctuation.indexOf (text.charAt (endPos - 1)) != -1)
					endPos--;
				
				// If we couldn't find an ending character, assume the
				// URL consumes the rest of this string
				if (endPos == -1)
					endPos = text.length ();
				
				// Return the URL that contains the position being looked up
				if (posToFind != -1 && startPos <= posToFind && posToFind < endPos)
					return text.substring (startPos, endPos);
				
				// Add span tags around the URL, to indicate that this is a link
				if (posToFind == -1)
				{
					text = (text.substring (0, startPos) +
						linkStyleOpen +
						text.substring (startPos, endPos) +
						spanClose +
						text.substring (endPos));
					// endPos moves past the inserted markup so the next search starts after the
					// closing span.
					endPos += (linkStyleOpen.length () + spanClose.length ());
				}

				// Next, look for the next URL
				if (endPos == text.length ())
					break;
				// Searches resume at endPos, and found offsets are shifted back to positions in
				// the whole text.
				httpPos = text.substring (endPos).toLowerCase ().indexOf (httpPrefix);
				if (httpPos != -1)
					httpPos += endPos;
				httpsPos = text.substring (endPos).toLowerCase ().indexOf (httpsPrefix);
				if (httpsPos != -1)
					httpsPos += endPos;
			}
		}
		
		// When posToFind is not -1 and no URL covers that position, the result is null.
		return (posToFind == -1) ? text : null;
	}
	
	private static String linkifyText (String text)
	{
		return applyUrlLinks (text, -1);
	}
	
	private static String stripLinkTags (String text)
	{
		// This only acts when linkifyUrls is set. Each pass removes the first occurrence of each
		// of the four link wrappings, keeping the text inside them. Passes repeat until one
		// removes nothing.
		boolean tagsRemoved = (linkifyUrls && text != null);
		while (tagsRemoved)
		{
			tagsRemoved = false;
			int openPos = text.indexOf (linkOpenTagA);
			int closePos = text.indexOf (linkCloseTagA);
			if (openPos != -1 && closePos != -1)
			{
				text = (text.substring (0, openPos) +
					text.substring (openPos + linkOpenTagA.length (), closePos) +
					text.substring (closePos + linkCloseTagA.length ()));
				tagsRemoved = true;
			}

			openPos = text.indexOf (linkOpenTagB);
			closePos = text.indexOf (linkCloseTagB);
			if (openPos != -1 && closePos != -1)
			{
				text = (text.substring (0, openPos) +
					text.substring (openPos + linkOpenTagB.length (), closePos) +
					text.substring (closePos + linkCloseTagB.length ()));
				tagsRemoved = true;
			}

			openPos = text.indexOf (linkOpenTagC);
			closePos = text.indexOf (linkCloseTagC);
			if (openPos != -1 && closePos != -1)
			{
				text = (text.substring (0, openPos) +
					text.substring (openPos + linkOpenTagC.length (), closePos) +
					text.substring (closePos + linkCloseTagC.length ()));
				tagsRemoved = true;
			}

			openPos = text.indexOf (linkStyleOpen);
			closePos = text.indexOf (spanClose, openPos + linkStyleOpen.length ());
			if (openPos != -1 && closePos != -1)
			{
				text = (text.substring (0, openPos) +
					text.substring (openPos + linkStyleOpen.length (), closePos) +
					text.substring (closePos + spanClose.length ()));
				tagsRemoved = true;
			}
		}
		return text;
	}

	static String extractUrlAt (String text, int location)
	{
		// Null text or an out-of-range position gives null without searching.
		if (text != null && location >= 0 && location < text.length ())
			return applyUrlLinks (text, location);
		return null;
	}

	/**
	 * Get the HTML of the annotation's contents.  Plain text contents are
	 * converted to rich text contents on the way.
	 * @return the annotation's contents as HTML
	 */
	public final String getPlainText ()
		throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		String output = "";
		if (contents != null)
		{
			if (contents instanceof Element2)
			{
				if (((Element2) contents).tagName.equals ("contents-richtext"))
				{
					// An annotation with an empty body is
					// returned as a single empty paragraph.
					boolean emptyDocument = false;
					Element2 body;
					for (int index = (((Element2) contents).children.size () - 1); index >= 0; index--)
						if ((((Element2) contents).children.get (index) instanceof Element2) &&
						    (body = (Element2) (((Element2) contents).children.get (index))).tagName.equals ("body") &&
						    body.children.isEmpty ())
						{
							emptyDocument = true;
							break;
						}
					if (emptyDocument)
						return "<html><body><p></p></body></html>";
					// Write the contents as an HTML document
					((Element2) contents).tagName = "html";
				}
				output = contents.toHtml ();
				if (((Element2) contents).tagName.equals ("html"))
					((Element2) contents).tagName = "contents-richtext";
				return applyUrlLinks (output, -1);
			}
			else if (contents instanceof TextNode)
				output = contents.toHtml ();
		}

		output = "<html><body><p>" + output + "</p></body></html>";
		
		// Store the contents as rich text from now on
		if (Log.enabled)
			Log.log ("Annotation modified (structure change)");
		// Only plain or absent contents reach this point. They are stored as rich text through
		// setHtml, which also runs markModified.
		setHtml (output);
		
		return output;
	}

	// Convert a date to XFDF format, eg: D:20031230173753-05'00'
	private static String formatPdfDate (Date date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat ("yyyyMMddHHmmssZ");
		StringBuffer timeBuf = new StringBuffer (sdf.format (date));
		// sdf gives for example "20031230173753-0500". A quote is inserted before the last two
		// digits and another appended after them, giving "D:20031230173753-05'00'", the form
		// parseDate reads back.
		timeBuf.insert (timeBuf.length () - 2, '\'');
		timeBuf.append ('\'');
		return "D:" + timeBuf.toString ();
	}
	
	private static String formatPoint (double x, double y)
	{
		// This is the inverse of the parsing conversion, from millimetres to 1/72-inch units. For
		// example, 25.4 gives 72.0.
		return (x / 25.4 * 72) + "," + (y / 25.4 * 72);
	}

	private static String formatScaledPoint (Point2D.Double point, Point2D.Double origin, Point2D.Double scale)
	{
		// Shifts to the origin, flips y and applies the scale before converting.
		return formatPoint ((point.x - origin.x) * scale.x, (origin.y - point.y) * scale.y);
	}

	/**
	 * PDF rects run from lower left to upper right with y up, so the first corner takes the page
	 * rect's max.y and the second its min.y.
	 */
	private static String formatRect (DoubleRect rect, Point2D.Double origin, Point2D.Double scale)
	{
		// Rects are defined in postscript coordinates (hence the 72 ppi resolution), and the x
		// origin starts at the left edge of the paper.
		String out = formatPoint ((rect.min.x - origin.x) * scale.x, (origin.y - rect.max.y) * scale.y) + "," +
			formatPoint ((rect.max.x - origin.x) * scale.x, (origin.y - rect.min.y) * scale.y);
		return out;
	}

	// Write an ink list for an XFDF file
	private static String formatInkList (Vector points, Point2D.Double origin, Point2D.Double scale)
	{
		StringBuffer buffer = new StringBuffer ("<inklist><gesture>");
		boolean first = true;
		// Null entries separate gestures. A null in last position opens no new gesture, so a
		// trailing separator does not write an empty <gesture>.
		for (int index = 0; index < points.size (); index++)
		{
			Point2D.Double point = (Point2D.Double) points.get (index);
			if (point != null)
			{
				if (first == false)
					buffer.append (";");
				
				buffer.append (formatPoint ((point.x - origin.x) * scale.x, (origin.y - point.y) * scale.y));
				first = false;
			}
			else if (index < points.size () - 1)
			{
				// Start a new gesture.
				// Avoid generating empty gestures.
				buffer.append ("</gesture><gesture>");
				first = true;
			}
		}
		buffer.append ("</gesture></inklist>");
		return buffer.toString ();
	}

	private Point2D popupCorner ()
	{
		// This reverses the popup size conversion, from pixels at 96 per inch back to millimetres,
		// added to the origin to give the far corner. For example, 192 pixels adds 50.8.
		return new Point2D.Double (popupOrigin.x + (double) popupSize.x / 96 * 25.4,
				   popupOrigin.y + (double) popupSize.y / 96 * 25.4);
	}

	/******************************************************************************
	 *
	 * Annotation File writing code
	 *
	 ******************************************************************************/

	/** Write an annotation as an XFDF element, according to the annotation's last-known
		position and contents.
	 */
	final synchronized String toXfdf (Point2D.Double imageOffset, Point2D.Double displayRatio)
	{
		// Once written, the annotation counts as coming from a file
		fromFile = true;

		// Same computation as popupCorner (). Writing sets fromFile, so a later deletion marks the
		// annotation modified, and buildSummary reports later edits as modified rather than added.
		Point2D.Double popupCorner = new Point2D.Double (popupOrigin.x + (double) popupSize.x / 96 * 25.4,
				   popupOrigin.y + (double) popupSize.y / 96 * 25.4);
		
		// Note: The 'page' attribute is always written as 0
		StringBuilder sb = new StringBuilder ()
                        .append ("<").append (typeNames[kind])
			.append (" page=\"0\" rect=\"").append (formatRect (bounds, imageOffset, displayRatio)).append ("\"")
			.append (name           != null ? " name=\""     + TextNode.escape (name)        + "\"" : "")
			.append (inReplyTo      != null ? " inreplyto=\""      + TextNode.escape (inReplyTo)    + "\"" : "")
			.append (linkedTo       != null ? " linkedto=\""      + TextNode.escape (linkedTo)    + "\"" : "")
			.append ((stateModel != null && state != null) ? " statemodel=\"" + TextNode.escape (stateModel) + "\" state=\"" + TextNode.escape (state) + "\"" : "")
			.append (title          != null ? " title=\""    + TextNode.escape (title)       + "\"" : "")
			.append (subject        != null ? " subject=\""  + TextNode.escape (subject)     + "\"" : "")
			.append (colorHex       != null ? " color=\""    + TextNode.escape (colorHex)     + "\""  : "")
			.append (icon           != null ? " icon=\""     + TextNode.escape (icon)    + "\"" : "")
			.append (flags          != null ? " flags=\""    + TextNode.escape (flags)   + "\"" : "");
		// Lines keep their direction in start and end, since bounds are not normalized for them.
		if (kind == lineKind || kind == arrowKind)
		{
			sb.append (kind == lineKind || kind == arrowKind ? " start=\"" + formatScaledPoint (bounds.min, imageOffset, displayRatio)  + "\"" : "")
				.append (kind == lineKind || kind == arrowKind ? " end=\""   + formatScaledPoint (bounds.max, imageOffset, displayRatio)   + "\"" : "");
		}
		// typeNames writes an arrow as "line". These head and tail attributes are what turn it
		// back into arrowKind when read. tailNone puts the open arrow at the head, which
		// buildLinePoints draws at bounds.min.
		sb.append (kind == arrowKind ? (tailNone ? " IT=\"LineArrow\" head=\"OpenArrow\" tail=\"None\"" : " IT=\"LineArrow\" head=\"None\" tail=\"OpenArrow\"") : "")
			.append (creationDate != null ? " creationdate=\"" + formatPdfDate (creationDate) + "\"" : "")
			.append (modifiedDate != null ? " date=\"" + formatPdfDate (getModifiedDate ()) + "\"" : "");
		// Note: Highlights store their geometry as discrete points
		if (kind == highlightKind && points != null)
		{
			// The four corners are written in the order min, (max.x, min.y), (min.x, max.y), max.
			sb.append (" coords=\"").append (formatScaledPoint (bounds.min, imageOffset, displayRatio))
				.append (",").append (formatScaledPoint (new Point2D.Double (bounds.max.x, bounds.min.y), imageOffset, displayRatio))
				.append (",").append (formatScaledPoint (new Point2D.Double (bounds.min.x, bounds.max.y), imageOffset, displayRatio))
				.append (",").append (formatScaledPoint (bounds.max, imageOffset, displayRatio))
				.append (",").append ("\"");
		}
		// The popup rect's first corner uses the bottom edge (popupCorner y) and the second the
		// top edge (popupOrigin y), matching the y flip of formatRect.
		sb.append (">")
			.append (contents != null ? contents.toHtml () : "")
			.append (kind == inkKind && points != null ? formatInkList (points, imageOffset, displayRatio) : "")
			.append ("<popup rect=\"").append (formatPoint ((popupOrigin.x - imageOffset.x) * displayRatio.x,
									(imageOffset.y - popupCorner.getY ()) * displayRatio.y)).append (",")
			.append        (formatPoint ((popupCorner.getX () - imageOffset.x) * displayRatio.x,
						     (imageOffset.y - popupOrigin.y)  * displayRatio.y)).append ("\" open=\"")
			.append (popupOpen ? "yes" : "no")
			.append ("\" page=\"0\" /></").append (typeNames[kind]).append (">");
		
		return sb.toString ();
	}

	/** Build a vector with all of the linked annotations that share this annotation's master.*/
	public final Vector getGroup ()
	{
		// Find all annotations that are a part of this annotation
		// group, including this annotation itself. Do not traverse
		// into status replies.
		Vector groupAnnotations = new Vector ();
		if (page != null)
			page.document.collectLinked (this, groupAnnotations, false);
		// Ensure all linked annotations have a copy of the page object
		if (groupAnnotations.size () > 1)
		{
			// Every collected annotation after the first gets this page, because their group,
			// reply and dialog code reaches the document through it.
			for (int index = 1; index < groupAnnotations.size (); index++)
			{
				Annotation a = (Annotation) groupAnnotations.get (index);
				a.page = page;
			}
		}
		return groupAnnotations;
	}

	public final Collection getStatusReplies ()
	{
		// Returns null, not an empty collection, when no status reply was ever registered.
		if (statusReplies != null)
			return statusReplies.values ();
		else
			return null;
	}

	private Vector collectGroup ()
	{
		Vector filteredAnnotations = new Vector ();
		if (page != null)
			page.document.collectReplies (this, filteredAnnotations);
		return filteredAnnotations;
	}

	// Is this annotation the current annotation?
	public final boolean isSelected ()
	{
		if (page != null)
			return (page.document.getSelectedAnnotation () == this);
		else
			return false;
	}
	
	public final Annotation createReply (boolean linked)
		throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		String contentsStr = linked ? "" : Messages.getMessage ("AnnReply");
		Annotation reply = new Annotation (bounds, null,
						   contentsStr,
						   kind,
						   page.settings.getUserName (),
						   name,
						   parseReplyNumber (),
						   false, changeListener, page.settings);
		reply.page = page;
		if (linked)
			reply.setHtmlText (getPlainText (), true);
		page.document.addAnnotation (reply);
		return reply;
	}

	public final boolean isCommentReply ()
	{
		return inReplyTo != null && !isStatusAnnotation ();
	}

	public final boolean isStatusAnnotation ()
	{
		return state != null && reviewLabel.equals (stateModel);
	}

	private void registerStatusReply (Annotation reply)
	{
		// Cache status replies in a hash table for easy
		// access later.  They will be available as regular
		// reply annotations, as well, but the table exists
		// to find the *last known* status for each user.
		if (statusReplies == null)
			statusReplies = new HashMap ();
		// A later reply from the same author replaces the earlier one.
		String key = PreferenceStore.normalizeName (reply.getLabel ());
		statusReplies.put (key, reply);
	}

	/**
	 * Add a review/status comment to the annotation, listing the
	 * new review status of the annotation.  Each user can only have one
	 * status per annotation; if one status has already been
	 * added for a user, it will be replaced by the new status.
	 */
	public final Annotation setStatus (int stateNum, String label, PreferenceStore userSettings)
		throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		// stateNum indexes statusNames: 0 none, 1 accepted, 2 rejected, 3 cancelled, 4 completed.
		// Any other value returns null and changes nothing.
		if (stateNum < 0 || stateNum >= statusNames.length) {
			return null;
		}
		String newState = statusNames[stateNum];
		return setStatusFor (newState, label, userSettings);
	}
	
	private Annotation setStatusFor (String newState, String label, PreferenceStore settings)
		throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		String statusText = Messages.format ("AnnStatusSetByText",
						     new Object [] { Messages.getMessage ("AnnStatus" + newState), label });
		// There is one status reply per author, keyed by the normalized label.
		Annotation reply = null;
		if (statusReplies == null)
			statusReplies = new HashMap ();
		else 
			reply = (Annotation) statusReplies.get (PreferenceStore.normalizeName (label));
		if (reply == null)
		{
			// A new status reply takes this annotation's bounds and kind, the label as its title,
			// and this group's number as its title prefix.
			reply = new Annotation (bounds, null, "", kind, label,
						name, parseReplyNumber (),
						false, changeListener, settings);
			// The reply is editable as constructed, so setContents marks it modified and notifies.
			reply.setContents (statusText);
			reply.page = page;
			statusReplies.put (PreferenceStore.normalizeName (label), reply);
			reply.stateModel = reviewLabel;
			reply.state = newState;
			page.document.addAnnotation (reply);
			
			// Update annotation
			notifyChanged ();
		}
		else
		{
			reply.stateModel = reviewLabel;
			reply.state = newState;

			// Remember whether the reply was already modified
			boolean oldModified = reply.modified;

			// Now, update the contents
			reply.setContents (statusText);

			// setContents notifies only when the reply was not yet modified. A reply that was
			// already modified therefore needs this explicit notify.
			if (oldModified)
				notifyChanged ();
		}
		closeDialog ();
		return reply;
	}

	public final String getStatusOf (String label)
	{
		// Look up the status the given user has set for this annotation.
		if (statusReplies == null)
			return null;
		Annotation statusReply = (Annotation) statusReplies.get (PreferenceStore.normalizeName (label));
		if (statusReply == null)
			return null;
		return statusReply.state;
	}

	public final boolean hasStatusValue (String status)
	{
		// Scan this annotation's user status replies,
		// looking for a specific status value
		if (statusReplies == null)
			return false;
		// A null status matches whenever a status table exists, even an empty one.
		if (status == null)
			return true;
		Iterator it = statusReplies.values ().iterator ();
		while (it.hasNext ())
		{
			Annotation statusReply = (Annotation) it.next ();
			if (status.equals (statusReply.state))
				return true;
		}
		return false;
	}

	public final boolean hasNonNoneStatus ()
	{
		// Scan this annotation's user status replies
		if (statusReplies == null)
			return false;
		Iterator it = statusReplies.values ().iterator ();
		while (it.hasNext ())
		{
			Annotation statusReply = (Annotation) it.next ();
			String status = statusReply.state;
			if (!status.equals (noneLabel))
				return true;
		}
		return false;
	}

	public final boolean hasChangedReplies ()
	{
		// Scan this annotation's user status replies
		if (statusReplies == null)
			return false;
		Iterator it = statusReplies.values ().iterator ();
		while (it.hasNext ())
		{
			Annotation statusReply = (Annotation) it.next ();
			if (statusReply.hasChanges (true))
				return true;
		}
		return false;
	}
		
	public final void removeAnnotation ()
	{
		// Closing the popup first makes moveDialog2 (false) hide a placed dialog before it is
		// disposed. page must be set.
		this.setPopupOpen (false);
		this.moveDialog2 (false);
		if (dialog != null)
			dialog.dispose ();
		dialog = null;
		page.document.setCurrentAnnotation (null);
	}

	// Set whether the popup of this annotation should be open or closed
	public final void setPopupOpen (boolean newIsOpen)
	{
		if (popupOpen == newIsOpen)
			return ;
		
		popupOpen = newIsOpen;
		
		// Only the first popup-state change notifies.
		if (!modified && !needsRedraw)
		{
			needsRedraw = true;
			try
			{
				notifyChanged ();
			}
			catch (Exception e)
			{
				System.out.println ("setIsOpen: " + e);
				e.printStackTrace ();
			}
		}
	}

	/**
	 * Determine whether this annotation can be edited by the current user
	 * @return true if the current user wrote this ordinary, writable annotation
	 */
	public final boolean isEditable ()
	{
		// Only ordinary annotations (gvType 0) qualify. Report types, including 8 from
		// resolveType, never do.
		return isCurrent && !readOnly && gvType == 0;
	}

	public final boolean isDisplayable ()
	{
		if (!isEditable ())
			return false;

		// With checkSavedFlag set, annotations read from or written to a file are hidden.
		if (checkSavedFlag && fromFile)
			return false;
		
		return true;
	}

	/**
	 * @return true if this annotation was read as read-only
	 */
	public final boolean isReadOnly ()
	{
		return readOnly;
	}

	public final void setPage (BitmapCanvas page)
	{
		this.page = page;
		// Replies and status replies share the page, because their own methods reach the document
		// through it.
		if (replies != null)
		{
			Enumeration palEnum = replies.elements ();
			while (palEnum.hasMoreElements ())
			{
				Annotation pal = (Annotation) palEnum.nextElement ();
				pal.page = page;
			}
		}
		if (statusReplies != null && statusReplies.values () != null)
		{
			Object[] statuses = statusReplies.values ().toArray ();
			for (int index = 0; index < statuses.length; index++)
			{
				Annotation status = (Annotation) statuses [index];
				status.page = page;
			}
		}
	}

	public final BitmapCanvas getPage ()
	{
		return page;
	}

	/*******************************************************************************
	 *
	 * Annotation rendering code
	 *
	 ******************************************************************************/

	/**
	 * Convert a date to a human readable string
	 */
	private static String formatDisplayDate (Date date)
	{
		if (date == null)
			return "";
		SimpleDateFormat sdf = new SimpleDateFormat (Messages.getMessage ("AnnCommDate"),
							     Messages.getLocale ());
		StringBuffer timeBuf = new StringBuffer (sdf.format (date));
		// Convert first char to uppercase
		timeBuf.replace (0, 1, timeBuf.substring (0, 1).toUpperCase ());
		return timeBuf.toString ();
	}

	private String getTruncatedText ()
	{
		if (contents == null)
			return "";
		String oldText = contents.getText ().trim ();
		// Text over 140 characters keeps the first 128 plus "...", 131 characters in all.
		if (oldText.length () > 140)
			return oldText.substring (0, 140 - 12) + "...";
		return oldText;
	}

	public final Date getModifiedDate ()
	{
		// A missing date is set to now on the first call and then kept.
		if (modifiedDate == null)
			modifiedDate = new Date ();
		if (replies == null)
			return modifiedDate;
		
		Date newestDate = modifiedDate;
		for (int index = 0; index < replies.size (); index++)
		{
			Annotation pal = (Annotation) replies.get (index);
			// The group's date is the newest among the annotation and its live replies.
			if (!pal.deleted && pal.getModifiedDate ().after (newestDate))
				newestDate = pal.getModifiedDate ();
		}
		return newestDate;
	}

	public final Date getCreationDate ()
	{
		if (creationDate == null)
			creationDate = new Date ();
		if (replies == null)
			return creationDate;

		Date oldestDate = creationDate;
		for (int index = 0; index < replies.size (); index++)
		{
			Annotation pal = (Annotation) replies.get (index);
			// The group's creation date is the oldest among the annotation and its live replies.
			if (!pal.deleted && pal.getCreationDate ().before (oldestDate))
				oldestDate = pal.getCreationDate ();
		}
		return oldestDate;
	}

	/**
	 * Build a human-readable one-line summary about this annotation.
	 */
	public final String buildSummary ()
	{
		// Nothing to summarize if the annotation has no changes
		if (!hasChanges (true))
			return null;
		
		// Suppress summary for linked annotations; they're summarized
		// with their master
		if (hasParent ())
			return null;
		
		// Prefix: This may be a comment or reply
		String prefix = Messages.getMessage (inReplyTo != null ? "AnnCommReply" :
						     kind == squareKind ? "AnnCommRect" :
						     kind == circleKind ? "AnnCommOval" :
						     kind == highlightKind ? "AnnCommHighlight" :
						     kind == inkKind ? "AnnCommFreehand" :
						     kind == lineKind ? "AnnCommLine" : 
						     kind == arrowKind ? "AnnCommArrow" : "AnnCommNote");
		// Indicate the annotation's number, if its title has one
		if (parseReplyNumber () != null)
			prefix += " (" + parseReplyNumber () + ")";
		
		// Contents (truncate to 140 characters, if there are more than that)
		String contents = this.contents == null ? "" : this.contents.getText ().trim ();
		if (contents.length () > 140)
			contents = contents.substring (0, 140 - 12) + "...";
		
		Date lastModified = getModifiedDate ();
		
		String suffix = "";
		if (deleted)
		{
			if (!fromFile)
				return null; // Suppress summaries that refer to deletions of new annotations
			// AnnCommDeleted is used when the group's newest date equals the creation date, and
			// AnnCommDeleted2 otherwise.
			suffix = Messages.format (lastModified.equals (creationDate) ? "AnnCommDeleted" : "AnnCommDeleted2",
						  new Object [] { prefix, contents,
								  page.settings.getFormattedUserName (), getLabel (),
								  formatDisplayDate (creationDate),
								  formatDisplayDate (lastModified) });
		}
		else if (!fromFile)
		{
			suffix = Messages.format ("AnnCommAdded", new Object [] { prefix, contents,
										  page.settings.getFormattedUserName (),
										  formatDisplayDate (creationDate) });
		}
		else
		{
			suffix = Messages.format ("AnnCommModded", new Object [] { prefix, contents,
										   page.settings.getFormattedUserName (), getLabel (),
										   formatDisplayDate (creationDate),
										   formatDisplayDate (lastModified) });
		}
		return suffix;
	}

	/** Return the positive number in front of the first space of the root
	 * annotation's title, or null if there is none
	 */
	private String parseReplyNumber ()
	{
		Annotation master = this;
		while (master.parent != null)
			master = master.parent;

		if (master.title != null)
		{
			int spaceIndex = master.title.indexOf (' ');
			if (spaceIndex != -1)
			{
				try
				{
					// For example, "12 Notes" gives "12". "0 Notes", "x Notes" and "12" with no
					// space give null.
					int number = Integer.parseInt (master.title.substring (0, spaceIndex));
					if (number <= 0)
						return null;
					return "" + number;
				}
				catch (NumberFormatException nfe)
				{
				}
			}
		}
		return null;
	}
	
	private String computeReplyLabel (Annotation a, boolean showMasterLabel)
	{
		Annotation master = this;
		while (master.parent != null)
			master = master.parent;

		if (master.replies == null)
			return "";

		// Iterate through the reply list to find the size of the list and the position of our annotation
		int myIndex = 1;
		int size = 1;
		for (int index = 0; index < master.replies.size (); index++)
		{
			Annotation reply = (Annotation) master.replies.get (index);
			if (reply.deleted)
				continue;

			size++;

			if (reply == a)
				myIndex = size;
		}

		if (size == 1)
			return "";

		// Return the label for this annotation
		String label;
		if (showMasterLabel)
			label = "-" + myIndex;
		else
			label = " (" + size + ")";

		return label;
	}

	public final String getReplyLabel (boolean replyFlag)
	{
		return computeReplyLabel (this, replyFlag);
	}

	// Format a date/time for popup annotation headers
	private static String formatDateTime (Date date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat (Messages.getMessage ("AnnDateTime"));
		return sdf.format (date);
	}
	
	public final String getDateTimeText ()
	{
		Date date = getModifiedDate ();
		return formatDateTime (date);
	}
	
	// Build a display label from the title, date, subject and reply count.
	public final String getSummary (boolean isComment)
	{
		String subject = (this.subject != null) ? this.subject : "";
		String title = (this.title != null) ? this.title : "";
		String date = formatDateTime (getModifiedDate ());
		String suffix = computeReplyLabel (this, false);
		return title + ": " + date + " " + subject + suffix;
	}
	
	public final String getDescription (boolean replyLabel)
	{
		// Convert an annotation to a label made of the author label, date and reply count.
		String label = getLabel ();
		if (label == null)
			label = "?";
		
		String date = formatDateTime (getModifiedDate ());

		String suffix = "";
		if (replyLabel)
			suffix = computeReplyLabel (this, false);

		return label + ": " + date + " " + suffix;
	}

	/**
	 * Get the color of this annotation's callout lines
	 */
	public final Color getColor ()
	{
		return color;
	}

	/**
	 * Change the color of this annotation's callout lines
	 */
	public final void setColor (Color newColor)
	{
		applyColor (newColor, true, true);
	}

	private void applyColor (Color newColor, boolean notifyAndRepaint, boolean setModified)
	{
		// A linked annotation hands the change to its root first. The root then reaches this
		// annotation through its replies, so the colour already matches when control returns here
		// and this call ends at the check below.
		if (parent != null)
			parent.applyColor (newColor, notifyAndRepaint, setModified);
		if (newColor.equals (color))
			return;

		this.color = newColor;
		this.colorHex = toHexColor (color);
		// Close any popups of this annotation, since they no longer match the pin color
		closeDialog ();
		// Only the first popup-state change notifies.
		if (!modified && !needsRedraw)
		{
			needsRedraw = true;
			if (notifyAndRepaint)
			{
				try
				{
					notifyChanged ();
				}
				catch (Exception e)
				{
					System.out.println ("setColor: " + e);
					e.printStackTrace ();
				}
			}
		}
		// Propagate color change to linked annotations
		if (replies != null)
		{
			Enumeration palEnum = replies.elements ();
			while (palEnum.hasMoreElements ())
			{
				Annotation pal = (Annotation) palEnum.nextElement ();
				// Replies are updated without notifying or repainting. The single repaint below
				// covers them.
				pal.applyColor (newColor, false, false);
			}
		}
		if (notifyAndRepaint && page != null)
			page.repaint ();
	}


	/**
	 * Get the color for the annotation's text that gives the highest visibility on the annotation's background color
	 */
	public final Color getTextColor ()
	{
		return computeContrastColor ();
	}

	/**
         * Get the color for the annotation's text that gives the highest visibility on the annotation's background color
	 */
	public final Color computeContrastColor ()
	{
		// Use a slightly perceptual color scheme
		float bright = (0.30f * color.getRed () +
				0.59f * color.getGreen () +
				0.11f * color.getBlue ()) / 255;
		// For example, yellow (255, 255, 0) gives 0.89 and black text, while red gives 0.30 and
		// white text.
		Color color = bright > 0.5 ? Color.black : Color.white;
		return color;
	}

	/**
	 * @return An image of this annotation's image, with it's underlying pixels filtered according to a color tint.
	 */
	public final Image getTintedImage (Component uiElement, boolean isSelected, ImageProducer producer)
	{
		// Rebuild the tint filter if the annotation color
		// has changed since the last call
		if (!color.equals (lastTintColor))
		{
			// The filter is rebuilt only when the colour changes. It is given Color.yellow and the
			// annotation colour.
			lastTintColor = color;
			tintFilter = new ColorReplaceFilter (this, Color.yellow.getRGB (), color.getRGB ());
		}

		// Selected and unselected images are cached separately. Each cache keys only on colour, so
		// uiElement and producer must stay the same for a cached image to match.
		if (isSelected)
		{
			if (!color.equals (lastFilteredColor))
			{
				lastFilteredColor = color;
				cachedImageFiltered = uiElement.createImage (new FilteredImageSource (producer, tintFilter));
			}
			return cachedImageFiltered;
		}
		else
		{
			if (!color.equals (lastImageColor))
			{
				lastImageColor = color;
				cachedImage = uiElement.createImage (new FilteredImageSource (producer, tintFilter));
			}
			return cachedImage;
		}
	}
	
	private String getTitleWithoutNumber ()
	{
		// The title may start with a positive number and a space
		int spaceIndex = (title != null) ? title.indexOf (' ') : -1;
		if (spaceIndex != -1)
		{
			try
			{
				// For example, "12 Notes" gives "Notes". A zero or non-numeric prefix leaves the
				// title whole.
				int number = Integer.parseInt (title.substring (0, spaceIndex));
				if (number > 0)
					return title.substring (spaceIndex + 1);
			}
			catch (NumberFormatException nfe)
			{}
		}
		return title;
	}

	private String getGvLabel ()
	{
		// The label of the report type, or null for other annotations
		String gvLabel = null;
		switch (gvType)
		{
		case 1: gvLabel = Messages.getMessage ("GVBarcode"); break;
		case 2: gvLabel = Messages.getMessage ("GVBraille"); break;
		case 3: gvLabel = Messages.getMessage ("GVSpell"); break;
		case 4: gvLabel = Messages.getMessage ("GVArtComp"); break;
		case 5: gvLabel = Messages.getMessage ("GVTextComp"); break;
		}
		return gvLabel;
	}

	/**
	 * @return A suggested descriptive label for this annotation.
	 */
	public final String getLabel ()
	{
		String gv = getGvLabel ();	       
		String titleLabel = getTitleWithoutNumber ();
		if (gv == null)
			return titleLabel;
	        if (titleLabel == null || titleLabel.length () == 0)
			return gv;
			
		return gv + " (" + titleLabel + ")";
	}

	
	/**
	 * Inform the change listener that this annotation has changed.
	 */
	private void notifyChanged () throws MessageException, IOException, InterruptedException, URISyntaxException
	{	
		// Update GUI
		if (changeListener != null)
			changeListener.run ();
	}
	
	// Determine the report type of an annotation from the given type, its
	// subject and title, or its source; 8 if none of these tells
	private int resolveType (int typeCode, String sourceStr)
	{
		if (typeCode != -1)
			return typeCode;
		if (subject != null)
		{
			if (subject.startsWith ("GVBarcode") ||
			    subject.startsWith ("Barcode"))
				return 1;
			if (subject.startsWith ("GVBraille") ||
			    subject.startsWith ("BrailleProof"))
				return 2;
			if (subject.startsWith ("GVSpell"))
				return 3;
			if (subject.startsWith ("GVArtwork"))
				return 4;
			if (subject.startsWith ("GVText"))
				return 5;
			// One further subject prefix is classed by the title: ending in "Spelling" gives 3,
			// ending in "Change" gives 5, and containing "Difference" gives 4.
			if (subject.startsWith ("Global Vision") &&
			    title != null)
			{			
				if (title.endsWith ("Spelling"))
					return 3;
				if (title.endsWith ("Change"))
					return 5;
				if (title.contains ("Difference"))
					return 4;
			}
		}
		int sourceType;
		// A source that findFileType maps to -1 falls through to 8. That value has no report label
		// in getGvLabel and, not being 0, leaves the annotation non-editable.
		if (sourceStr != null &&
		    ((sourceType = AnnotationFileType.findFileType (sourceStr)) != -1))
			return sourceType;
		return 8;
	}
}
