/*
 * Holds one page's file path, version table, trim and crop boxes, scale factors and metadata. From
 * these it builds a display title, an HTML list of paths and an XML fragment. setVersion copies
 * the selected version's ViewSettings into the same fields used by getName and appendXml.
 * setTrimBox2 keeps cropBox as a separate copy of the trim box, so that applyShift can move
 * trimBox and getTrimOffset can report the difference. Scale, DPI scale and offset setters store
 * clones, and a null or (1,1) scale counts as no scale.
 */
package com.valvonex.bitmapview.client;

import java.awt.geom.Point2D;
import java.io.File;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import com.valvonex.core.DoubleRect;
import com.valvonex.core.Log;
import com.valvonex.core.Messages;
import com.valvonex.core.TextNode;

public final class Page {

    /**
     * Nearly every field is first reset to null or its default before group and filePath are set.
     * The trim box goes through setTrimBox2 without override, so cropBox receives its own copy;
     * marked becomes loaded.
     */
    public Page(ImageSource document, String group, String filePath,
            DoubleRect trimBox, boolean trimBoxShifted,
            boolean marked, Point2D.Double scale) {
        this.document = document;
        this.group = null;
        this.version = null;
        this.overridePath = null;
        this.versions = null;
        this.userBounds = null;
        this.offset = null;
        this.scale = null;
        this.dpiScale = null;
        this.pageWidth = null;
        this.pageHeight = null;
        this.pageLabel = null;
        this.sliceMin = this.sliceMax = 0;
        this.sliceLevel = -1;
        this.agingLevel = -1;
        this.appearance = null;
        this.createdDate = null;
        this.modifiedDate = null;
        this.group = group;
        this.filePath = filePath;
        this.setTrimBox2(trimBox, trimBoxShifted, false);
        this.setScale(scale);
        this.loaded = marked;
    }

    /**
     * Uses overridePath in place of filePath when set. Example: "a/x.pdf|b/y.tif" with no version
     * or postFileTitle gives "x.pdf+y.tif". A blank or paged document adds its suffix even when no
     * path is set.
     */
    final String getName(String postFileTitle) {
        String filePath = this.filePath;
        if (this.overridePath != null)
            filePath = this.overridePath;
        String title = "";
        if (filePath != null) {
            // The regex escape matches a literal vertical bar; a bare "|" would be alternation and
            // split between every character.
            String fileParts[] = filePath.split("\\u007C");
            File file = new File(fileParts[0]);
            title += file.getName();
            for (int i = 1; i < fileParts.length; i++) {
                File subfile = new File(fileParts[i]);
                title += "+" + subfile.getName();
            }
            // A version of "0", after trimming, is shown as no version, as is a version missing
            // from versions.
            if (this.version != null && !this.version.trim().equals("0") && this.versions != null) {
                ViewSettings versionSettings = (ViewSettings)this.versions.get(this.version);
                if (versionSettings != null) {
                    title += " (" + Messages.getMessage("FileVersion") + " " + this.version;
                    // The content timestamp is preferred; the modified timestamp is used only when
                    // it is null.
                    if (versionSettings.contentTimestamp != null)
                        title += " - " + versionSettings.contentTimestamp;
                    else if (versionSettings.modifiedTimestamp != null)
                        title += " - " + versionSettings.modifiedTimestamp;
                    title += ")";
                }
            }
        }
        if (postFileTitle != null) {
            File file = new File(postFileTitle);
            // The " CAD: " separator appears only when a file title precedes it, so a lone
            // postFileTitle gives just its name.
            if (title.length() > 0)
                title += " CAD: ";
            title += file.getName();
        }
        if (this.document.isBlank())
            title += " Blank Page";
        if (this.document.isPaged())
            title += " " + ImageSource.formatPageInfo(this.pageLabel, this.pageWidth,
                this.pageHeight);
        return title;
    }

    /**
     * Returns full paths, one per '|' part, as HTML lines each indented by a non-breaking space.
     * Example: "a/x|b/y" gives "<html>&nbsp;a/x<br>&nbsp;b/y</html>". With no path it returns an
     * empty string.
     */
    public final String getPaths() {
        String filePath = this.filePath;
        if (this.overridePath != null)
            filePath = this.overridePath;
        String title = "";
        if (filePath != null) {
            String fileParts[] = filePath.split("\\u007C");
            File file = new File(fileParts[0]);
            title += "<html>&nbsp;" + file.getPath();
            for (int i = 1; i < fileParts.length; i++) {
                File subfile = new File(fileParts[i]);
                title += "<br>&nbsp;" + subfile.getPath();
            }
            title += "</html>";
        }
        return title;
    }

