/*
 * Holds one page annotation (rectangle, line, note, freehand, oval, arrow or highlight) and
 * converts it between a markup tree, screen popup state and saved markup text. readAnnotations
 * walks an annots block, builds an Annotation for each child tag it recognises through the private
 * parsing constructor, and then relinks linked annotations to their master's root and review-state
 * replies to the annotation they answer. Geometry is kept in millimetres: incoming point values
 * are divided by scale, converted from 72 points per inch, offset, and have their y axis flipped;
 * toXfdfString reverses this. A ChannelModel page view, set by attachHost, createReply or
 * setStatus, supplies the layout, selection and reply lists used by the popup dialog. The dirty
 * and layoutPending flags decide whether a save is pending, and notifyChanged tells the host.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Block;
import com.valvonex.libndy.Bounds;
import com.valvonex.libndy.CharTokenizer;
import com.valvonex.libndy.DebugLog;
import com.valvonex.libndy.FormattedException;
import com.valvonex.libndy.JavaVersion;
import com.valvonex.libndy.MarkupReader;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.Node2;
import com.valvonex.libndy.TextNode;
import com.valvonex.libndy.WrapState;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.text.SimpleAttributeSet;
import javax.xml.bind.DatatypeConverter;

/**
 * Final holder of one annotation's geometry, content, popup state and review links. The public
 * constructor builds a new unsaved, dirty instance from user input, and the private constructor
 * builds a clean, persisted instance from markup.
 */
public final class Annotation {
    /**
     * State-model value that marks an annotation as a status reply rather than an ordinary reply;
     * hasReviewState compares stateModel against the same literal.
     */
    public static final String REVIEW_STATE = "Review";
    public static final String NONE_STATE = "None";
    public static final String ACCEPTED_STATE = "Accepted";
    public static final String REJECTED_STATE = "Rejected";
    public static final String CANCELLED_STATE = "Cancelled";
    public static final String COMPLETED_STATE = "Completed";

    /**
     * setStatusByIndex indexes into this array, so index 0 is NONE_STATE and index 4 is
     * COMPLETED_STATE. setStatus appends the chosen string to "AnnStatus" to build a message key.
     */
    public static final String STATE_NAMES[] = {
    	NONE_STATE,
    	ACCEPTED_STATE,
    	REJECTED_STATE,
    	CANCELLED_STATE,
    	COMPLETED_STATE,
    };

    /**
     * Subtype codes. They also index SUBTYPE_NAMES when writing, so they must stay 0 to 6 in this
     * order.
     */
    public static final int RECTANGLE_TYPE = 0;
    public static final int LINE_TYPE = 1;
    public static final int NOTE_TYPE = 2;
    public static final int INK_TYPE = 3;
    public static final int OVAL_TYPE = 4;
    public static final int ARROW_TYPE = 5;
    public static final int HIGHLIGHT_TYPE = 6;

    /**
     * Element names written by toXfdfString, indexed by subtype. LINE_TYPE and ARROW_TYPE both
     * write line, and the private constructor turns a line that carries a head or tail attribute
     * back into ARROW_TYPE.
     */
    public static final String SUBTYPE_NAMES[] = {
        "square", "line", "text", "ink", "circle", "line", "highlight"
    };

    /**
     * Popup size in pixels for newly created annotations; popups read from markup instead convert
     * their millimetre rect to pixels at 96 dpi.
     */
    public static final int DEFAULT_WIDTH = 200;
    public static final int DEFAULT_HEIGHT = 150;

    /**
     * Translucent yellow with alpha 150 out of 255.
     */
    public static final Color DEFAULT_COLOR = new Color (255, 255, 0, 150);

    public static final String HTTP_PREFIX = "http://";
    public static final String HTTPS_PREFIX = "https://";

    /**
     * Inserted by wrapLinks in front of each detected link and closed with SPAN_CLOSE;
     * stripLinkTags removes the pair again before HTML is parsed, so the wrapping never reaches
     * stored content.
     */
    public static final String LINK_SPAN_OPEN =
        "<span style=\"color: 'blue'; " +
        "text-decoration: 'underline'\">";

    // Alternative orderings of link markup, all stripped when HTML text is read back in
    public static final String LINK_FONT_SPAN_OPEN = "<u><font color=\"blue\"><span>";
    public static final String LINK_FONT_SPAN_CLOSE = "</span></font></u>";

    public static final String LINK_SPAN_FONT_OPEN = "<u><span><font color=\"blue\">";
    public static final String LINK_SPAN_FONT_CLOSE = "</font></span></u>";

    public static final String LINK_FONT_U_SPAN_OPEN = "<font color=\"blue\"><u><span>";
    public static final String LINK_SPAN_U_FONT_CLOSE = "</span></u></font>";

    public static final String SPAN_CLOSE = "</span>";
    public static final String URL_TERMINATORS = ".,;?!:<>(){}[]";

    // Configuration
    static boolean enabled = true;
    /**
     * When false, wrapLinks returns the text unchanged (or null for a position lookup) and
     * stripLinkTags does nothing.
     */
    static boolean linkWrapping = false; // True for automatic HTTP link generation for HTML notes
    static boolean legacyOption = false;

    /**
     * Read only by canReply.
     */
    static boolean restrictReplies = false; // When set, persisted annotations cannot be replied to

    /**
     * One of the *_TYPE codes; it is also the index into SUBTYPE_NAMES when writing.
     */
    int subtype;

    /**
     * 0 marks an ordinary user annotation, and only 0 is editable. Values 1 to 5 select a report
     * name in getVisionName and report decoding of plain contents, and resolveType falls back to
     * 8.
     */
    int visionType = -1;

    // Bounds in mm
    private Bounds bounds;

    // Path for freehand annotations, in mm
    private Vector vertices;

    /**
     * Matched against the linkedto and inreplyto values of other annotations when readAnnotations
     * rebuilds links; the public constructor leaves it null.
     */
    String name;
    /**
     * Name of the annotation this one answers. Together with a Review state model it makes this a
     * status reply; see isReply.
     */
    String inReplyTo;
    String replyType;
    /**
     * Name of the root this annotation was attached to by attachTo; readAnnotations clears it when
     * no annotation carries that name.
     */
    String linkedTo;
    /**
     * May begin with a positive label number and a space, such as "3 Reviewer"; getLabelNumber
     * reads 3 from it, and getTitleWithoutNumber removes that prefix.
     */
    String title;
    String subject;
    /**
     * Kept in step with color as "#RRGGBB" by toHex and written out as the color attribute.
     */
    String colorHex;
    Color color = null;
    double opacity;
    Color interiorColor;
    String flags = null;
    String icon = null;

    private Date creationDate = null;
    private Date modDate = null;
    Date lastMove = null; // The last time the popup window was moved or resized

    /**
     * Either a TextNode holding plain text or a Block tagged contents-richtext that wraps a body
     * block. getHtmlContent, exportText and setHtmlText branch on which of the two it is.
     */
    Node2 content = null;
    PopupWindows.Dialog dialog = null;
    /**
     * Top-left corner of the popup in page millimetres, whereas popupSize is in pixels;
     * popupBottomRight combines the two at 96 dpi.
     */
    Point2D.Double popupPosition = new Point2D.Double();
    Point popupSize = new Point();
    /**
     * False when markup had no popup child. positionDialog then keeps the dialog hidden, and
     * isPopupEligible reports false.
     */
    boolean hasPopup = true;
    /**
     * Set by attachHost, createReply, setStatus and getRelatedAnnotations. positionDialog,
     * createReply, setStatus and getCommentSummary dereference it without checking for null.
     */
    private ChannelModel pageView = null;

    boolean popupOpen = true;
    /**
     * Deleted annotations stay in memory so that their removal can be saved and reported; see
     * markRemoved and getCommentSummary.
     */
    boolean deleted = false;
    boolean duplicate = false;
    /**
     * positionDialog treats null as hidden: hiding the dialog resets this field to null, and the
     * next active call makes the dialog visible again.
     */
    private Point lastDialogLocation = null; // Last location the popup was moved to
    /**
     * Set for content or geometry changes. layoutPending covers changes that touch only the popup,
     * such as its position, size, open state or color; the code sets it only while dirty is false.
     */
    private boolean dirty = false;
    private boolean layoutPending = false;
    /**
     * True when the display name matches the current page name after Settings.normalizeName. When
     * it is false, isEditable and isPendingSave both return false.
     */
    private boolean subjectMatches = false;
    private boolean locked = false;
    private boolean persisted = false; // Set to true once the annotation has been read from or written to XFDF
    /**
     * Set for arrows whose tail attribute is "None". getPathPoints then swaps the ends so the head
     * is drawn at bounds.start, and toXfdfString writes head OpenArrow with tail None.
     */
    private boolean noTail = false;

    boolean visible = true;

    private ImageViewController host;
    private Settings helper;
    /**
     * Only attachTo assigns this field, and it stores the master's root, so an attached annotation
     * points straight at a root.
     */
    private Annotation parent = null;
    /**
     * Annotations attached to this root. The list is created on the first addChild, which skips an
     * annotation that is already present.
     */
    private Vector children = null;

    String stateModel = null;
    String state = null;

    /**
     * Status replies keyed by normalized name, one per key. readAnnotations keys by the reply's
     * display name and setStatus keys by the reviewer, so a later entry under the same key
     * replaces the earlier one.
     */
    private HashMap statusReplies = null;

    private boolean hasContentsTag = false; // Set when the content was read from a plain <contents> tag
    /**
     * Set by the private constructor for a report annotation whose modification date falls before
     * the cutoff.
     */
    private boolean stale = false;

    // Thumbnails of master and sample images
    ImageIcon masterImage = null;
    ImageIcon sampleImage = null;

    private double zoomX;
    private double zoomY;
    private double zoomScale;

    // Image filtering
    private Image cachedImage = null;
    private Image cachedFilteredImage = null;
    private Color imageColor = null;
    private Color filterImageColor = null;
    private ColorReplaceFilter colorFilter = null;
    private Color filterColor = null;

    /**
     * Follows parent links until it reaches an annotation without a parent; a root returns itself.
     */
    public final Annotation getRoot() {
        for (Annotation result = this; ; result = result.parent) if (result.parent == null) return result;
    }

    private void addChild(Annotation a) {
        if (children == null) {
            children = new Vector();
        }

        if (!children.contains(a)) {
            children.add(a);
        }
    }

    /**
     * Attaches to the master's root rather than to the master itself, so every linked annotation
     * hangs directly off one root. The color is applied without notifying the host or repainting,
     * and linkedTo records the root's name for saving.
     */
    public final void attachTo (Annotation master) {
        parent = master.getRoot();
        parent.addChild(this);

        // Annotations that were not read in get a default text saying they are linked
        if (!persisted) {
            content = new TextNode (Messages.getString ("AnnDefaultLinked"));
        }

        // Propagate parent's color to linked annotations
        applyColor(parent.getColor(), false, false);

        linkedTo = parent.name;
    }

    public final boolean hasParent() {
        return parent != null;
    }

    /**
     * Matches this annotation itself, its parent, its direct children, and siblings that share its
     * parent. A null argument yields false, because every clause that could match needs a non-null
     * a or an equal reference.
     */
    public final boolean isRelatedTo(Annotation a) {
        return this == a ||
               (parent != null && parent == a) ||
               (a != null && a.parent == this) ||
               (parent != null && a != null && a.parent == parent);
    }

