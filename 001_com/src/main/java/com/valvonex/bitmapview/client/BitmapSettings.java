/*
 * Holds the view settings for one bitmap region: position and size in document units, resolution,
 * channel mask and channel list, display mode and colors. An instance starts from defaults plus
 * whatever tags an XML stream holds. toXml writes it back, and toUrlParams turns it into server
 * query parameters, deriving the channel mask through computeColorMask. copy yields a separate
 * instance with cloned channels, and isEquivalent compares two instances on mask, mode, colors,
 * channel order and region. Each ColorChannel in channels is a copy held by this object.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Bounds;
import com.valvonex.libndy.MarkupReader;

import java.awt.Color;
import java.io.IOException;
import java.util.Vector;

final public class BitmapSettings {
	
	// Size and position of the region
	double sizeX,sizeY,posX,posY;
	// Image resolution
	double resX,resY;
	/**
	 * Bit n selects the channel whose fileIndex is n; resetDefaults sets all 64 bits, and
	 * computeColorMask derives the mask actually sent from this base value.
	 */
	long colorMask;
	boolean negate;
	boolean useVfb;
	Color overprintColor;
	DistortionParams view = new DistortionParams();
	int dmode;
	double dlevel;
	int dcm;
	/**
	 * Null until setChannels gets a non-null vector; every method in this class that walks it
	 * checks for null first.
	 */
	Vector channels = null; // Vector<ColorChannel>
	int singleSepBlack;
	boolean seamlessCheck = false;
	boolean seamlessOverlap = false;
	/**
	 * Two entries, filled from defaultHalftoneColors by resetDefaults and written as hc0 and hc1;
	 * readXml ignores hc indexes at or beyond this length.
	 */
	Color[] halftoneColors = new Color[2];
	static final Color[] defaultHalftoneColors = { Color.blue, Color.red };
	Color background;
	boolean useBackground;
	/**
	 * Null when no box was stored; toUrlParams then uses the box passed in by the caller.
	 */
	Bounds seamBox = null;
	int colorMatching;

	/**
	 * Builds a new instance field by field; channels are cloned through setChannels without
	 * resetting indexes, so channel moves and edits carry over into the copy.
	 */
	public final BitmapSettings copy(Vector newChannels) { // newChannels == null:
															// keep the current channels
		BitmapSettings res;
		res = new BitmapSettings();
		res.sizeX = this.sizeX;
		res.sizeY = this.sizeY;
		res.posX = this.posX;
		res.posY = this.posY;
		res.resX = this.resX;
		res.resY = this.resY;
		res.colorMask = this.colorMask;
		res.negate = this.negate;
		res.useVfb = this.useVfb;
		res.overprintColor = this.overprintColor;

		res.view.copyFrom(this.view);
		// The array is reallocated only if the lengths differ, then filled element by element, so
		// the two instances never share one array.
		if (res.halftoneColors.length != this.halftoneColors.length)
			res.halftoneColors = new Color[this.halftoneColors.length];
		for (int i = 0; i < this.halftoneColors.length; i++)
			res.halftoneColors[i] = this.halftoneColors[i];

		res.dmode = this.dmode;
		res.dlevel = this.dlevel;
		res.dcm = this.dcm;

		// When both newChannels and this.channels are null, setChannels returns early and the copy
		// keeps null channels.
		if (newChannels == null)
			newChannels = this.channels;

		res.setChannels(newChannels, false);

		res.singleSepBlack = this.singleSepBlack;
		res.seamlessCheck = this.seamlessCheck;
		res.seamlessOverlap = this.seamlessOverlap;

		res.seamBox = Bounds.copy(this.seamBox);

		res.useBackground = this.useBackground;
		res.background = this.background;
		res.colorMatching = this.colorMatching;

		return res;
	}

	/**
	 * Runs first in both constructors; readXml then overwrites only the tags it finds, so these
	 * values remain for everything absent from the XML. The halftone loop indexes
	 * defaultHalftoneColors in step, so it relies on halftoneColors having at most two entries.
	 */
	private void resetDefaults() {
		this.overprintColor = Color.white;
		this.view.mode = 0;
		this.useBackground = false;
		this.background = ColorIcons.getFallbackColor();

		for (int i = 0; i < this.halftoneColors.length; i++)
			this.halftoneColors[i] = defaultHalftoneColors[i];
		this.colorMask = 0xffffffffffffffffL;
		this.dlevel = 0;
		this.dcm = 0;
	}

	public BitmapSettings() {
		resetDefaults();
	}

	// The given channels are cloned
	public BitmapSettings(Vector channels, MarkupReader rXml) throws IOException {
		resetDefaults();

		// resetIndexes is true here, so each clone is reverted and put back at its fileIndex
		// before readXml applies the stored ch entries.
		setChannels(channels, true);
		readXml(rXml); // this fills only what's in the xml.
	}

	/**
	 * Starts from the stored mask and adjusts it per channel by dmode: for 0 and 10 it clears the
	 * bits of type 1 or 3 channels, and for 1 and 11 those of type 0 or 2. For any other mode, a
	 * type 2 or 3 channel whose flags share a bit with the mask gets all its flags bits set. With
	 * dmode 0, a type 1 channel at fileIndex 3 clears bit 3, value 8. The field itself is left
	 * unchanged.
	 */
	public final long computeColorMask() {
		long colorMask = this.colorMask;
		if (channels != null)
			for (int i = 0; i < channels.size(); i++) {
				ColorChannel c = new ColorChannel((ColorChannel) channels.get(i));

				switch (dmode) {
				case 0:
				case 10:
					if (c.type == 1 || c.type == 3)
						colorMask &= ~(1L << c.fileIndex);
					break;
				case 1:
				case 11:
					if (c.type == 0 || c.type == 2)
						colorMask &= ~(1L << c.fileIndex);
					break;
				default:
					if (c.type == 2 || c.type == 3)
						if ((colorMask & c.flags) != 0)
							colorMask |= c.flags;
					break;
				}
			}
		return colorMask;
	}

	/**
	 * Replaces channels with clones of the given ColorChannels; null input leaves the current list
	 * as it is. With resetIndexes, each clone is reverted and its channelIndex set to fileIndex,
	 * which undoes any move.
	 */
	private void setChannels(Vector newChannels, boolean resetIndexes) {
		if (newChannels == null)
			return;

		channels = new Vector(newChannels.size());
		for (int i = 0; i < newChannels.size(); i++) {
			ColorChannel c = new ColorChannel((ColorChannel) newChannels.get(i));
			if (resetIndexes) {
				// restore the channel's original state and position
				c.revert();
				c.channelIndex = c.fileIndex;
			}
			channels.add(c);
		}
	}

	/**
	 * Writes every scalar setting as a flat run of tags named as readXml expects, colors as getRGB
	 * integers and the seam box only when one is set.
	 */
	public final String toXml() {
		StringBuffer sb;
		sb = new StringBuffer();

		sb.append("<sizex>" + this.sizeX + "</sizex>");
		sb.append("<sizey>" + this.sizeY + "</sizey>");
		sb.append("<posx>" + this.posX + "</posx>");
		sb.append("<posy>" + this.posY + "</posy>");
		sb.append("<resx>" + this.resX + "</resx>");
		sb.append("<resy>" + this.resY + "</resy>");
		sb.append("<negate>" + (this.negate ? "1" : "0") + "</negate>");
		sb.append("<vfb>" + (this.useVfb ? "1" : "0") + "</vfb>");
		sb.append("<colormask>" + this.colorMask + "</colormask>");
		sb.append("<seamlesscheck>" + (this.seamlessCheck ? "1" : "0") + "</seamlesscheck>");
		sb.append("<seamlessoverlap>" + (this.seamlessOverlap ? "1" : "0") + "</seamlessoverlap>");
		if (this.seamBox != null)
			sb.append("<seambox>" + "<min>" + "<x>" + seamBox.min.x + "</x>" + "<y>" + seamBox.min.y + "</y>"
					+ "</min>" + "<max>" + "<x>" + seamBox.max.x + "</x>" + "<y>" + seamBox.max.y + "</y>" + "</max>"
					+ "</seambox>");

		// Written as a packed getRGB integer; readXml rebuilds it with new Color(int), which
		// ignores the alpha byte.
		sb.append("<opc>" + this.overprintColor.getRGB() + "</opc>");

		sb.append("<viewx>" + this.view.toXml() + "</viewx>");

		for (int i = 0; i < this.halftoneColors.length; i++)
			sb.append("<hc" + i + ">" + this.halftoneColors[i].getRGB() + "</hc" + i + ">");

		sb.append("<dmode>" + dmode + "</dmode>");
		sb.append("<dlevel>" + dlevel + "</dlevel>");
		sb.append("<dcm>" + dcm + "</dcm>");
		sb.append("<ebgc>" + (this.useBackground ? "1" : "0") + "</ebgc>");
		sb.append("<ibgc>" + this.background.getRGB() + "</ibgc>");

		sb.append("<ssb>" + this.singleSepBlack + "</ssb>");

		sb.append("<cm>" + this.colorMatching + "</cm>");

		// only channels that were modified or moved are stored
		if (channels != null)
			for (int i = 0; i < channels.size(); i++) {
				ColorChannel c = (ColorChannel) channels.get(i);
				// A channel is skipped only when it is unmodified and still at its file position;
				// either change alone is enough to write it.
				if (!c.isModified())
					if (c.channelIndex == c.fileIndex)
						continue;
				sb.append(c.toXml());
			}

		return sb.toString();
	}

	/**
	 * Each parameter is prefixed with & and left out at its default: colorModel 1, colorMatching
	 * 0, singleSepBlack 1, white overprint, view mode 0, the fallback background, default halftone
	 * colors and dlevel 0. The region goes out as corners: pos (10,20) with size (5,5) gives
	 * x1=10, y1=20, x2=15, y2=25, and only resX is sent as res.
	 */
	public final String toUrlParams(int colorModel, Bounds seamDialog) throws Exception {
		StringBuffer sb;
		sb = new StringBuffer("");

		// Add region info
		sb.append("&x1=" + posX + "&y1=" + posY + "&x2=" + (posX + sizeX) + "&y2=" + (posY + sizeY) + "&res=" + resX);
		sb.append("&color=" + computeColorMask());

		if (colorModel != 1)
			sb.append("&colormodel=" + colorModel);

		if (colorMatching != 0)
			sb.append("&colormatching=" + colorMatching);

		if (this.seamlessCheck) {
			// seamBox takes priority; seamDialog is used only when no box was stored.
			Bounds box = (seamBox != null ? seamBox : seamDialog);
			sb.append("&seamless=1&mx1=" + box.min.x + "&mx2=" + box.max.x + "&my1=" + box.min.y + "&my2=" + box.max.y);
			if (this.seamlessOverlap)
				sb.append("&seamoverlap=1");
		}

		if (negate)
			sb.append("&negate=1");

		if (singleSepBlack != 1)
			sb.append("&singlesepblack=" + singleSepBlack);

		if (!overprintColor.equals(Color.white)) {
			// Packs red in the low byte and blue in the high byte, the reverse of getRGB: pure red
			// gives 255 and pure blue 16711680.
			int b = (overprintColor.getBlue() * 65536) + (overprintColor.getGreen() * 256) + overprintColor.getRed();
			sb.append("&overprint=" + b);
		}

		if (view.mode != 0)
			sb.append(view.toQueryString());

		// getBackground returns the fallback whenever useBackground is off, so a disabled
		// background never adds a parameter.
		if (!getBackground().equals(ColorIcons.getFallbackColor())) {
			int b = (background.getBlue() * 65536) + (background.getGreen() * 256) + background.getRed();
			sb.append("&background=" + b);
		}

		for (int i = 0; i < halftoneColors.length; i++)
			if (!halftoneColors[i].equals(defaultHalftoneColors[i])) {
				int b = (halftoneColors[i].getBlue() * 65536) + (halftoneColors[i].getGreen() * 256)
						+ halftoneColors[i].getRed();
				sb.append("&hc" + i + "=" + b);
			}

		// some local modes map to other server modes
		if (this.dmode == 10)
			sb.append("&dmode=0");
		else if (this.dmode == 11)
			sb.append("&dmode=1");
		else if (this.dmode == 9)
			sb.append("&dmode=7");
		else if (this.dmode == 8)
			sb.append("&dmode=7&dor=6");
		else if (this.dmode != 0 && !CodeChecks.isFive(this.dmode))
			sb.append("&dmode=" + dmode);

		if (this.dlevel != 0d)
			sb.append("&dlevel=" + dlevel);

		// When colorSpaceOf(dcm) is 3, dtype carries withFilter(dcm, 1) if isSimple holds and
		// withFilter(dcm, 2) otherwise; in every other case dtype is sent only for a nonzero dcm.
		if (DiffOptionsPanel.colorSpaceOf(this.dcm) == 3)
			sb.append("&dtype=" + DiffOptionsPanel.withFilter(dcm, (isSimple() ? 1 : 2)));
		else if (dcm != 0)
			sb.append("&dtype=" + this.dcm);

		String cd, seq;
		// coldef and seq are appended only when some channel qualifies for a hash or has moved;
		// otherwise both helpers return null.
		if ((cd = getColDefParam()) != null)
			sb.append("&coldef=" + cd);
		if ((seq = getSeqParam()) != null)
			sb.append("&seq=" + seq);

		return sb.toString();
	}

	/**
	 * True unless a channel whose bit is set in the computed mask has type 0 or 1; with no
	 * channels it stays true.
	 */
	private boolean isSimple() {
		boolean res = true;
		long colorMask = computeColorMask();
		if (channels != null)
			for (int i = 0; i < channels.size(); i++) {
				ColorChannel c = new ColorChannel((ColorChannel) channels.get(i));

				if ((colorMask & (1L << c.fileIndex)) != 0 && (c.type == 0 || c.type == 1)) {
					res = false;
					break;
				}
			}
		return res;
	}

	/**
	 * Reads r, g and b child elements, each defaulting to 0, and returns on reader type 1 or a
	 * closing tag; unknown children are passed over by skipToEndTag.
	 */
	private static Color readColor(MarkupReader rXml) throws IOException {
		int r = 0, g = 0, b = 0;
		for (;;) {
			switch (rXml.type) {
			case 1:
				return new Color(r, g, b);
			case 3:
				if (rXml.closing)
					return new Color(r, g, b);
				String type = rXml.name;
				rXml.next();
				if (type.equals("r"))
					r = rXml.readInt();
				else if (type.equals("g"))
					g = rXml.readInt();
				else if (type.equals("b"))
					b = rXml.readInt();

				rXml.skipToEndTag(type);
				break;
			}
			rXml.next();
		}
	}

	private static DistortionParams readView(MarkupReader rXml) throws IOException {
		DistortionParams res = new DistortionParams();
		res.readFromXml(rXml);
		return res;
	}

	/**
	 * For each opening tag, records the name, steps to the content, reads the value if the tag is
	 * known and then skips to that tag's end, so unknown tags are passed over. It returns on type
	 * 1 or on a closing tag. seamBox is reset first, so it stays null unless a seambox tag is
	 * present.
	 */
	private void readXml(MarkupReader rXml) throws IOException {
		this.seamBox = null;
		for (;;) {
			switch (rXml.type) {
			case 1:
				return;
			case 3:
				if (rXml.closing)
					return;
				String type = rXml.name;
				rXml.next();

				if (type.equals("sizex"))
					this.sizeX = rXml.readDouble();
				else if (type.equals("sizey"))
					this.sizeY = rXml.readDouble();
				else if (type.equals("posx"))
					this.posX = rXml.readDouble();
				else if (type.equals("posy"))
					this.posY = rXml.readDouble();
				else if (type.equals("resx"))
					this.resX = rXml.readDouble();
				else if (type.equals("resy"))
					this.resY = rXml.readDouble();
				else if (type.equals("negate"))
					this.negate = rXml.readInt() != 0;
				else if (type.equals("vfb"))
					this.useVfb = rXml.readInt() != 0;
				else if (type.equals("colormask"))
					this.colorMask = rXml.readLong();

				else if (type.equals("overprintcolor"))
					this.overprintColor = readColor(rXml);

				else if (type.equals("opc"))
					this.overprintColor = new Color(rXml.readInt());

				else if (type.equals("viewx"))
					this.view.copyFrom(readView(rXml));

				else if (type.startsWith("hc")) {
					int offset;
					// The index comes from the tag suffix, so hc1 sets halftoneColors[1]; a suffix
					// at or beyond the array length is ignored.
					if ((offset = Integer.parseInt(type.substring(2))) < halftoneColors.length)
						this.halftoneColors[offset] = new Color(rXml.readInt());
				} else if (type.equals("dmode"))
					this.dmode = rXml.readInt();
				else if (type.equals("dlevel"))
					this.dlevel = rXml.readDouble();
				else if (type.equals("dcm"))
					this.dcm = rXml.readInt();
				else if (type.equals("ebgc"))
					this.useBackground = rXml.readInt() != 0;
				else if (type.equals("ibgc"))
					this.background = new Color(rXml.readInt());
				else if (type.equals("ssb"))
					this.singleSepBlack = rXml.readInt();
				else if (type.equals("cm"))
					this.colorMatching = rXml.readInt();
				else if (type.equals("seamlesscheck"))
					this.seamlessCheck = rXml.readInt() != 0;
				else if (type.equals("seamlessoverlap"))
					this.seamlessOverlap = rXml.readInt() != 0;
				else if (type.equals("seambox"))
					this.seamBox = rXml.readBounds();

				// apply stored properties to the channel with the same file index
				else if (type.equals("ch")) {
					// The stored channel is matched by using its fileIndex as a position in
					// channels, and only its base properties are copied; an index past the end of
					// the list drops the entry.
					ColorChannel ch = ColorChannel.readFrom(rXml);
					if (channels != null && channels.size() > ch.fileIndex) {
						ColorChannel chBase = (ColorChannel) channels.get(ch.fileIndex);
						chBase.copyBaseFrom(ch);
					}
				}

				rXml.skipToEndTag(type);
				break;
			}
			rXml.next();
		}
	}

	/**
	 * Converts position and size to corners: pos (1,2) with size (3,4) gives min (1,2) and max
	 * (4,6); setBounds does the reverse.
	 */
	public final Bounds getBounds() {
		return new Bounds(posX, posY, posX + sizeX, posY + sizeY);
	}

	public final void setBounds(Bounds bounds) {
		posX = bounds.min.x;
		posY = bounds.min.y;
		sizeX = bounds.max.x - posX;
		sizeY = bounds.max.y - posY;
	}

	public final int getPixelWidth() {
		// Rounds up so a partial pixel still counts: sizeX 2.5 at resX 2 gives 5, and 2.6 gives 6.
		return (int) Math.ceil(sizeX * resX);
	}

	public final int getPixelHeight() {
		return (int) Math.ceil(sizeY * resY);
	}

	private boolean overlaps(BitmapSettings other) {
		// Strict comparisons, so regions that only share an edge do not overlap.
		if (posX < other.posX + other.sizeX && posX + sizeX > other.posX && posY < other.posY + other.sizeY
				&& posY + sizeY > other.posY)
			return true;
		return false;
	}

	public final boolean contains(BitmapSettings other) {
		// Inclusive comparisons, so a region contains itself and any region sharing its edges from
		// inside.
		if (posX <= other.posX && posX + sizeX >= other.posX + other.sizeX && posY <= other.posY
				&& posY + sizeY >= other.posY + other.sizeY)
			return true;
		return false;
	}

	public final void clipTo(Bounds limits) {
		if (posX > limits.min.x) {
			sizeX += posX - limits.min.x;
			posX = limits.min.x;
		}
		if (posY > limits.min.y) {
			sizeY += posY - limits.min.y;
			posY = limits.min.y;
		}
		if (posX + sizeX < limits.max.x)
			sizeX = limits.max.x - posX;

		if (posY + sizeY < limits.max.y)

			sizeY = limits.max.y - posY;
	}

	/**
	 * Null without channels; otherwise the result of filterPageObjects for the current mask and
	 * dmode, which differsFrom compares between two instances.
	 */
	private Vector getSortedChannels() {
		if (channels == null)
			return null;

		return ImageViewController.filterPageObjects(channels, colorMask,
				dmode, true, true);
	}

	private boolean differsFrom(BitmapSettings other) {
		return channelsDiffer(getSortedChannels(), other.getSortedChannels(), this.singleSepBlack,
				other.singleSepBlack, this.useVfb, other.useVfb);
	}

	static Vector reverseChannels(Vector v) {
		Vector res = new Vector(v.size());
		for (int i = v.size() - 1; i >= 0; i--)
			res.add(v.get(i));
		return res;
	}

	/**
	 * Reports a difference when exactly one list is null, the sizes differ, or a single-channel
	 * pair has different singleSepBlack values. Each list is first reversed if its useVfb is set.
	 * Every v1 channel then needs a match in v2 by RGB and fileIndex. A channel marked on either
	 * side needs equal marks unless it is at index 0, the same index in both lists, and every v1
	 * channel below it also below its match in v2.
	 */
	private static boolean channelsDiffer(Vector v1, Vector v2, int ssb1, int ssb2, boolean useVfb1, boolean useVfb2) {
		if (v1 == null || v2 == null) {
			if ((v1 == null) != (v2 == null))
				return true;
			return false;
		}
		if (v1.size() != v2.size())
			return true;

		if (v1.size() == 1 && ssb1 != ssb2)
			return true;

		if (useVfb1)
			v1 = reverseChannels(v1);
		if (useVfb2)
			v2 = reverseChannels(v2);

		// Assume v1 and v2 are both sorted and have equal sizes
		for (int i1 = v1.size() - 1; i1 >= 0; i1--) {
			ColorChannel c1 = (ColorChannel) v1.get(i1);
			boolean found = false;
			int i2;
			for (i2 = 0; i2 < v2.size(); i2++) {
				ColorChannel c2 = (ColorChannel) v2.get(i2);

				if (c2.color.getRGB() == c1.color.getRGB() && c2.fileIndex == c1.fileIndex) {
					found = true;
					break;
				}
			}
			if (!found)
				return true;
			ColorChannel c2 = (ColorChannel) v2.get(i2);
			if (c1.marked || c2.marked) {
				if (c2.marked != c1.marked && i1 != 0)
					return true;
				if (i1 != i2)
					return true;

				// every channel below a marked one must also be below it in v2
				for (int j = i1 - 1; j >= 0; j--) {
					ColorChannel c3 = (ColorChannel) v1.get(j);
					boolean found2 = false;
					for (int k = i2 - 1; k >= 0; k--)
						if (((ColorChannel) v2.get(k)).color.getRGB() == c3.color.getRGB()
								&& ((ColorChannel) v2.get(k)).fileIndex == c3.fileIndex) {
							found2 = true;
							break;
						}
					if (!found2)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Lists, comma-separated, the channelIndex for each position up to the last moved channel,
	 * leaving out trailing unmoved positions. For channelIndex values 1,0,2 the result is "1,0",
	 * and 0,1,2 gives null. With reversed, each index is mirrored as size-1-channelIndex before
	 * the comparison.
	 */
	public static String getChangedIndexes(Vector channels, boolean reversed) {
		String res = null;
		int startIndex = 0;
		for (int i = 0; channels != null && i < channels.size(); i++) {
			ColorChannel c = (ColorChannel) channels.get(i);

			int d = reversed ? channels.size() - 1 - c.channelIndex : c.channelIndex;

			if (d != i) {
				for (int j = startIndex; j <= i; j++)
					res = (res == null ? "" : (res + ",")) + Integer
							.toString(j == i ? d : j);
				startIndex = i + 1;
			}
		}
		return res; // null if no channel moved
	}

	/**
	 * Joins with commas the computeHash of each modified channel, or of every channel when
	 * isApplication() is true and toolsMode is off, since && binds tighter than ||; returns null
	 * when no channel qualifies.
	 */
	public static String getColorDefs(Vector channels) throws Exception {
		String res = null;
		for (int i = 0; channels != null && i < channels.size(); i++) {
			ColorChannel c = (ColorChannel) channels.get(i);

			if (c.isModified() || MainApplet.isApplication() && !MainApplet.toolsMode)
				res = (res == null ? c.computeHash() : res + "," + c.computeHash());
		}
		return res;
	}

	private String getSeqParam() {
		return getChangedIndexes(channels, useVfb);
	}

	private String getColDefParam() throws Exception {
		return getColorDefs(channels);
	}

	/**
	 * Snaps the region outward to the pixel grid while keeping its far corner covered: posX 1.3,
	 * sizeX 2 and resX 2 give x2 3.3, posX floor(2.6)/2 = 1.0 and sizeX ceil(4.6)/2 = 2.5. Nothing
	 * changes while either resolution is zero, which also avoids dividing by it.
	 */
	public final void alignToResolution() {
		if (resX != 0 && resY != 0) {
			double x2 = posX + sizeX, y2 = posY + sizeY;
			posX = Math.floor(posX * resX) / resX;
			posY = Math.floor(posY * resY) / resY;
			sizeX = Math.ceil((x2 - posX) * resX) / resX;
			sizeY = Math.ceil((y2 - posY) * resY) / resY;
		}
	}

	public final String toString() {
		return "Pos: " + posX + "," + posY + ". Size: " + sizeX + "," + sizeY
				+ (resX != 0 ? (". Res: " + resX + "," + resY) : "");
	}

	/**
	 * Different lengths count as a difference; otherwise the colors are compared pairwise with
	 * Color.equals.
	 */
	public final boolean halftoneDiffers(Color[] colors) {
		if (colors.length != this.halftoneColors.length)
			return true;
		for (int i = 0; i < halftoneColors.length; i++)
			if (!halftoneColors[i].equals(colors[i]))
				return true;
		return false;
	}

	public final Color getBackground() {
		if (useBackground)
			return background;
		return ColorIcons.getFallbackColor();
	}

	/**
	 * Requires equal computed masks, negate, seamless flag, overprint color, view settings and
	 * effective background, plus overlap flag and seam box only while seamlessCheck is on. dmode
	 * must match exactly or form one of the pairs accepted through CodeChecks. Halftone colors,
	 * dlevel, dcm and colorMatching are compared only when isTwoToFour(other.dmode) holds. Channel
	 * order must not differ, and the region test needs containment at equal resX with newDecoder,
	 * or plain overlap without it.
	 */
	public final boolean isEquivalent(BitmapSettings other, boolean newDecoder) {
		boolean ie = computeColorMask() == other.computeColorMask() && negate == other.negate
				&& seamlessCheck == other.seamlessCheck && (seamlessCheck == false || (seamlessOverlap == other.seamlessOverlap && Bounds.same(seamBox, other.seamBox)))
				&& this.overprintColor.equals(other.overprintColor) && view.equalsSettings(other.view)
				&& this.getBackground().equals(other.getBackground());
		if ((ie &= (dmode == other.dmode || CodeChecks.isFive(dmode) && CodeChecks.isZeroOrTen(other.dmode)
				|| CodeChecks.isZeroOrTen(dmode) && CodeChecks.isFive(other.dmode)
				|| CodeChecks.isZeroOrTen(other.dmode) && CodeChecks.isZeroOrTen(dmode)
				|| CodeChecks.isOneOrEleven(other.dmode) && CodeChecks.isOneOrEleven(dmode)))
				&& (!CodeChecks.isTwoToFour(other.dmode) || !halftoneDiffers(other.halftoneColors))
				&& (!CodeChecks.isTwoToFour(other.dmode) || dlevel == other.dlevel && dcm == other.dcm
				) && (!CodeChecks.isTwoToFour(other.dmode) || colorMatching == other.colorMatching)
				&& !differsFrom(other)
				// newDecoder: other must cover this region at the same resolution
				&& (newDecoder && other.contains(this) && resX == other.resX || !newDecoder && overlaps(other)))
			return true;

		return false;
	}
}