    /**
     * Precondition: when versions is set, version must be one of its keys, because the looked-up
     * settings are used without a null check.
     */
    public final void setVersion(String version) {
        this.version = version;
        if (this.versions != null) {
            ViewSettings versionSettings =
                (ViewSettings)this.versions.get(this.version);
            this.filePath = versionSettings.label;
            this.group = versionSettings.group;
            if (versionSettings.children != null)
                this.uris = (URI[])versionSettings.children.toArray(new URI[1]);
            this.active = false;
            // Without margins the trim box and cropBox are both cleared.
            if (versionSettings.hasMargins())
                this.setTrimBox2(versionSettings.toRect(this.trimBox), versionSettings.lacksSpacing(), false);
            else
                this.setTrimBox2(null, false, false);
            // Divisors of exactly 1 on both axes store null, which hasScale and appendXml treat
            // the same as no scale.
            this.setScale(versionSettings.horizontalDivisor == 1 && versionSettings.verticalDivisor == 1 ?
                null : new Point2D.Double(versionSettings.horizontalDivisor, versionSettings.verticalDivisor));
            this.setDpiScale(versionSettings.horizontalCenter == 1 && versionSettings.verticalCenter == 1 ?
                null : new Point2D.Double(versionSettings.horizontalCenter, versionSettings.verticalCenter));
            this.setSliceLevel(versionSettings.sliceIndex);
            this.setAgingLevel(versionSettings.ageLevel);
            this.setSliceMin(versionSettings.scaleMin);
            this.setSliceMax(versionSettings.scaleMax);
            this.setPageHeight(versionSettings.pageCount);
            // Without spacing the offset is cleared.
            if (versionSettings.hasSpacing())
                this.setOffset(versionSettings.getPosition());
            else
                this.setOffset((Point2D.Double)null);
        }
    }

    public final void setOffset(Point2D.Double offset) {
        this.offset = offset != null ? (Point2D.Double)offset.clone() : null;
    }

    public final Point2D.Double getOffset() {
        return this.offset;
    }

    public final void setScale(Point2D.Double scale) {
        if (scale == null)
            this.scale = null;
        else
            this.scale = (Point2D.Double)scale.clone();
    }

    public final void setDpiScale(Point2D.Double scale) {
        if (scale == null)
            this.dpiScale = null;
        else
            this.dpiScale = (Point2D.Double)scale.clone();
    }

    public final Point2D.Double getScale() {
        return this.scale;
    }

    public final Point2D.Double getDpiScale() {
        return this.dpiScale;
    }

    /**
     * Returns false for null or exactly (1,1); for example, (1,2) returns true.
     */
    public final boolean hasScale() {
        if (this.scale == null ||
                this.scale.getX() == 1 && this.scale.getY() == 1)
            return false;
        else
            return true;
    }

    public final boolean hasDpiScale() {
        if (this.dpiScale == null ||
            this.dpiScale.getX() == 1 && this.dpiScale.getY() == 1)
            return false;
        else
            return true;
    }

    private void setSliceLevel(int sliceLevel) {
        this.sliceLevel = sliceLevel;
    }

    private int getSliceLevel() {
        return this.sliceLevel;
    }

    private void setSliceMin(double sliceMin) {
        this.sliceMin = sliceMin;
    }

    private double getSliceMin() {
        return this.sliceMin;
    }

    private void setSliceMax(double sliceMax) {
        this.sliceMax = sliceMax;
    }

    private double getSliceMax() {
        return this.sliceMax;
    }

    private void setAgingLevel(int agingLevel) {
        this.agingLevel = agingLevel;
    }

    private int getAgingLevel() {
        return this.agingLevel;
    }