    /**
     * Linked annotations share their root's dialog rather than using their own.
     */
    public final PopupWindows.Dialog getDialog() {
        return (parent != null) ? parent.getDialog() : dialog;
    }

    public final void showDialog() {
        if (dialog != null) {
            dialog.showPopup();
        }
    }

    public final void disposeDialog() {
        if (dialog != null) {
            dialog.dispose();
            dialog = null;
        }
    }

    public final void hideDialog() {
        if (dialog != null) {
            dialog.setVisible(false);
        }
    }

    /**
     * The dialog is positioned as inactive before it is disposed, so positionDialog hides it and
     * clears lastDialogLocation; a popup opened later therefore starts with no remembered
     * location.
     */
    public final void closeDialog() {
        if (dialog != null) {
            positionDialog(false);
            dialog.dispose();
            dialog = null;
        }
    }

    /**
     * Builds a new, unsaved annotation from interactive input. The bounds and vertices are copied,
     * the text becomes a plain TextNode, and the color comes from one of two helper integer
     * settings chosen by whether the type is a note. The default color is yellow for notes and red
     * otherwise. A non-null master makes this a reply, prefixes the subject with the "AnnRe"
     * message, and suppresses the Comment icon.
     */
    public Annotation(Bounds bounds, Vector vertices, String text, int type, String reviewerName, String master, String creator, boolean isLocked, ImageViewController host, Settings helper) {
        this.bounds = new Bounds(bounds);
        this.vertices = (vertices != null) ? new Vector(vertices) : null;
        this.content = new TextNode(text);
        this.subtype = type;
        this.inReplyTo = master;
        this.locked = isLocked;

        this.host = host;

        // Places the popup at the top-right corner of the bounds whatever order the corners were
        // given in; for example, start (10,40) and end (30,20) give (30,20).
        this.popupPosition = new Point2D.Double(Math.max(bounds.start.x, bounds.end.x), Math.min(bounds.start.y, bounds.end.y));

        this.popupSize = new Point (DEFAULT_WIDTH, DEFAULT_HEIGHT);

        // Dirty so that it will be saved later
        this.dirty = true;
        this.layoutPending = true;

        // A new annotation belongs to the current page, so it is editable and counts as pending
        // save straight away.
        this.subjectMatches = true;
        this.persisted = false;

        // createReply and setStatus pass the parent's label number as creator, which gives titles
        // such as "3 Reviewer" that getLabelNumber later reads back as "3".
        this.title = ((creator != null) ? creator + " " : "") + reviewerName;

        this.color = new Color(helper.getInt(type == NOTE_TYPE ? 38 : 39, (type == NOTE_TYPE ? java.awt.Color.yellow : java.awt.Color.red).getRGB()));
        this.colorHex = toHex(color);
        // Notes get the extra nozoom and norotate flags; every type gets print.
        this.flags = "print" + (type == NOTE_TYPE ? ",nozoom,norotate" : "");
        // Only top-level notes get the Comment icon; replies and all other types get none.
        this.icon = ((type != NOTE_TYPE) || (master != null)) ? null : "Comment";

        this.subject = ((master != null) ? Messages.getString("AnnRe") + " " : "") +
                       ((type == NOTE_TYPE) ? "Note" :
                        (type == INK_TYPE) ? "Freehand" :
                        (type == LINE_TYPE) ? "Line" :
                        (type == ARROW_TYPE) ? "Arrow" :
                        (type == HIGHLIGHT_TYPE) ? "Highlight" :
                        (type == OVAL_TYPE) ? "Oval" :
                        "Rectangle");

        this.creationDate = new Date();
        this.modDate = new Date();
        // visionType 0 makes the new annotation editable (see isEditable).
        this.visionType = 0;
        this.name = null;
    }

    public static boolean hasBodyTag (String text) {
        return text.indexOf ("<body") != -1;
    }

    /**
     * Returns the annotation's own label number when its title has one, and the root's label for
     * linked annotations. Otherwise it counts the top-level annotations that come earlier in the
     * list: the highest explicit number plus one for each unnumbered one, plus one for this
     * annotation. For example, earlier entries labelled 2 and one unnumbered entry give 2 + 2 =
     * "4", and an annotation missing from the list gives "1".
     */
    public static String computeLabel (Annotation a, Vector annotations) {
        if (a.getLabelNumber() != null) {
            return a.getLabelNumber();
        }

        if (a.hasParent()) {
            return computeLabel (a.getRoot(), annotations);
        }

        int newNotes = 1;
        int lastNote = 0;
        int index = annotations.indexOf (a);

        for (int i = index - 1; i >= 0; i--) {
            Annotation a2 = (Annotation) annotations.get (i);

            if ((a2.inReplyTo == null) && !a2.hasParent()) {
                if (a2.getLabelNumber() != null) {
                    int n = Integer.parseInt (a2.getLabelNumber());
                    if (n > lastNote) {
                        lastNote = n;
                    }
                } else {
                    newNotes++;
                }
            }
        }

        return "" + (lastNote + newNotes);
    }

    /**
     * Drops the alpha channel and left-pads to six hex digits; for example, RGB (0,0,255) gives
     * "FF", which is padded to "#0000FF".
     */
    private static String toHex(Color c) {
        String result = Integer.toHexString(c.getRGB() & 0x00ffffff).toUpperCase();
        while (result.length() < 6) {
            result = "0" + result;
        }

        return "#" + result;
    }

    /**
     * Integer.decode accepts forms such as "#FF0000" or "0xFF0000", and the resulting Color is
     * opaque. A null or malformed string throws.
     */
    private static Color parseColor(String s) {
        return new Color(Integer.decode(s).intValue());
    }

    private void unwrapSpans(Block root) {
        // Replace every span below the given node by its contents
        //
        for (int i = 0; i < root.children.size(); i++) {
            Node2 n = (Node2) root.children.get(i);

            if (n instanceof Block) {
                Block b = (Block) n;
                if (b.tag.equals("span")) {
                    // A bold and/or italic style is kept as <b> and/or <i> elements; everything else is dropped

                    root.children.remove(i);
                    // The span is replaced in place. New b and i wrappers are inserted at index i,
                    // and the span's children go inside the innermost one, so bold italic becomes
                    // b > i > children. Backing up i makes the loop revisit that index, so a
                    // wrapper there is recursed into and a first child that is itself a span is
                    // unwrapped as well.
                    Block container = root;
                    int index = i;

                    String style = (String) b.attributes.getAttribute("style");
                    if (style != null) {
                        if (style.indexOf("font-weight:bold") != -1) {
                            Block newBlock = new Block("b");
                            container.children.insertElementAt(newBlock, index);
                            container = newBlock;
                            index = 0;
                        }
                        if (style.indexOf("font-style:italic") != -1) {
                            Block newBlock = new Block("i");
                            container.children.insertElementAt(newBlock, index);
                            container = newBlock;
                            index = 0;
                        }
                    }

                    // Insert the span contents at index
                    container.children.addAll(index, b.children);

                    // Back up the i pointer
                    i--;
                } else {
                    unwrapSpans(b);
                }
            }
        }
    }

    /**
     * Converts a date of the form D:yyyyMMddHHmmss+HH'mm' into a form SimpleDateFormat accepts. It
     * drops the two-character prefix, deletes apostrophes and rewrites Z: a final Z becomes
     * "+0000", and a Z followed by digits becomes "+", so Z00'00' ends as "+0000". It returns null
     * for null input or after printing a parse error.
     */
    private static Date parseDate (String date) {
        if (date == null) {
            return null;
        }

        SimpleDateFormat sdf = new SimpleDateFormat ("yyyyMMddHHmmssZ");

        try {
            StringBuffer isoDate = new StringBuffer (date);
            isoDate.delete (0, 2); // Remove the "D:" prefix

            // The loop walks backwards so that deleting or replacing a character never shifts
            // positions it has not visited yet.
            for (int i = isoDate.length() - 1; i >= 0; i--) {
                if (isoDate.charAt (i) == '\'') {
                    isoDate.deleteCharAt(i);
                } else if (isoDate.charAt (i) == 'Z') {
                    isoDate.replace (i, i + 1, (i == isoDate.length() - 1) ? "+0000" : "+");
                }
            }

            return sdf.parse (isoDate.toString());
        } catch (ParseException e) {
            System.out.println (e.toString());
            return null;
        }
    }

    /**
     * Builds a clean, persisted annotation from one markup element, converting every coordinate
     * with origin and scale. Later steps overwrite earlier ones: start and end attributes replace
     * bounds corners, and vertices, coords or a caret rect replace vertices from an ink list.
     * currentPage decides subjectMatches, and a non-null present list decides duplicate.
     */
    private Annotation(Block source, int defaultType, int type, String currentPage, Vector present, boolean locked, Point2D.Double origin, Point2D.Double scale, Date cutoff, ImageViewController host) {
        this.locked = locked;

        this.host = host;

        this.subtype = type;
        this.dirty = false;
        this.layoutPending = false;
        this.persisted = true;

        // Reads the rect attribute, or coords when rect is missing, as the bounding box of all its
        // points.
        this.bounds = parseRectAttr(source, origin, scale);
        this.name = (String) source.attributes.getAttribute("name");
        this.title = (String) source.attributes.getAttribute("title");
        this.subject = (String) source.attributes.getAttribute("subject");
        this.colorHex = (String) source.attributes.getAttribute("color");
        this.color = parseColor(colorHex);

        // A line with a head or tail is an arrow
        //
        String interiorColor = (String)source.attributes.getAttribute("interior-color");
        String head = (String) source.attributes.getAttribute("head");
        String tail = (String) source.attributes.getAttribute("tail");

        if ((type == LINE_TYPE) && ((head != null) || (tail != null))) {
            this.subtype = ARROW_TYPE;
            this.noTail = ((tail != null) && ("None".equals(tail)));
        }

        // Interior color and opacity are parsed but not kept
        if (interiorColor != null) {
            parseColor(interiorColor);
        }

        if (source.attributes.getAttribute("opacity") != null) {
            Double.valueOf((String) source.attributes.getAttribute("opacity")).doubleValue();
        }

        icon = (String) source.attributes.getAttribute("icon");
        flags = (String) source.attributes.getAttribute("flags");
        this.inReplyTo = (String) source.attributes.getAttribute("inreplyto");
        this.replyType = (String) source.attributes.getAttribute("replyType");
        this.linkedTo = (String) source.attributes.getAttribute("linkedto");
        this.stateModel = (String) source.attributes.getAttribute("statemodel");
        this.state = (String) source.attributes.getAttribute("state");

        if (this.title == null) {
            this.title = "";
        }

        // resolveType returns defaultType unless that is -1, and otherwise inspects this.subject
        // and title, so both must be assigned before this call. The source attribute is passed in
        // as the subject argument.
        visionType = resolveType(defaultType, (String) source.attributes.getAttribute("source"));

        this.creationDate = parseDate ((String) source.attributes.getAttribute ("creationdate"));
        this.modDate = parseDate ((String) source.attributes.getAttribute ("date"));

        // Icons are base 64 encoded image data
        String tMaster = ((String)source.attributes.getAttribute("tMaster"));
        if (tMaster != null) {
            byte [] imageData = DatatypeConverter.parseBase64Binary(tMaster);
            this.masterImage = new ImageIcon(imageData);
        }

        String tSample = ((String)source.attributes.getAttribute("tSample"));
        if (tSample != null) {
            byte [] imageData = DatatypeConverter.parseBase64Binary(tSample);
            this.sampleImage = new ImageIcon(imageData);
        }

        // Older than the cutoff date, not a reply, and not a plain annotation
        if ((cutoff != null) && !isReply() && (this.visionType != 0) && (this.modDate != null) && this.modDate.before (cutoff)) {
            this.stale = true;
        }

        // The popup rect uses the same units and conversion as the annotation rect, and its start
        // corner (smallest x and y after conversion) becomes the popup position.
        Block popup = source.findChild ("popup");
        if (popup != null) {
            Bounds xRect = parseRectAttr(popup, origin, scale);
            this.popupPosition = xRect.start;

            // Convert from mm to pixels at 96 dpi
            this.popupSize = new Point ((int) Math.round(xRect.getWidth() / 25.4 *  96), (int) Math.round(xRect.getHeight() / 25.4 * 96));

            String openString = (String) popup.attributes.getAttribute ("open");
            // A missing open attribute leaves the popup closed; any value other than "no" opens
            // it.
            this.popupOpen = ((openString != null) && !openString.equals ("no"));
        } else {
            hasPopup = false;
        }

        // Check for extended rich text tag
        Block extraRichText = source.findChild ("contents-richtext");
        // Rich text is used as it is, apart from unwrapping spans inside its body.
        if (extraRichText != null) {
            Block inner = extraRichText.findChild ("body");

            if (inner != null) {
                unwrapSpans(inner);
            }

            this.content = extraRichText;
        } else {
            Block inner = source.findChild ("contents");
            if (inner != null) {
                // A plain contents element is renamed body and wrapped in a new contents-richtext
                // block, so content has the same shape as rich text; hasContentsTag is later
                // passed to WrapState in exportText.
                this.hasContentsTag = true;

                Block replacement = new Block ("contents-richtext");
                inner.tag = "body";

                // Report types 1, 2 and 5 store their contents encoded. A single text child is
                // decoded through the matching ReportTextConverter method before it becomes the
                // body text.
                if ((visionType == 1) ||
                    (visionType == 2) ||
                    (visionType == 5)) {
                    // Only convert if there's only one child and it's text
                    if ((inner.children.size() == 1) && (inner.children.get(0) instanceof TextNode)) {
                        String stored = ((TextNode) inner.children.get(0)).text;
                        String converted = ((visionType == 1) ? ReportTextConverter.decodeBarcodeReport(stored) :
                                            (visionType == 2) ? ReportTextConverter.decodeTranslationReport(stored) :
                                            ReportTextConverter.decodeTextCompareReport(stored));
                                            
                        inner.children = new Vector();
                        inner.children.add(new TextNode (converted));
                    }
                }

                // Wrap the contents-richtext tag around the body
                replacement.children.add(inner);
                this.content = replacement;
            }
        }

        // Parse the inklist, if we have a freehand note
        Block inkList = source.findChild ("inklist");
        if (inkList != null) {
            vertices = parseInkList(inkList, origin, scale);
        }

        // Parse the start/end points, if we have a line
        String startPoint = ((String)source.attributes.getAttribute("start"));
        String endPoint = ((String)source.attributes.getAttribute("end"));

        // Both attributes must be present. Each is parsed as a vertex list, and only its first
        // point replaces the matching bounds corner, which keeps the line's direction.
        if ((startPoint != null) && (endPoint != null)) {
                Vector startList = parseVertices((String)source.attributes.getAttribute("start"), origin, scale);
                if ((startList != null) && (startList.size() > 0)) bounds.start = (Point2D.Double)startList.get(0);

                Vector endList = parseVertices((String)source.attributes.getAttribute("end"), origin, scale);
                if ((endList != null) && (endList.size() > 0)) bounds.end = (Point2D.Double)endList.get(0);
        }

        Block verticesBlock = source.findChild ("vertices");
        if (verticesBlock != null) {
            vertices = parseInkGroup(verticesBlock, origin, scale);
        }

        // Underline coords are a four-point quadrilateral; removing the first two points twice
        // leaves the third and fourth as the line.
        if (source.tag.equals ("underline")) {
            String coords = ((source.attributes != null) ? (String) source.attributes.getAttribute ("coords") : null);
            if (coords != null) {
                vertices = parseCoordList(coords, origin, scale);
                if (vertices.size() == 4) {
                    vertices.remove(0);
                    vertices.remove(0);
                }
            }
        } else if (source.tag.equals ("strikeout")) {
            String coords = ((source.attributes != null) ? (String) source.attributes.getAttribute ("coords") : null);
            if (coords != null) {
                vertices = parseCoordList(coords, origin, scale);
                if (vertices.size() == 4) {
                    ((Point2D) vertices.get(0)).setLocation(((((Point2D)vertices.get(0)).getX() + ((Point2D)vertices.get(2)).getX()) / 2), ((((Point2D)vertices.get(0)).getY() + ((Point2D)vertices.get(2)).getY()) / 2));
                    ((Point2D) vertices.get(1)).setLocation(((((Point2D)vertices.get(1)).getX() + ((Point2D)vertices.get(3)).getX()) / 2), ((((Point2D)vertices.get(1)).getY() + ((Point2D)vertices.get(3)).getY()) / 2));
                    vertices.remove(3);
                    vertices.remove(2);

                    if ((inReplyTo != null) && "group".equals (replyType)) {
                        linkedTo = inReplyTo;
                        inReplyTo = null;
                    }
                }
            }
        } else if (source.tag.equals ("caret")) {
            // Two rect corners become three points: a midpoint is inserted between them, and the
            // last point is moved to the first point's height. For example, (0,0),(10,6) becomes
            // (0,0),(5,3),(10,0).
            String rect = ((source.attributes != null) ? (String) source.attributes.getAttribute ("rect") : null);

            if (rect != null) {
                vertices = parseCoordList(rect, origin, scale);
                if (vertices.size() == 2) {
                    // Insert a vertex at the midpoint
                    vertices.insertElementAt(new Point2D.Double(((((Point2D)vertices.get(0)).getX() + ((Point2D)vertices.get(1)).getX()) / 2), ((((Point2D)vertices.get(0)).getY() + ((Point2D)vertices.get(1)).getY()) / 2)), 1);

                    // Move the last vertex to the height of the first
                    ((Point2D) vertices.get(2)).setLocation(((Point2D)vertices.get(2)).getX(), ((Point2D)vertices.get(0)).getY());
                }
            }
        }

        // The display name includes the report name when visionType is 1 to 5, and that full name
        // is what gets compared with the page and the present names.
        String subject = getDisplayName();
        this.subjectMatches = (Settings.normalizeName(currentPage).equals(Settings.normalizeName(subject)));

        // Duplicate unless the subject is among the given names
        if (present != null) {
            this.duplicate = true;
            for (Enumeration e = present.elements(); e.hasMoreElements();) {
                String element = (String) e.nextElement();
                if (Settings.normalizeName(element).equals(Settings.normalizeName(subject))) {
                    this.duplicate = false;
                    // Returning here ends the constructor, so any step added below this loop would
                    // be skipped whenever a name matches.
                    return;
                }
            }
        }
    }

    public final boolean isStale() {
        return stale;
    }

    /**
     * Linked annotations use their root's popup, so they are never eligible themselves.
     */
    public final boolean isPopupEligible() {
        return hasPopup && !hasParent();
    }

    /**
     * dirty takes the value of persisted. An annotation that was never saved has nothing to write
     * when removed, while a saved one must save its deletion. A dialog that is showing is hidden.
     */
    private void markRemoved() {
        deleted = true;
        dirty = persisted;
        modDate = new Date();
        popupOpen = false;

        if (dialog != null) {
            positionDialog(false);
        }
    }

    /**
     * Marks the related annotations from the page view, and for a non-reply also its replies, then
     * marks this annotation if neither list included it, and notifies the host once. Without a
     * page view both lists are empty, so only this annotation is marked.
     */
    public final void removeAnnotation() throws Exception {
        Vector statusMasters = getRelatedAnnotations();

        for (int i = 0; i < statusMasters.size(); i++) {
            ((Annotation)statusMasters.get(i)).markRemoved();
        }

        if (inReplyTo == null) {
            Vector xReplies = getReplies();

            for (int i = 0; i < xReplies.size(); i++) {
                ((Annotation)xReplies.get(i)).markRemoved();
            }
        }

        // The lists above may already have included this annotation
        if (!deleted) {
            markRemoved();
        }

        notifyChanged();
    }

    /**
     * Reads x,y pairs given in points and converts each to millimetres as value / scale / 72 *
     * 25.4. x is added to offset.x, and y is subtracted from offset.y so the axis flips. It
     * returns the bounding box, with start holding the minimum and end the maximum. For example,
     * with scale 1 and offset (0,297), the pair 72,72 gives (25.4, 271.6).
     */
    private static Bounds parseRect(String aspectSet, Point2D.Double offset, Point2D.Double scale) {
        Bounds result = new Bounds();

        // Comma-separated list of coordinates in points
        CharTokenizer e = new CharTokenizer(aspectSet, ',');

        result.start.x = (Double.parseDouble((String)e.nextElement()) / scale.x / 72 * 25.4) + offset.x;
        result.start.y = offset.y - (Double.parseDouble((String)e.nextElement()) / scale.y / 72 * 25.4);

        result.end.x = result.start.x;
        result.end.y = result.start.y;

        while (e.hasMoreElements()) {
            double x = (Double.parseDouble((String)e.nextElement()) / scale.x / 72 * 25.4) + offset.x;
            double y = offset.y - (Double.parseDouble((String)e.nextElement()) / scale.y / 72 * 25.4);

            if (x < result.start.x) result.start.x = x;
            if (y < result.start.y) result.start.y = y;

            if (x > result.end.x) result.end.x = x;
            if (y > result.end.y) result.end.y = y;
        }

        return result;
    }

    private static Bounds parseRectAttr(Block source, Point2D.Double offset, Point2D.Double scale) {
        String rect = (String) source.attributes.getAttribute ("rect");
        if (rect == null) {
            rect = (String) source.attributes.getAttribute ("coords");
        }

        return parseRect (rect, offset, scale);
    }

    /**
     * Uses the same conversion as parseRect but keeps every point in order; a trailing x without
     * its y is dropped.
     */
    private static Vector parseCoordList(String coords, Point2D.Double offset, Point2D.Double scale) {
        Vector v = new Vector();

        CharTokenizer e = new CharTokenizer(coords, ',');
        for (; e.hasMoreElements();) {
            String x = (String) e.nextElement();
            if (!e.hasMoreElements()) {
                break;
            }

            String y = (String) e.nextElement();

            double xd = (Double.parseDouble (x) / scale.x / 72 * 25.4) + offset.x;
            double yd = offset.y - (Double.parseDouble (y) / scale.y / 72 * 25.4);
            Point2D.Double point = new Point2D.Double (xd, yd);
            v.add(point);
        }

        return v;
    }