    /**
     * Zero or negative is stored as null, so formatPageInfo gets null rather than 0; setPageWidth
     * below follows the same rule.
     */
    public final void setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight > 0 ? Integer.valueOf(pageHeight) : null;
    }

    public final void setPageWidth(int pageWidth) {
        this.pageWidth = pageWidth > 0 ? Integer.valueOf(pageWidth) : null;
    }

    /**
     * With override true, only trimBox and trimBoxShifted change, and cropBox and trimBoxOverride
     * keep their old values. Otherwise cropBox gets a separate copy through setRect, so a later
     * applyShift on trimBox leaves cropBox untouched.
     */
    public final void setTrimBox2(DoubleRect trimBox, boolean shifted, boolean override) {
        this.trimBox = trimBox;
        this.trimBoxShifted = shifted;
        if (Log.enabled)
            Log.log("setTrimBox(" +
                (trimBox != null ? "[" + trimBox.min + ", " + trimBox.max + "]" : "null") +
                ", " + shifted + ", " + override + ")");
        if (!override) {
            if (trimBox != null) {
                DoubleRect cropBox = new DoubleRect();
                cropBox.setRect(trimBox);
                this.cropBox = cropBox;
            }
            else
                this.cropBox =(DoubleRect)null;
            this.trimBoxOverride = shifted;
        }
    }

    /**
     * Runs at most once per shifted trim box, because the flag is cleared. While shifted, max is
     * taken as a distance in from the far edge. Example: posX 10, sizeX 100, min.x 5, max.x 20
     * gives min.x 15 and max.x 10 + 100 - 20 = 90.
     */
    void applyShift(PageState rect) {
        // If the trim box is shifted, apply the shift to the current
        // trimBox values and set the flag trimBoxShifted to false
        if (this.trimBox == null)
            return;
        if (!this.trimBoxShifted)
            return;
        this.trimBoxShifted = false;
        this.trimBox.min.x += rect.posX;
        this.trimBox.min.y += rect.posY;
        this.trimBox.max.x = rect.posX + rect.sizeX - this.trimBox.max.x;
        this.trimBox.max.y = rect.posY + rect.sizeY - this.trimBox.max.y;
    }

    /**
     * Null unless both boxes exist. Continuing the applyShift example with cropBox min.x still 5,
     * the x offset is 15 - 5 = 10.
     */
    public final Point2D.Double getTrimOffset() {
        if (this.trimBox == null || this.cropBox == null)
            return null;
        else
            return new Point2D.Double(this.trimBox.getMinX() - this.cropBox.getMinX(),
                this.trimBox.getMinY() - this.cropBox.getMinY());
    }

    /**
     * Stores userBounds only; the trimBox field and cropBox change only through setTrimBox2 and
     * applyShift.
     */
    public final void setTrimBox(DoubleRect userBounds) {
        this.userBounds = userBounds;
    }

    public final DoubleRect getTrimBox() {
        return this.userBounds;
    }

    /**
     * The <f> and <g> elements are written only when there is no usable version table; otherwise
     * each version's settings go in their own <vl> element.
     */
    public final StringBuffer appendXml(StringBuffer xml) {
        if (this.version == null || this.versions == null || this.versions.size() == 0) {
            if (this.filePath != null)
                xml.append("<f>" + TextNode.escape(this.filePath) + "</f>");
            if (this.group != null)
                xml.append("<g>" + TextNode.escape(this.group) + "</g>");
        }
        if (this.overridePath != null)
            xml.append("<d>" + TextNode.escape(this.overridePath) + "</d>");
        if (this.versions != null && this.versions.size() > 0) {
            // HashMap iteration order is unspecified, so <vl> elements may appear in any order.
            Iterator i = this.versions.keySet().iterator();
            while (i.hasNext()) {
                String version = (String)i.next();
                xml.append("<vl>");
                ViewSettings versionSettings =
                    (ViewSettings)this.versions.get(version);
                versionSettings.appendXml(xml);
                xml.append("</vl>");
            }
        }
        if (this.version != null)
            xml.append("<v>" + this.version + "</v>");
        // loaded is always written, as 1 or 0.
        xml.append("<m>" + (this.loaded ? "1" : "0") + "</m>");
        Point2D.Double scale = this.scale;
        // A scale of exactly (1,1), like null, is left out; the DPI scale below follows the same
        // rule.
        if (scale != null &&
            (scale.getX() != 1 || scale.getY() != 1)) {
            xml.append("<dx>" + scale.getX() + "</dx>");
            xml.append("<dy>" + scale.getY() + "</dy>");
        }
        scale = this.dpiScale;
        if (scale != null &&
            (scale.getX() != 1 || scale.getY() != 1)) {
            xml.append("<sx>" + scale.getX() + "</sx>");
            xml.append("<sy>" + scale.getY() + "</sy>");
        }
        if (this.appearance != null)
            xml.append("<ap>").append(this.appearance).append("</ap>");
        // Dates are written as whole seconds since the epoch; getTime() / 1000 drops the
        // milliseconds.
        if (this.createdDate != null)
            xml.append("<cts>").append(this.createdDate.getTime() / 1000).append("</cts>");
        if (this.modifiedDate != null)
            xml.append("<mts>").append(this.modifiedDate.getTime() / 1000).append("</mts>");
        return xml;
    }

    String filePath;
    String group;
    String version;
    String overridePath;
    /**
     * Keys are version strings and values are ViewSettings, as the casts in setVersion and
     * appendXml show.
     */
    HashMap versions;
    URI uris[];
    DoubleRect trimBox;
    boolean trimBoxShifted;
    /**
     * A copy of trimBox taken at the last setTrimBox2 call without override, used as the reference
     * in getTrimOffset.
     */
    DoubleRect cropBox;
    private DoubleRect userBounds;
    public Point2D.Double offset;
    public Point2D.Double scale;
    public Point2D.Double dpiScale;
    boolean trimBoxOverride;
    boolean loaded;
    boolean active;
    /**
     * Null when no positive value has been set, as the setters enforce.
     */
    Integer pageWidth;
    Integer pageHeight;
    String pageLabel;
    double sliceMin, sliceMax;
    int sliceLevel, agingLevel;
    String appearance;
    Date createdDate, modifiedDate;
    private ImageSource document;

}