    // Parses a list of "x1,y1;x2,y2;x3,y3..."
    private static Vector parseVertices(String nodes, Point2D.Double offset, Point2D.Double scale) {
        Vector v = new Vector();

        // Vertices are separated by semicolon
        CharTokenizer e = new CharTokenizer(nodes, ';');
        for (; e.hasMoreElements();) {
            String path = (String) e.nextElement();

            // 1 inch = 72 points
            // 1 inch = 25.4 millimeters
            //
            CharTokenizer e2 = new CharTokenizer(path, ',');
            double x = (Double.parseDouble((String)e2.nextElement()) / scale.x / 72 * 25.4) + offset.x;
            double y = offset.y - (Double.parseDouble((String)e2.nextElement()) / scale.y / 72 * 25.4);

            v.add(new Point2D.Double (x, y));
        }

        return v;
    }

    // Collects the vertices of all text children containing a comma
    private static Vector parseInkText(Block xgroup, Point2D.Double offset, Point2D.Double scale) {
        Vector result = new Vector();

        for (Enumeration e = xgroup.children.elements(); e.hasMoreElements();) {
            Object o = e.nextElement();

            if (!(o instanceof TextNode)) {
                continue;
            }

            TextNode textNode = (TextNode) o;
            if (textNode.text.indexOf (',') != -1) {
                result.addAll(parseVertices(textNode.text, offset, scale));
            }
        }

        return result;
    }

    private static Vector parseInkGroup(Block xvertices, Point2D.Double offset, Point2D.Double scale) {
        return parseInkText (xvertices, offset, scale);
    }

    // Strokes of the gestures are separated by null entries
    //
    private static Vector parseInkList(Block xinklist, Point2D.Double offset, Point2D.Double scale) {
        Vector xgestures = xinklist.findChildren ("gesture");
        Vector points   = null;

        if (xgestures != null) {
            points = new Vector();

            for (Enumeration f = xgestures.elements(); f.hasMoreElements();) {
                Block b = (Block) f.nextElement();
                points.addAll(parseInkText(b, offset, scale));

                if (f.hasMoreElements()) {
                    points.add(null);
                }
            }
        }

        return points;
    }

    // Random alphanumeric id of 22 characters
    //
    public static String randomId() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 22; i++) {
            int n = (int)(Math.random() * 62);
            if (n < 10) {
                n += '0';
            } else if (n < 36) {
                n += 'A' - 10;
            } else {
                n += 'a' - 36;
            }

            sb.append ((char) n);
        }

        return sb.toString();
    }

    /**
     * When true, dialog coordinates are shifted between the image pane's screen origin and the
     * page view's screen origin; positionDialog and onDialogMoved apply opposite shifts.
     */
    private boolean isMultiPane() {
        return CodeChecks.isFive(pageView.annotations.getViewMode()) || (pageView.annotations.getPaneCount() != 0);
    }

    /**
     * Places the popup dialog at popupPosition in screen terms. It hides the dialog when there is
     * no popup, when the popup is closed or inactive, or when the bounds have scrolled out of view
     * and the annotation is not related to the selection. The dialog must exist whenever
     * lastDialogLocation is set, and pageView must be set when active is true.
     */
    final void positionDialog (boolean active) {
        if (!hasPopup || !popupOpen || !active) {
            if (lastDialogLocation != null) {
                dialog.setVisible(false);
                lastDialogLocation = null;
            }

            return;
        }

        ChannelModel.PageLayoutSource layout = pageView.layout;

        boolean xEnabled = isRelatedTo(pageView.annotations.getSelected());

        if (!layout.view.getVisibleBounds().intersects (bounds) && !xEnabled) {
            if (lastDialogLocation != null) {
                dialog.setVisible(false);
                lastDialogLocation = null;
            }

            return;
        }

        Point point = layout.toScreen(popupPosition);

        // The point is clamped only when it has moved. Left and top are clamped first and right
        // and bottom second, so the right and bottom edges win when the dialog is larger than the
        // view.
        if ((lastDialogLocation == null) || !lastDialogLocation.equals(point)) {
            // Keep the dialog inside the view
            if (point.x < 0) point.x = 0;
            if (point.y < 0) point.y = 0;

            Dimension max = pageView.getSize();
            Dimension dialogSize = dialog.getSize();
            if ((point.x + dialogSize.width) > max.width) point.x = max.width - dialogSize.width;
            if ((point.y + dialogSize.height) > max.height) point.y = max.height - dialogSize.height;

            if (isMultiPane()) {
                Point imageLocation = pageView.imagePane.getLocationOnScreen();
                Point dialogContext = pageView.getLocationOnScreen();
                point.translate(dialogContext.x - imageLocation.x, dialogContext.y - imageLocation.y);
            }

            // If the user moved the dialog within the last 100 ms, it is left where the user put
            // it.
            if ((lastMove == null) || (lastMove.getTime() + 100) < new Date().getTime()) {
                dialog.setLocation(point);
            }
        }

        // Hide and show the dialog again of a related annotation, at most once a second
        //
        if (!JavaVersion.noDialogRefresh && xEnabled && dialog.isVisible() && ((lastMove == null) || ((lastMove.getTime() + 1000) < (new Date().getTime())))) {
            lastMove = new Date();
            // keepOpen is saved and restored around the hide, so the hide-and-show cycle leaves
            // its previous value in place.
            boolean was = dialog.keepOpen;
            dialog.setVisible(false);
            dialog.keepOpen = was;
        }

        // A dialog that was hidden (lastDialogLocation null), or one related to the selection, is
        // shown.
        if ((lastDialogLocation == null) || xEnabled) {
            dialog.setVisible(true);
        }

        // Only a new point is logged and remembered. The stored point has already been clamped and
        // shifted, which matches what onDialogMoved later compares against.
        if (point.equals(lastDialogLocation)) {
            return;
        }

        if (DebugLog.enabled) DebugLog.log ("moveDialog(): Annotation dialog position is now " + point + " before: " + lastDialogLocation + "; multipane=" + isMultiPane());
        lastDialogLocation = point;
    }

    /**
     * Accepts null, which gives an empty list, and a status element with a message, which is
     * thrown as a FormattedException carrying its text. An xfdf wrapper is unwrapped to its annots
     * child, and the result is empty when there is none. Any other tag except annots throws. Child
     * blocks are matched by tag to a subtype through the parallel arrays below, and unknown tags
     * and text nodes are skipped.
     */
    public static ItemList readAnnotations (Block xannots, int defaultType, String aclname, Vector present, boolean isLocked, Point2D.Double defaultOrigin, Point2D.Double imageSize, Date cutoffDate, ImageViewController host) throws FormattedException {
        if (xannots == null) {
            return new ItemList();
        }

        if (xannots.tag.equals ("status") && ((xannots = xannots.findChild ("message")) != null)) {
            throw new FormattedException (((TextNode)xannots.children.get(0)).text);
        }

        if (xannots.tag.equals ("xfdf") && ((xannots = xannots.findChild ("annots")) == null)) {
            return new ItemList();
        }

        if (!xannots.tag.equals ("annots")) {
            throw new FormattedException (Messages.getString ("AnnReadError"));
        }

        ItemList result = new ItemList();

        // Parallel with isubtypes: tag i maps to isubtypes[i], so "circle" gives OVAL_TYPE and
        // "strikeout" gives INK_TYPE. The first match wins, so a repeated tag never reaches its
        // later entry.
        String xsubtypes[] = {
            "text", "caret", "freeText", "freetext", "fileattachment", "highlight", "ink",
            "line", "circle", "square", "polygon", "polyline",
            "sound", "squiggly", "stamp", "strikeOut", "strikeout", "underline", "sound", "fileattachment"
        };

        int isubtypes[] = {
            NOTE_TYPE, INK_TYPE, NOTE_TYPE, RECTANGLE_TYPE, NOTE_TYPE, INK_TYPE, INK_TYPE,
            LINE_TYPE, OVAL_TYPE, RECTANGLE_TYPE, INK_TYPE, INK_TYPE,
            NOTE_TYPE, RECTANGLE_TYPE, RECTANGLE_TYPE, LINE_TYPE, INK_TYPE, INK_TYPE, NOTE_TYPE, NOTE_TYPE
        };

        for (Enumeration xe = xannots.children.elements(); xe.hasMoreElements();) {
            Object o = xe.nextElement();

            if (!(o instanceof Block)) {
                continue;
            }

            Block xannot = (Block) o;
            for (int i = 0; i < xsubtypes.length; i++) {
                if (xsubtypes[i].equals (xannot.tag)) {
                    int type = isubtypes[i];
                    result.add (new Annotation (xannot, defaultType, type, aclname, present, isLocked, defaultOrigin, imageSize, cutoffDate, host));
                    break;
                }
            }
        }

        // Re-establish links to masters and status links; links to missing annotations are dropped
        //
        for (Enumeration e = result.elements(); e.hasMoreElements();) {
            Annotation annotation = (Annotation) e.nextElement();
            if (annotation.linkedTo != null) {
                boolean connected = false;
                for (int i = 0; i < result.size(); i++) {
                    if (annotation.linkedTo.equals (((Annotation) result.get(i)).name)) {
                        if (DebugLog.enabled) DebugLog.log("readAnnotations: Re-establishing link between " + annotation.linkedTo + " and " + annotation.name);
                        annotation.attachTo ((Annotation) result.get(i));

                        connected = true;
                        break;
                    }
                }

                if (!connected) {
                    if (DebugLog.enabled) DebugLog.log("readAnnotations: Linked master: " + annotation.linkedTo + " NOT FOUND; link broken");
                    annotation.linkedTo = null;
                }
            }

            if (annotation.hasReviewState() && (annotation.inReplyTo != null)) {
                boolean connected = false;
                for (int i = 0; i < result.size(); i++) {
                    if (annotation.inReplyTo.equals (((Annotation) result.get(i)).name)) {
                        if (DebugLog.enabled) DebugLog.log("readAnnotations: Re-establishing status link between " + annotation.inReplyTo + " and " + annotation.name);

                        ((Annotation) result.get(i)).addStatusReply(annotation);
                        connected = true;
                        break;
                    }
                }

                if (!connected) {
                    if (DebugLog.enabled) DebugLog.log("readAnnotations: Status master: " + annotation.inReplyTo + " NOT FOUND; link broken");
                    annotation.inReplyTo = null;
                }
            }
        }

        return result;
    }

    /**
     * Selects this annotation through the page's annotation list and repaints only when the
     * selected annotation actually changed; a rejected selection does nothing.
     */
    final void refreshAnnotation() {
        Annotation oldw = pageView.annotations.getSelected();

        if (!pageView.annotations.select (this, true, true, false, false, false)) {
            return;
        }

        // Repaint if the selection changed
        if (oldw != pageView.annotations.getSelected()) {
            pageView.repaint();
        }
    }

    final void setPopupPosition(Point2D.Double location) {
        this.popupPosition = location;
    }

    final void setPopupSize(Point size) {
        this.popupSize = size;
    }

    /**
     * position and size are the two corners. Lines and arrows keep their start and end order
     * because the order gives their direction; other shapes call bounds.normalize(). Unchanged
     * corners return without marking the annotation modified.
     */
    final void setGeometry (Point2D.Double position, Point2D.Double size) throws Exception {
        if (position.equals (bounds.start) && size.equals (bounds.end)) {
            return;
        }

        bounds.start = position;
        bounds.end = size;

        if ((subtype != LINE_TYPE) && (subtype != ARROW_TYPE)) {
            bounds.normalize();
        }

        if (DebugLog.enabled) DebugLog.log("Annotation modified: geometry change");
        markModified();
    }

    /**
     * Collapses the bounds to a single point, as both corners become the same location.
     */
    final void setPosition(Point2D.Double location) throws Exception {
        if (location.equals (bounds.start) && location.equals (bounds.end)) {
            return;
        }

        bounds.start = location;
        bounds.end = location;

        if (DebugLog.enabled) DebugLog.log("Annotation modified: position change");

        markModified();
    }

    final void setVertices(Vector vertices) {
        this.vertices = vertices;
    }

    final Bounds getBounds() {
        return bounds;
    }

    final Vector getVertices() {
       return vertices;
    }

    private static Point2D.Double polarPoint(double angle, double distance) {
        return new Point2D.Double(distance * Math.cos(angle), distance * Math.sin(angle));
    }

    /**
     * Returns the ink vertices as held, not a copy. A plain line gives its two end points. An
     * arrow gives five points (tail, tip, first barb, tip, second barb) so a single polyline draws
     * the head. Other subtypes return null.
     */
    final Vector getPathPoints(double scaleFactor) {
        if (subtype == INK_TYPE) {
            return vertices;
        }

        if ((subtype == LINE_TYPE) || (subtype == ARROW_TYPE)) {
            Vector v2 = new Vector();

            if ((subtype == ARROW_TYPE) && noTail) {
                v2.add (bounds.end);
                v2.add (bounds.start);
            } else {
                v2.add (bounds.start);
                v2.add (bounds.end);
            }

            if (subtype == ARROW_TYPE) {
                // Arrowhead at v[1], 135 degrees to each side of the line; its length is kept
                // between 8 and 50 units once multiplied by scaleFactor
                //
                double  angleOrig   = Math.atan2 (((Point2D) v2.get(1)).getY() - ((Point2D) v2.get(0)).getY(), ((Point2D) v2.get(1)).getX() - ((Point2D) v2.get(0)).getX());
                // For example, with scaleFactor 10 the length 2 * 10 = 20 is in range and kept.
                // With scaleFactor 2 the product 4 is below 8, so the length becomes 4. With
                // scaleFactor 40 the product 80 is above 50, so it becomes 1.25. A zero
                // scaleFactor keeps 2.
                double  arrowLength = 2.0;

                if (scaleFactor != 0) {
                    if ((arrowLength * scaleFactor) > 50) {
                        arrowLength = 50 / scaleFactor;
                    } else if ((arrowLength * scaleFactor) < 8) {
                        arrowLength = 8 / scaleFactor;
                    }

                }

                // Each barb points 135 degrees away from the line's direction and is measured from
                // the tip v2[1]; the tip is added again between the barbs so the path returns to
                // it.
                Point2D.Double  p = polarPoint (angleOrig + (3 * (Math.PI / 4)), arrowLength);      p.setLocation (p.x + ((Point2D) v2.get(1)).getX(), p.y + ((Point2D) v2.get(1)).getY()); v2.add (p); v2.add (v2.get(1));
                       p = polarPoint (angleOrig - (3 * (Math.PI / 4)), arrowLength);      p.setLocation (p.x + ((Point2D) v2.get(1)).getX(), p.y + ((Point2D) v2.get(1)).getY()); v2.add (p);
            }

            return v2;
        }

        return null;
    }

    /**
     * Copies the dialog's current pixel size into popupSize. The lastMove timestamp stops
     * positionDialog from moving the dialog for the next 100 ms. The host is notified only for the
     * first popup-only change on a clean annotation.
     */
    final void getLocationSize() {
        lastMove = new Date();

        Dimension popupSizeDim = dialog.getSize();

        if ((popupSizeDim.width != popupSize.x) || (popupSizeDim.height != popupSize.y)) {
            if (DebugLog.enabled) DebugLog.log("Annotation dialog size is now " + popupSizeDim + " before: " + popupSize);

            if (popupSizeDim.width != popupSize.x) popupSize.x = popupSizeDim.width;
            if (popupSizeDim.height != popupSize.y) popupSize.y = popupSizeDim.height;

            if (!dirty && !layoutPending) {
                layoutPending = true;
                try { notifyChanged(); } catch (Exception ee) { System.out.println ("setCurrentDialogSize: " + ee); ee.printStackTrace(); }
            }
        }
    }

    /**
     * Converts a move made by the user back to page millimetres. Nothing changes if the dialog has
     * not yet been placed by positionDialog (lastDialogLocation null) or has not moved. The
     * multi-pane shift here is the reverse of the one in positionDialog.
     */
    final void onDialogMoved() {
        lastMove = new Date();

        Point dialogPosition = dialog.getLocation();

        if (dialogPosition.equals(lastDialogLocation) || (lastDialogLocation == null)) {
            return;
        }

        if (DebugLog.enabled) DebugLog.log("Annotation dialog position is now " + dialogPosition + " before: " + lastDialogLocation + "; multipane=" + isMultiPane());

        if (isMultiPane()) {
            Point imageLocation = pageView.imagePane.getLocationOnScreen();
            Point dialogContext = pageView.getLocationOnScreen();
            dialogPosition.translate(imageLocation.x - dialogContext.x, imageLocation.y - dialogContext.y);
        }

        if (popupPosition.equals(pageView.layout.toPage(dialogPosition))) {
            return;
        }

        popupPosition = pageView.layout.toPage(dialogPosition);

        if (!dirty && !layoutPending) {
            layoutPending = true;
            try { notifyChanged(); } catch (Exception ee) { System.out.println ("setCurrentPosition: " + ee); ee.printStackTrace(); }
        }

        if (pageView != null) pageView.repaint();
    }

    /**
     * Non-editable annotations are left completely untouched. modDate is refreshed on every edit,
     * but the host and the dialog are told only on the first change after the annotation was
     * clean.
     */
    public final void markModified() throws Exception {
        // Don't attempt to modify if this is read-only
        if (!isEditable()) {
            return;
        }

        this.modDate  = new Date();

        // Nothing more to do if we're already marked modified
        if (dirty) {
            return;
        }

        if (DebugLog.enabled) DebugLog.log("Annotation set to modified");

        this.dirty = true;
        notifyChanged();

        if (dialog != null) {
            dialog.showModified();
        }
    }

    /**
     * A child counts when it is pending save, unless it was deleted before ever being saved.
     */
    private boolean hasPendingChild(boolean checkLayout) {
        if (children == null) {
            return false;
        }

        for (Enumeration e2 = children.elements(); e2.hasMoreElements();) {
            Annotation a = (Annotation) e2.nextElement();

            if (a.isPendingSave (checkLayout) && (!a.isDeleted() || a.isPersisted())) {
                return true;
            }
        }

        return false;
    }

    /**
     * With checkLayout false, a change that touched only the popup also counts as pending;
     * children are checked with the same flag. Nothing is pending when the annotation does not
     * belong to the current page.
     */
    public final boolean isPendingSave(boolean checkLayout) {
        return subjectMatches && (dirty || hasPendingChild (checkLayout) || (!checkLayout && layoutPending));
    }

    public final boolean isPersisted() { return persisted; }
    public final boolean isDeleted() { return deleted; }
    public final boolean isDuplicate() { return duplicate; }

    /**
     * getHtmlContent finds a TextNode, wraps it in a one-paragraph document and stores it through
     * setRichText, so the content ends up as a contents-richtext block.
     */
    public final void setPlainText(String s) throws Exception {
        this.content = new TextNode(s);

        this.getHtmlContent();

        markModified();
    }

    // Sets the content from HTML text, and marks modified
    public final void setRichText(String r) throws Exception {
        this.setHtmlText(r, false);
    }

    private static boolean isTableTag(String tag) {
           return tag.equals("table") || tag.equals("thead") || tag.equals("th") ||
               tag.equals("tbody") || tag.equals("tr") || tag.equals("td");
    }

    private boolean isInlineTag(String tag) {
           return tag.equals("font") || isHeadingTag(tag) || isListTag(tag) ||
               tag.equals("big") || tag.equals("small") ||
               tag.equals("tt") || tag.equals("code") || tag.equals("var") ||
               tag.equals("kbd") || tag.equals("em") || tag.equals("samp") || tag.equals("strong") ||
               tag.equals("center") || tag.equals("a");
    }

    private static boolean isHeadingTag(String tag) {
        return tag.equals("h1") || tag.equals("h2") || tag.equals("h3") ||
               tag.equals("h4") || tag.equals("h5") || tag.equals("h6");
    }

    private boolean isBlockTag(String tag) {
        return tag.equals("table") || tag.equals("tr") ||
               isHeadingTag(tag) || isListTag(tag);
           }

    private static boolean isListTag(String tag) {
        return tag.equals("ol") || tag.equals("ul") || tag.equals("li");
    }

    /**
     * Walks backwards so that removals never shift positions not yet visited. Disallowed blocks
     * are dropped along with their subtree, and kept blocks lose all attributes. Inline tags, and
     * table tags outside reports, are renamed p when they are also block tags and span otherwise;
     * for example, h2 becomes p, em becomes span, and in a report td stays td. s becomes strike.
     * Text nodes are removed only when isTopLevel is false.
     */
    private void cleanChildren(Block source, boolean isReport, boolean isTopLevel) {
        for (int i2 = source.children.size() - 1; i2 >= 0; i2--) {
            Node2 child = (Node2) source.children.get(i2);
            if (child instanceof Block) {
                Block subNode = (Block) child;

                // Discard all child blocks that aren't allowed
                //
                if (!subNode.tag.equals ("p") && !subNode.tag.equals ("div") &&
                    !subNode.tag.equals ("span") && !isInlineTag(subNode.tag) &&
                    !subNode.tag.equals ("br") && !subNode.tag.equals ("nobr") &&
                    !subNode.tag.equals ("sub") && !subNode.tag.equals ("sup") &&
                    !subNode.tag.equals ("strike") && !subNode.tag.equals ("s") &&
                    !subNode.tag.equals ("b") && !subNode.tag.equals ("i") && !subNode.tag.equals ("u") &&
                    !isTableTag(subNode.tag)) {
                    if (DebugLog.enabled) DebugLog.log ("removing unsupported element: " + subNode.tag);
                    source.children.remove(i2);
                } else {
                    clearAttributes(subNode);

                    if (isInlineTag(subNode.tag) || (!isReport && isTableTag(subNode.tag))) {
                        subNode.tag = isBlockTag(subNode.tag) ? "p" : "span";
                    } else if (subNode.tag.equals("s")) {
                        subNode.tag = "strike";
                    }

                    cleanChildren(subNode, isReport, true);
                }
            } else if (!isTopLevel) {
                source.children.remove(i2);
            }
        }
    }

    private static void clearAttributes(Block subNode) {
        if (subNode.attributes.getAttributeCount() > 0) {
            subNode.attributes = new SimpleAttributeSet();
        }
    }

    /**
     * htmlBody must contain "<body": everything before it is replaced by a bare html tag, and
     * without it substring(-1) throws. Link markup is stripped before parsing. An html root is
     * renamed contents-richtext, and only its body children are kept and cleaned. Comparing the
     * old and new HTML means that setting the same text again does not mark the annotation
     * modified.
     */
    public final void setHtmlText(String htmlBody, boolean isReport) throws Exception {
        StringReader         sr;
        MarkupReader subNodeReader;

        if (DebugLog.enabled) {
            DebugLog.log("setHTMLText entry");
            DebugLog.log(htmlBody);
        }

        String html = "<html>" + htmlBody.substring(htmlBody.indexOf("<body"));
        String tagged = stripLinkTags (html);
        sr = new StringReader (tagged);
        subNodeReader = new MarkupReader (sr);

        Node2 oldNode = content;
        content = Node2.parse(subNodeReader);

        if (((Block) content).tag.equals("html")) {
            ((Block) content).tag = "contents-richtext";

            clearAttributes((Block) content);

            for (int i = ((Block) content).children.size() - 1; i >= 0; i--) {
                Block subNode = null;
                Node2 child = (Node2) ((Block) content).children.get(i);

                if ((child instanceof Block) && ((Block)child).tag.equals("body")) {
                    subNode = (Block) child;
                } else {
                    ((Block) content).children.remove(i);
                    continue;
                }

                clearAttributes(subNode);
                cleanChildren(subNode, isReport, true);
            }
        }

        String newHtml = content.toHtml();

        if (DebugLog.enabled) {
            DebugLog.log("setHTMLText exit");
            DebugLog.log(newHtml);
        }

        // If the strings don't match, we have a real change -- mark modified
        if ((oldNode == null) || !newHtml.equals(oldNode.toHtml())) {
            markModified();
        }
    }

    /**
     * Works like getHtmlContent but renders through appendHtml with a WrapState built from
     * tocOffset and hasContentsTag, and never replaces the stored content. The root's tag is html
     * only while rendering and is restored afterwards.
     */
    public final String exportText(int tocOffset) throws Exception {
        String output = "";
        if (content != null) {
            WrapState state = new WrapState(tocOffset, hasContentsTag);

            StringBuffer sb = new StringBuffer();

            if (content instanceof Block) {
                if (((Block) content).tag.equals("contents-richtext")) {
                    for (int i = ((Block) content).children.size() -1; i >= 0; i--) {
                        Node2 child = (Node2) ((Block) content).children.get(i);
                        if ((child instanceof Block) && ((Block)child).tag.equals("body")) {
                            Block body = (Block)child;

                            if (body.children.isEmpty()) {
                                return "<html><body><p></p></body></html>";
                            }
                        }
                    }

                    ((Block) content).tag = "html";
                }

                String report = content.appendHtml(sb, state);

                if (((Block) content).tag.equals("html")) {
                    ((Block) content).tag = "contents-richtext";
                }

                return wrapAllLinks (report);
            } else if (content instanceof TextNode) {
                output = content.appendHtml(sb, state);
            }
        }

        output = "<html><body><p>" + output + "</p></body></html>";

        return output;
    }

    // With onlyNearThis == -1, wraps every link in a link span and returns the text;
    // otherwise returns the link that contains the given position, or null
    /* package */ static String wrapLinks (String html, int onlyNearThis) {
        if (linkWrapping) {
            int index1 = html.toLowerCase().indexOf (HTTP_PREFIX);
            int index2 = html.toLowerCase().indexOf (HTTPS_PREFIX);

            while ((index1 != -1) || (index2 != -1)) {
                int start = (index1 != -1) ? index1 : Integer.MAX_VALUE;
                int httpsStart = (index2 != -1) ? index2 : Integer.MAX_VALUE;
                int prefixLength = HTTP_PREFIX.length();

                if (httpsStart < start) {
                    start = httpsStart;
                    prefixLength = HTTP_PREFIX.length();
                }

                // A position lookup stops once the remaining links start after the requested
                // position.
                if ((onlyNearThis != -1) && (start > onlyNearThis)) {
                    break;
                }

                // Find the first occurrence of space or <
                int o = html.indexOf (' ', start);
                int l = html.indexOf ('<', start);

                if ((l != -1) && ((o == -1) || (l < o))) {
                    o = l;
                }

                // Ignore punctuation characters at the end of the link
                //
                while ((o > start + prefixLength) && (URL_TERMINATORS.indexOf (html.charAt (o - 1)) != -1)) {
                    o--;
                }

                int end = (o == -1) ? html.length() : o;

                if ((onlyNearThis != -1) && (start <= onlyNearThis) && (onlyNearThis < end)) {
                    return html.substring(start, end);
                }

                if (onlyNearThis == -1) {
                    html = html.substring (0, start) + LINK_SPAN_OPEN + html.substring (start, end) + SPAN_CLOSE + html.substring (end);
                    end += LINK_SPAN_OPEN.length() + SPAN_CLOSE.length();
                }

                if (end == html.length()) {
                    break;
                }

                // The search resumes from end, and the offset is added back to turn each index
                // from a substring position into a position in html.
                index1 = html.substring (end).toLowerCase().indexOf (HTTP_PREFIX);
                if (index1 != -1) {
                    index1 += end;
                }

                index2 = html.substring (end).toLowerCase().indexOf (HTTPS_PREFIX);
                if (index2 != -1) {
                    index2 += end;
                }
            }
        }

        return (onlyNearThis == -1) ? html : null;
    }

    private static String wrapAllLinks (String html) {
        return wrapLinks (html, -1);
    }

    // Remove all link markup, in any of the supported orderings
    //
    private static String stripLinkTags (String html) {
        boolean changed = linkWrapping && (html != null);

        // Repeats until a full pass finds no pair. Each pass removes at most one pair of each form
        // and keeps the text between them, and a form counts only when both its opening and
        // closing strings are found. For the span form, the closing tag is searched for only after
        // the opening one.
        while (changed) {
            changed = false;

            int index1 = html.indexOf (LINK_FONT_SPAN_OPEN);
            int index2 = html.indexOf (LINK_FONT_SPAN_CLOSE);
            if ((index1 != -1) && (index2 != -1)) {
                html   = html.substring (0, index1) + html.substring (index1 + LINK_FONT_SPAN_OPEN.length(), index2) + html.substring (index2 + LINK_FONT_SPAN_CLOSE.length());
                changed = true;
            }

            index1 = html.indexOf (LINK_SPAN_FONT_OPEN);
            index2 = html.indexOf (LINK_SPAN_FONT_CLOSE);
            if ((index1 != -1) && (index2 != -1)) {
                html   = html.substring (0, index1) + html.substring (index1 + LINK_SPAN_FONT_OPEN.length(), index2) + html.substring (index2 + LINK_SPAN_FONT_CLOSE.length());
                changed = true;
            }

            index1 = html.indexOf (LINK_FONT_U_SPAN_OPEN);
            index2 = html.indexOf (LINK_SPAN_U_FONT_CLOSE);
            if ((index1 != -1) && (index2 != -1)) {
                html   = html.substring (0, index1) + html.substring (index1 + LINK_FONT_U_SPAN_OPEN.length(), index2) + html.substring (index2 + LINK_SPAN_U_FONT_CLOSE.length());
                changed = true;
            }

            index1 = html.indexOf (LINK_SPAN_OPEN);
            index2 = html.indexOf (SPAN_CLOSE, index1 + LINK_SPAN_OPEN.length());
            if ((index1 != -1) && (index2 != -1)) {
                html   = html.substring (0, index1) + html.substring (index1 + LINK_SPAN_OPEN.length(), index2) + html.substring (index2 + SPAN_CLOSE.length());
                changed = true;
            }
        }

        return html;
    }

    // Returns the link at the given position, or null
    /* package */ static String linkAt (String html, int index) {
        if ((html != null) && (index >= 0) && (index < html.length())) {
            return wrapLinks (html, index);
        }

        return null;
    }

    /**
     * For rich content it returns the HTML with links wrapped and leaves content as it was. For
     * plain text or null content it builds a one-paragraph document and stores it through
     * setRichText, so the call can change content and mark the annotation modified. For example, a
     * TextNode whose toHtml is "Hi" gives "<html><body><p>Hi</p></body></html>".
     */
    public final String getHtmlContent () throws Exception {
        String result = "";

        if (content != null) {
            if (content instanceof Block) {
                if (((Block) content).tag.equals("contents-richtext")) {
                    for (int i = ((Block) content).children.size() -1; i >= 0; i--) {
                        Node2 child = (Node2) ((Block) content).children.get(i);
                        if ((child instanceof Block) && ((Block)child).tag.equals("body")) {
                            Block body = (Block)child;

                            if (body.children.isEmpty()) {
                                return "<html><body><p></p></body></html>";
                            }
                        }
                    }

                    ((Block) content).tag = "html";
                }

                result = content.toHtml();

                // Restoring the tag is required, because getHtmlContent and exportText recognise
                // rich content only by the contents-richtext tag.
                if (((Block) content).tag.equals("html")) {
                    ((Block) content).tag = "contents-richtext";
                }

                return wrapAllLinks (result);
            } else if (content instanceof TextNode) {
                result = content.toHtml();
            }
        }

        // Plain text is converted to rich text
        result = "<html><body><p>" + result + "</p></body></html>";

        if (DebugLog.enabled) DebugLog.log("Annotation modified (structure change)");
        setRichText(result);

        return result;
    }

    /**
     * SimpleDateFormat's Z produces an offset such as +0100. An apostrophe is inserted before its
     * last two digits and another is appended, giving +01'00', and "D:" is prefixed; parseDate
     * reverses these steps.
     */
    private static String formatPdfDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat ("yyyyMMddHHmmssZ");
        StringBuffer     b   = new StringBuffer (sdf.format (date));

        // Inserts time zone offset separator
        int len = b.length();
        b.insert (len - 2, '\'');
        b.append ('\'');

        return "D:" + b.toString();
    }

    // Converts mm to points (1/72 inch)
    private static String formatPoint(double x, double y) {
        // For example, 25.4 mm gives 72.0.
        return "" + (x / 25.4 * (72)) + "," + (y / 25.4 * (72));
    }

    /**
     * The inverse of the reading conversion when size equals the scale used while reading: the
     * offset is subtracted, y is flipped, and the value is multiplied by size before converting to
     * points.
     */
    private static String formatRelativePoint(Point2D.Double r, Point2D.Double offset, Point2D.Double size) {
        return formatPoint ((r.x - offset.x) * size.x, (offset.y - r.y) * size.y);
    }

    /**
     * The lower-left corner is written first. Because y is flipped, end.y, the larger millimetre
     * value, gives the smaller point y.
     */
    private static String formatRect(Bounds r, Point2D.Double offset, Point2D.Double size) {
        return formatPoint ((r.start.x - offset.x) * size.x, (offset.y - r.end.y) * size.y) + "," +
               formatPoint ((r.end.x - offset.x) * size.x, (offset.y - r.start.y) * size.y);
    }

    /**
     * A null entry closes one gesture and opens the next, unless it is the last entry. Points
     * within a gesture are separated by semicolons, the form parseVertices reads back.
     */
    private static String formatInkList(Vector inkList, Point2D.Double offset, Point2D.Double size) {
        StringBuffer result = new StringBuffer("<inklist><gesture>");

        boolean     empty = true;
        for (int i = 0; i < inkList.size(); i++) {
            Point2D.Double point = (Point2D.Double) inkList.get(i);

            if (point != null) {
                if (!empty) {
                    result.append(";");
                }

                result.append(formatPoint ((point.x - offset.x) * size.x, (offset.y - point.y) * size.y));
                empty = false;
            } else if (i < inkList.size() - 1) {
                result.append("</gesture><gesture>");
                empty = true;
            }
        }

        result.append("</gesture></inklist>");
        return result.toString();
    }

    /**
     * Converts the pixel size to millimetres at 96 dpi; for example, 200 pixels gives about 52.92
     * mm.
     */
    private Point2D popupBottomRight() {
        return new Point2D.Double(popupPosition.x + popupSize.x / 96.0 * 25.4, popupPosition.y + popupSize.y / 96.0 * 25.4);
    }

    /**
     * Marks the annotation persisted as soon as it is called, so a later removal is saved as a
     * deletion. Lines and arrows both write a line element with start and end points, and arrows
     * add head and tail styles from noTail. Highlights with vertices write their four bounds
     * corners as coords. The popup rect is written from popupPosition and popupBottomRight.
     */
    final synchronized String toXfdfString(Point2D.Double offset, Point2D.Double size) {
        persisted = true;

        Point2D bottomRight = popupBottomRight();

        return "<" + SUBTYPE_NAMES[subtype] + " page=\"0\"" +

            " rect=\"" + formatRect(bounds, offset, size) + "\"" +

            (name == null ? "" : (" name=\"" + TextNode.escape(name) + "\"")) +
            (inReplyTo == null ? "" : (" inreplyto=\"" + TextNode.escape(inReplyTo) + "\"")) +
            (linkedTo == null ? "" : (" linkedto=\"" + TextNode.escape(linkedTo) + "\"")) +

            ((stateModel == null || state == null)
                ? ""
                : (" statemodel=\"" + TextNode.escape(stateModel) + "\"" + " state=\"" + TextNode.escape(state) + "\"")) +

            (title == null ? "" : (" title=\"" + TextNode.escape(title) + "\"")) +
            (subject == null ? "" : (" subject=\"" + TextNode.escape(subject) + "\"")) +
            (colorHex == null ? "" : (" color=\"" + TextNode.escape(colorHex) + "\"")) +

            (icon == null ? "" : (" icon=\"" + TextNode.escape(icon) + "\"")) +

            (flags == null ? "" : (" flags=\"" + TextNode.escape(flags) + "\"")) +

            ((subtype != LINE_TYPE && subtype != ARROW_TYPE) ? "" : (" start=\"" + formatRelativePoint(bounds.start, offset, size) + "\"")) +
            ((subtype != LINE_TYPE && subtype != ARROW_TYPE) ? "" : (" end=\"" + formatRelativePoint(bounds.end, offset, size) + "\"")) +
            (subtype == ARROW_TYPE ? (noTail ? " IT=\"LineArrow\" head=\"OpenArrow\" tail=\"None\"" : " IT=\"LineArrow\" head=\"None\" tail=\"OpenArrow\"") : "") +
            (creationDate == null ? "" : (" creationdate=\"" + formatPdfDate(creationDate) + "\"")) +
            (modDate == null ? "" : (" date=\"" + formatPdfDate(getModDate()) + "\"")) +
            (subtype == HIGHLIGHT_TYPE && vertices != null ? (" coords=\"" + formatRelativePoint(bounds.start, offset, size) + "," + formatRelativePoint(new Point2D.Double(bounds.end.x, bounds.start.y), offset, size) + "," + formatRelativePoint(new Point2D.Double(bounds.start.x, bounds.end.y), offset, size) + "," + formatRelativePoint(bounds.end, offset, size) + "," + "\"") : "") +

            ">" + (content == null ? "" : content.toHtml()) +

            (subtype == INK_TYPE && vertices != null?formatInkList(vertices, offset, size):"") +

            "<popup rect=\""    + formatPoint ((popupPosition.x - offset.x) * size.x, (offset.y - bottomRight.getY()) * size.y) + "," +
                                  formatPoint ((bottomRight.getX() - offset.x) * size.x, (offset.y - popupPosition.y) * size.y) + "\"" +
            " open=\"" + (popupOpen ? "yes" : "no") +
            "\" " +
            "page=\"0\"" + " />" +
            "</" + SUBTYPE_NAMES[subtype] + ">";
    }

    /**
     * Without a page view the list is empty. Every collected member after the first is given this
     * annotation's page view, so removeAnnotation can act on it.
     */
    public final Vector getRelatedAnnotations() { Vector members = new Vector(); if (pageView != null) pageView.annotations.collectRelated (this, members, false); if (members.size() > 1) for (int i = 1; i < members.size(); i++) ((Annotation) members.get(i)).pageView = pageView; return members; }
    /**
     * Returns null when no status reply was ever registered.
     */
    public final Collection getStatusReplies() { return (statusReplies == null) ? null : statusReplies.values(); }

    private Vector getReplies() {
        Vector result = new Vector();

        if (pageView != null) {
            pageView.annotations.collectReplies (this, result);
        }

        return result;
    }

    public final boolean isFocused() {
        return (pageView != null) && (pageView.annotations.getFocused() == this);
    }

    /**
     * The reply shares this annotation's bounds and subtype, names it as master, and is titled
     * with its label number and the current user name. When clearText is true, the reply's text is
     * set from this annotation's HTML as report text; otherwise it gets the "AnnReply" message.
     * pageView must be set.
     */
    public final Annotation createReply(boolean clearText) throws Exception {
        String blank = clearText ? "" : Messages.getString("AnnReply");

        Annotation reply = new Annotation(bounds, null, blank, subtype, pageView.settings.getUserName(), name, getLabelNumber(), false, host, pageView.settings);
        reply.pageView = pageView;

        if (clearText) {
            reply.setHtmlText(getHtmlContent(), true);
        }

        pageView.annotations.add(reply);

        return reply;
    }

    public final boolean isReply() {
        return (inReplyTo != null) && !hasReviewState();
    }

    public final boolean hasReviewState() {
        return (state != null) && "Review".equals(stateModel);
    }

    /**
     * A later reply under the same normalized display name replaces the earlier one.
     */
    private void addStatusReply(Annotation value) {
        if (statusReplies == null) {
            statusReplies = new HashMap();
        }

        statusReplies.put (Settings.normalizeName(value.getDisplayName()), value);
    }

    /**
     * An out-of-range index returns null without changing anything.
     */
    public final Annotation setStatusByIndex(int index, String reviewer, Settings helper) throws Exception {
        if ((index < 0) || (index >= STATE_NAMES.length)) {
            return null;
        }

        return setStatus(STATE_NAMES[index], reviewer, helper);
    }

    /**
     * Keeps one status reply per reviewer. A new reply is created, given plain text, registered
     * and added to the page's list. An existing reply gets the new state and text, and is notified
     * about explicitly only if it was already dirty, because in that case setPlainText does not
     * notify again. The dialog is closed in both cases.
     */
    private Annotation setStatus(String statusText, String reviewer, Settings helper) throws Exception {
        String replyText = Messages.format("AnnStatusSetByText", new Object[] { Messages.getString ("AnnStatus" + statusText), reviewer });

        Annotation result = null;

        // Status replies are kept per reviewer
        if (statusReplies == null) {
            statusReplies = new HashMap();
        } else {
            result = (Annotation) statusReplies.get (Settings.normalizeName(reviewer));
        }

        Annotation statusReply = result;

        if (statusReply == null) {
            statusReply = new Annotation(bounds, null, "", subtype, reviewer, name, getLabelNumber(), false, this.host, helper);
            statusReply.setPlainText(replyText);

            statusReply.pageView = pageView;
            statusReplies.put (Settings.normalizeName(reviewer), statusReply);
            statusReply.stateModel = REVIEW_STATE;
            statusReply.state      = statusText;

            pageView.annotations.add (statusReply);
            notifyChanged();
        } else {
            statusReply.stateModel = REVIEW_STATE;
            statusReply.state      = statusText;

            boolean currentState   = statusReply.dirty;
            statusReply.setPlainText (replyText);

            if (currentState) {
                notifyChanged();
            }
        }

        closeDialog();
        return statusReply;
    }

    /**
     * Looks the reviewer up by normalized name; it returns null when there are no status replies
     * or none from that reviewer.
     */
    public final String getStatusOf (String reviewer) {
        if (statusReplies == null) {
            return null;
        } else {
            Annotation statusReply = (Annotation) statusReplies.get (Settings.normalizeName(reviewer));
            return (statusReply == null) ? null : statusReply.state;
        }
    }

    /**
     * A null value asks whether any status reply exists at all.
     */
    public final boolean hasStatus (String value) {
        if (statusReplies == null) {
            return false;
        }

        if (value == null) {
            return true;
        }

        for (Annotation statusReply : (Collection<Annotation>) statusReplies.values()) {
            if (value.equals (statusReply.state)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when any status reply holds a state other than None.
     */
    public final boolean hasAnyStatus() {
        if (statusReplies == null) {
            return false;
        }

        for (Annotation statusReply : (Collection<Annotation>) statusReplies.values()) {
            String stateValue   = statusReply.state;

            if (!stateValue.equals (NONE_STATE)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when any status reply still has an unsaved change.
     */
    public final boolean hasOpenStatus() {
        if (statusReplies == null) {
            return false;
        }

        for (Annotation statusReply : (Collection<Annotation>) statusReplies.values()) {
            if (statusReply.isPendingSave(true)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Closes the popup, hides and disposes the dialog, and clears the page's active annotation.
     * The dialog must exist; marking the annotation deleted is left to removeAnnotation.
     */
    public final void deleteAnnotation() {
        setOpen (false);
        positionDialog (false);
        dialog.dispose();
        dialog = null;

        pageView.annotations.setActive(null);
    }

    /**
     * Only the first popup-only change on a clean annotation notifies the host.
     */
    public final void setOpen(boolean open) {
        if (popupOpen == open) {
            return;
        }

        this.popupOpen = open;

        if (!dirty && !layoutPending) {
            layoutPending = true;
            try { notifyChanged(); } catch (Exception ee) { System.out.println ("setIsOpen: " + ee); ee.printStackTrace(); }
        }
    }

    /**
     * Only ordinary (visionType 0), unlocked annotations that belong to the current page can be
     * edited.
     */
    public final boolean isEditable() {
        return subjectMatches && !locked && (visionType == 0);
    }

    public final boolean canReply() {
        return isEditable() && (!restrictReplies || !isPersisted());
    }

    public final boolean isLocked() {
        return locked;
    }

    /**
     * Passes the page view on to linked children and status replies, which cannot otherwise reach
     * the page's annotation list.
     */
    public final void attachHost(ChannelModel pageView) {
        this.pageView = pageView;

        if (children != null)
            for (Enumeration e = children.elements(); e.hasMoreElements();) {
                Annotation a = (Annotation) e.nextElement();
                a.pageView = pageView;
            }

        if (statusReplies != null && statusReplies.values() != null) {
            Object [] a = statusReplies.values().toArray();
            for (int i = 0; i < a.length; i++) {
                Annotation statusReply = (Annotation) a[i];
                statusReply.pageView = pageView;
            }
        }
    }

    public final ChannelModel getPageView() {
        return pageView;
    }

    /**
     * Formats with the localized "AnnCommDate" pattern and capitalizes the first character.
     */
    private static String formatCommentDate (Date d) {
        SimpleDateFormat df = new SimpleDateFormat (Messages.getString("AnnCommDate"), Messages.getLocale());
        StringBuffer temp = new StringBuffer (df.format (d));
        temp.replace (0, 1, temp.substring (0, 1).toUpperCase());
        return temp.toString();
    }

    /**
     * Flat text over 140 characters is cut to 128 characters plus "...", so 200 characters give
     * 131.
     */
    private String getShortText() {
        if (content == null) return ("");

        String target = content.toFlatText().trim();
        if (target.length() > 140) {
            return (target.substring (0, 128) + "...");
        } else {
            return (target);
        }
    }

    /**
     * A missing date is filled with the current time on first read. The method returns the latest
     * of its own date and the dates of its non-deleted children, taken recursively.
     */
    public final Date getModDate() {
        if (this.modDate == null)
            this.modDate = new Date();

        if (children == null) return this.modDate;

        Date max = this.modDate;
        for (int i = 0; i < children.size(); i++) {
            Annotation a = (Annotation) children.get(i);
            if (!a.deleted && a.getModDate().after(max)) {
                max = a.getModDate();
            }
        }

        return max;
    }

    /**
     * The earliest of its own creation date and those of its non-deleted children; a missing date
     * is set to now.
     */
    public final Date getCreationDate() {
        if (this.creationDate == null)
            this.creationDate = new Date();

        if (children == null) return this.creationDate;

        Date min = this.creationDate;
        for (int i = 0; i < children.size(); i++) {
            Annotation a = (Annotation) children.get(i);
            if (!a.deleted && a.getCreationDate().before(min)) {
                min = a.getCreationDate();
            }
        }

        return min;
    }

    /**
     * Reports only pending root annotations. A deleted annotation produces text only if it had
     * been saved before, so one added and then deleted reports nothing; the "AnnCommDeleted2" form
     * is used when the latest date differs from the creation date. Saved annotations report a
     * modification and unsaved ones an addition.
     */
    public final String getCommentSummary() {
        if (!isPendingSave(true)) {
            // Nothing to report
            return null;
        }

        // Only root annotations are reported
        if (hasParent()) {
            return null;
        }

        String sid = Messages.getString (inReplyTo != null ? "AnnCommReply" :
                        subtype == RECTANGLE_TYPE ? "AnnCommRect" :
                        subtype == OVAL_TYPE ? "AnnCommOval" :
                        subtype == HIGHLIGHT_TYPE ? "AnnCommHighlight" :
                        subtype == INK_TYPE ? "AnnCommFreehand" :
                        subtype == LINE_TYPE ? "AnnCommLine" :
                        subtype == ARROW_TYPE ? "AnnCommArrow" :
                        "AnnCommNote");

        if (getLabelNumber() != null) sid = sid + " (" + getLabelNumber() + ")";
        String text = getShortText();

        Date date = getModDate();

        return deleted
                ? (!persisted
                    ? null
                    : Messages.format(date.equals(creationDate) ? "AnnCommDeleted" : "AnnCommDeleted2", new Object [] { sid, text, pageView.settings.getUserName(), getDisplayName(), formatCommentDate(creationDate), formatCommentDate(date) }))
                : (persisted
                        ? Messages.format("AnnCommModded",  new Object [] { sid, text, pageView.settings.getUserName(), getDisplayName(), formatCommentDate(creationDate), formatCommentDate(date) })
                        : Messages.format("AnnCommAdded", new Object [] { sid, text, getDisplayName(), formatCommentDate(creationDate) }));
    }

    /**
     * Delegates to the root's getReplyNumber with this annotation as the reply to find.
     */
    public final String getLabel (boolean dash) {
        return getReplyNumber (this, dash);
    }

    /**
     * Linked annotations use their root's number. A title such as "12 Reviewer" gives "12", while
     * "0 Reviewer", "Reviewer" or "x Reviewer" give null.
     */
    private String getLabelNumber() {
        if (parent != null) {
            return parent.getLabelNumber();
        }

        // The label number is a positive number at the start of the title
        int index;
        if ((title == null) || ((index = title.indexOf (' ')) == -1)) {
            return null;
        }

        try {
            int n = Integer.parseInt (title.substring(0, index));
            return(n <= 0 ? null : ("" + n));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Counts the root as 1, then each non-deleted child. With dash it returns this annotation's
     * position, so the second live child gives "-3" and the root gives "-1"; without dash it
     * returns the total, such as " (3)". With no live children it returns "".
     */
    private String getReplyNumber(Annotation reply, boolean dash) {
        if (parent != null) {
            return parent.getReplyNumber (reply, dash);
        }

        if (children == null) {
            return "";
        }

        int total = 1;
        int found = 1;
        for (int i = 0; i < children.size(); i++) {
            Annotation a = (Annotation) children.get(i);
            if (a.deleted) {
                continue;
            }

            total++;

            if (a == reply) {
                found = total;
            }
        }

        if (total == 1) {
            return "";
        } else if (dash) {
            return "-" + found;
        } else {
            return " (" + total + ")";
        }
    }

    private static String formatDateTime (Date d) {
        SimpleDateFormat df = new SimpleDateFormat (Messages.getString("AnnDateTime"));
        return df.format (d);
    }

    public final String getDateText() {
        return formatDateTime (getModDate());
    }

    /**
     * Produces "title: date subject" followed by the reply count when full is set.
     */
    public final String getDescription (boolean full) {
        String subject = (this.subject != null) ? this.subject : "";
        String summary  = (title != null) ? title : "";
        String date     = getDateText();
        String label    = "";

        if (full) {
            label = getLabel (false);
        }

        return summary + ": " + date + " " + subject + label;
    }

    /**
     * Uses the display name instead of the title, and "?" when that is null.
     */
    public final String getSummary (boolean full) {
        String summary = getDisplayName();
        if (summary == null) {
            summary = "?";
        }

        String date  = formatDateTime (getModDate());
        String label = "";

        if (full) {
            label = getLabel (false);
        }

        return summary + ": " + date + " " + label;
    }

    public final Color getColor() { return color; }

    public final void setColor(Color c) {
        applyColor(c, true, true);
    }

    /**
     * Color changes start at the root. A child forwards the color upward, the root recolors itself
     * and every child, and then the child's own call finds its color already equal and stops. On a
     * clean annotation the first change sets layoutPending, but the host is notified and the view
     * repainted only when onlyColorToPropagate is true.
     */
    private void applyColor(Color c, boolean onlyColorToPropagate, boolean notifyHost) {
        if (parent != null) {
            parent.applyColor(c, onlyColorToPropagate, notifyHost);
        }

        if (c.equals(color)) {
            return;
        }

        this.color = c;
        this.colorHex = toHex(c);

        closeDialog();

        if (!dirty && !layoutPending) {
            layoutPending = true;

            if (onlyColorToPropagate) {
                try { notifyChanged(); } catch (Exception ee) { System.out.println ("setColor: " + ee); ee.printStackTrace(); }
            }
        }

        // Children take the same color
        if (children != null) {
            for (Enumeration e = children.elements(); e.hasMoreElements();) {
                Annotation child = (Annotation) e.nextElement();
                child.applyColor(c, false, false);
            }
        }

        if (onlyColorToPropagate && (pageView != null)) {
            pageView.repaint();
        }
    }

    public final Color getTextColor() {
        return computeContrastColor();
    }

    /**
     * Uses weights of 0.3, 0.59 and 0.11 on red, green and blue. For example, yellow (255,255,0)
     * sums to 0.89 and gets black, while pure blue sums to 0.11 and gets white.
     */
    public final Color computeContrastColor() {
        // Black on light colors, white on dark ones
        Color c = getColor();
        float sum = 0.3F * c.getRed() / 255.0F + 0.59F * c.getGreen() / 255.0F + 0.11F * c.getBlue() / 255.0F;

        return (sum > 0.5) ? Color.black : Color.white;
    }

    /**
     * The filter is built from yellow's RGB value and the current color. Separate caches serve the
     * multi and single cases, and each is rebuilt only after the color changes, so ip is read only
     * when rebuilding.
     */
    public final Image getFilteredImage(Component component, boolean multi, ImageProducer ip) {
        if (!color.equals(filterColor)) {
            filterColor = color;
            colorFilter = new ColorReplaceFilter(this, Color.yellow.getRGB(), color.getRGB());
        }

        if (multi) {
            if (!color.equals(filterImageColor)) {
                filterImageColor = color;
                cachedFilteredImage = component.createImage(new FilteredImageSource(ip, colorFilter));
            }

            return cachedFilteredImage;
        } else {
            if (!color.equals(imageColor)) {
                imageColor = color;
                cachedImage = component.createImage(new FilteredImageSource(ip, colorFilter));
            }

            return cachedImage;
        }
    }

    /**
     * The counterpart of getLabelNumber: "12 Reviewer" gives "Reviewer", and any title not led by
     * a positive number comes back whole.
     */
    private String getTitleWithoutNumber() {
        int index;

        if ((title == null) || ((index = title.indexOf (' ')) == -1)) {
            return title;
        }

        try {
            int n = Integer.parseInt (title.substring (0, index));
            return n <= 0 ? title : title.substring (index + 1);
        } catch (NumberFormatException e) {
            return title;
        }
    }

    /**
     * Types 1 to 5 map to localized message keys; 0, 8 and any other value give null.
     */
    private String getVisionName() {
        switch (visionType) {
            case 1:                                 return Messages.getString("GVBarcode");
            case 2:                                 return Messages.getString("GVBraille");
            case 3:                                 return Messages.getString("GVSpell");
            case 4:                                 return Messages.getString("GVArtComp");
            case 5:                                 return Messages.getString("GVTextComp");
            default:                                return null;
        }
    }

    /**
     * With no report name it returns the title without its number. Otherwise it returns the report
     * name alone when the title is empty, or the report name followed by the title in parentheses,
     * such as a title "3 Scan" shown as " (Scan)".
     */
    public final String getDisplayName() {
        String visionName = getVisionName();
        String annotTitle = getTitleWithoutNumber();

        if (visionName == null) {
            return annotTitle;
        } else if ((annotTitle == null) || (annotTitle.length() == 0)) {
            return visionName;
        } else {
            return visionName + " (" + annotTitle + ")";
        }
    }

    private void notifyChanged() throws Exception {
        if (host != null) {
            host.annotationsChanged();
        }
    }

    /**
     * A type other than -1 is returned unchanged. Otherwise fixed prefixes of this.subject are
     * checked in order, and the first match wins. A subject with the company prefix is then
     * decided by how the title ends or what it contains. After that, SourceTypes.lookup is tried
     * on the source value passed in, and 8 is returned when nothing matches.
     */
    private int resolveType(int type, String subject) {
        if (type != -1) {
            return type;
        }

        int index;

        if (this.subject != null) {
            if (this.subject.startsWith("GVBarcode") || this.subject.startsWith("Barcode")) {
                return 1;
            }

            if (this.subject.startsWith("GVBraille") || this.subject.startsWith("BrailleProof")) {
                return 2;
            }

            if (this.subject.startsWith("GVSpell")) return 3;
            if (this.subject.startsWith("GVArtwork")) return 4;
            if (this.subject.startsWith("GVText")) return 5;

            if (this.subject.startsWith("Global Vision") && (title != null)) {
                if (title.endsWith("Spelling")) {
                    return 3;
                } else if (title.endsWith("Change")) {
                    return 5;
                } else if (title.contains("Difference")) {
                    return 4;
                }
            }
        }

        if (subject != null) {
            if ((index = SourceTypes.lookup(subject)) != -1) {
                return index;
            }
        }

        return 8;
    }
}
