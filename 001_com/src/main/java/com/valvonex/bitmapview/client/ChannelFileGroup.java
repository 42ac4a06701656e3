/*
 * Combines channels whose names share a leading key into one root entry with linked children. A
 * root holds the children vector and the enabled2 flag, and each child keeps a parent
 * back-reference. On a linked child, default state, selection, channel index and update checks are
 * forwarded to the root, while a root's type, support and modified state are computed from its
 * children. Names are slash-separated: normalizePath drops the last three segments to get the
 * shared key, and describeLocation turns those segments into the subtitle. addChild has to be
 * called on the root for each member so that parent, flags and channelIndex stay in step.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;

import java.io.File;
import java.util.Vector;

/**
 * Channel that groups the channels of several files
 */
final class ChannelFileGroup extends ColorChannel {

	/**
	 * Set by addChild on a child; a non-null value makes this entry linked, so most queries go to
	 * the root instead.
	 */
	ChannelFileGroup parent = null;
	/**
	 * Created by the first addChild; a non-null value marks this entry as a root with details,
	 * which makes it read-only and not editable.
	 */
	Vector children = null;
	int position = 0;
	/**
	 * The root's own default flag; isDefault on any linked child returns the root's value.
	 */
	boolean enabled2 = true;
	/**
	 * Shared settings read by formatCoordinates; they must be assigned before any subtitle is
	 * built.
	 */
	static Settings units = null;
    
	private ChannelFileGroup(final String name, final int flags, final boolean enabled, final int order) {
		super(name, flags, enabled, order);
	}
    
	/**
	 * When the source is a group root, the copy gets the multiple-files path label but starts with
	 * no parent or children of its own.
	 */
	public ChannelFileGroup(final ChannelFileGroup other) {
		super(other);
		if (other.hasDetails()) {
			this.filePath = Messages.getString("ChanMultipleFiles") + " (" + ChannelFileGroup.displayKey(this.originalName) + ")";
		}
	}
    
	public ChannelFileGroup(final ColorChannel other) {
		super(other);
	}

	@Override
	public final String getAbbreviation(final int mode) {
		// Modes below 2 append the location subtitle to the inherited abbreviation.
		return super.getAbbreviation(mode) + (mode < 2 ? getSubtitle() : "");
	}
    
	/**
	 * A root is supported only if every child is, and an empty children list yields true. While
	 * the children are asked, enabled2 is cleared, so a child's fallback to parent.isDefault()
	 * reads false and each child answers from its own support alone. A standalone entry or a child
	 * is also supported when its root is default.
	 */
	@Override
	public final boolean isSupported(final int mode) {
		boolean retval;
		if (children != null) {
			// special handling for children
			boolean bakEnabled = enabled2;
			enabled2 = false;
			retval = true;
			for (int i = 0; i < children.size(); i++) {
				if (!((ColorChannel)children.get(i)).isSupported(mode)) {
					retval = false;
					break;
				}
			}
			enabled2 = bakEnabled;
		} else {
			retval = super.isSupported(mode) || (parent != null && parent.isDefault());
		}
		return retval;
	}

	@Override
	public final boolean isSpecialFor(final int mode) {
		return super.isSpecialFor(mode) || (parent != null && parent.isDefault());
	}

	/**
	 * A root takes the lowest type among its children, starting from 99, so a root with an empty
	 * list reports 99.
	 */
	@Override
	public final int getType() {
		final int retval;
		if (children != null) {
			int retval2 = 99;
			for (int i = 0; i < children.size(); i++) {
				retval2 = Math.min(retval2, ((ColorChannel)children.get(i)).getType());
			}
			retval = retval2;
		} else {
			retval = super.getType();
		}
		return retval;
	}
    
	/**
	 * Linked children are hidden; roots and standalone entries are shown.
	 */
	@Override
	public final boolean isVisible() {
		return ! isLinked();
	}
    
	@Override
	public final boolean isReadOnly() {
		return hasDetails();
	}
    
	@Override
	public final boolean isDefault() {
		final boolean retval;
		if (isLinked()) {
			retval = parent.isDefault();
		} else {
			retval = enabled2;
		}
		return retval;
	}
    
	/**
	 * A linked child passes the selection to its root; an unlinked entry stores the flag only when
	 * it has children.
	 */
	@Override
	public final void setSelected(final boolean enabled) {
		if (isLinked()) {
			parent.setSelected(enabled);
		} else {
			if (isReadOnly()) {
				this.enabled2 = enabled;
			}
		}
	}
    
    
	/**
	 * A child is locked for a mode when every child after it in the root's list supports that
	 * mode; unlinked entries are always locked.
	 */
	@Override
	public final boolean isLockedFor(final int mode) {
		if (isLinked()) {
			return parent.acceptsAfter(this, mode);
		} else {
			return true;
		}
	}
    
	/**
	 * Walks the children that come after other, in insertion order; if other is not in the list,
	 * indexOf gives -1, so the walk starts at 0 and checks every child.
	 */
	private boolean acceptsAfter(final ChannelFileGroup other, final int mode) {
		if (children != null) {
			// special handling for children
			int p = children.indexOf(other) + 1;
			while (p < children.size()) {
				if (!((ColorChannel)children.get(p)).isSupported(mode)) {
					return false;
				}
				p++;
			}
			return true;
		} else {
			return true;
		}
	}

	@Override
	public final boolean hasDetails() {
		final boolean retval;
		if (children != null) {
			retval = true;
		} else {
			retval = false;
		}
		return retval;
	}
	@Override
	public final boolean isLinked() {
		final boolean retval;
		if (parent != null) {
			retval = true;
		} else {
			retval = false;
		}
		return retval;
	}
    
	// methods of the root file
	public final int identityKey() {
		// Number of grouped children; valid only on a root, because children is null before the
		// first addChild.
		return children.size();
	}
	/**
	 * The first child sets the root's fileIndex and channelIndex. Every child then gets the root
	 * as parent and its channelIndex, and the root collects the union of their flags.
	 */
	public final void addChild(final ChannelFileGroup other) {
		if (children == null) {
			children = new Vector(2, 1);
			fileIndex = other.fileIndex;
			channelIndex = other.channelIndex;
		}
		// Rebuilt on each add; the label depends only on the root's own key.
		filePath = Messages.getString("ChanMultipleFiles") + " (" + ChannelFileGroup.displayKey(this.originalName) + ")";
		children.add(other);
		flags |= other.flags;
		other.parent = this;
		other.channelIndex = channelIndex;
    }
    
	// returns the leading part of a slash separated channel name
	private static String normalizePath(final String path, final boolean unescape) {
		// Example: "a/1/2/x" splits into four parts and yields "a"; "a/1/2/" splits into three,
		// because split drops the trailing empty part, and also yields "a". Names with fewer parts
		// come back trimmed but whole.
		final String retval;
		final String source = path.trim();
		final String[] parts = source.split("/");
		if ((parts.length == 4 && parts[0].length() > 0 && ! source.endsWith("/")) ||
				(parts.length == 3 && source.endsWith("/"))) {
			retval = parts[0].trim();
		} else {
			int minParts;
	    	if (source.endsWith("/")) {
	    		minParts = 3;
			} else {
		    	minParts = 4;
			}
			// Longer names keep every part except the last minParts - 1, so "a/b/1/2/x" gives
			// "a/b" and "a/b/1/2/" gives "a/b".
			if (parts.length > minParts) {
				String buffer = parts[0];
				for (int p = 1; p < parts.length - (minParts - 1); p++) {
					buffer += ("/" + parts[p]);
				}
				return buffer.trim();
			} else {
				retval = source;
			}
		}
		if (unescape) {
			return unescapeName(retval);
		} else {
			return retval;
		}
	}
    	
	private static String displayKey(final String key) {
		return normalizePath(key, true);
	}

	/**
	 * The first value is formatted in the current screen units followed by their name, and the
	 * second with one decimal followed by the short degree label.
	 */
	private static String formatCoordinates(double x, double y) {
		final StringBuffer sbuffer = new StringBuffer("");
        
		sbuffer.append(units.measureUnits.formatScreen(x));
		sbuffer.append(" " + units.measureUnits.getScreenUnitName());
        
		sbuffer.append(" ");
		sbuffer.append(MeasureUnits.formatFixed(y, 1));
		sbuffer.append(" " + Messages.getString("UnitDegreeShort"));
        
		return sbuffer.toString();
	}

	/**
	 * Without a trailing slash, the last part is shown first as text and the two parts before it
	 * are the numbers, e.g. "a/254/45/x" gives "x, " plus coordinates for 10 and 45. With a
	 * trailing slash, "a/254/45/" gives just the coordinates. A name that starts with "/" and has
	 * no trailing slash, or that has too few parts, gives an empty string. Non-numeric parts make
	 * Double.valueOf throw.
	 */
	private static String describeLocation(final String filePath) {
		final String retval;
		final String source = filePath.trim();
		final String[] parts = source.split("/");
		final int minParts;
    	if (source.endsWith("/")) {
    		minParts = 3;
		} else {
	    	minParts = 4;
		}
		if (parts.length >= minParts) {
			if (parts[0].length() > 0 && ! source.endsWith("/")) {
				retval = (parts[parts.length - 1].trim() + ", " + 
						formatCoordinates( Double.valueOf(parts[parts.length - 3]).doubleValue()/25.4, Double.valueOf(parts[parts.length - 2]).doubleValue()));
			} else if (source.endsWith("/")) {
				retval = formatCoordinates( Double.valueOf(parts[parts.length - 2]).doubleValue()/25.4, Double.valueOf(parts[parts.length - 1]).doubleValue());
			} else {
				retval = "";
			}
		} else {
			retval = "";
		}
		return retval;
	}    
    
	@Override
	public final String getSubtitle() {
		return describeLocation(originalName);
	}   
    
	/**
	 * Two entries belong to the same group when the keys of their original names are equal.
	 */
	public final boolean sameKey(final ChannelFileGroup other) {
		return ChannelFileGroup.displayKey(this.originalName).equals(ChannelFileGroup.displayKey(other.originalName));
	}
    
	@Override
	public final Object copy() {
		return new ChannelFileGroup(this);
	}

	/**
	 * A child delegates to its root; once the root has applied its update, it pushes the resulting
	 * channelIndex to all children.
	 */
	@Override
	public final boolean applyUpdate() {
		final boolean retval;
		if (isLinked()) {
			retval = parent.applyUpdate();
		} else {
			retval = super.applyUpdate();
			if (children != null) {
				for (int c = 0; c < children.size(); c++) {
					((ColorChannel)children.get(c)).channelIndex = channelIndex;
				}
			}
		}
		return retval;
	}
    
	/**
	 * A root counts as modified as soon as any child is; its own inherited modified state is not
	 * consulted.
	 */
	@Override
	public final boolean isModified() {
		final boolean retval;
		if (children != null) {
			// special handling for children
			retval = false;
			for (int i = 0; i < children.size(); i++) {
				if (((ColorChannel)children.get(i)).isModified()) {
					return true;
				}
			}
		} else {
			retval = super.isModified();
		}
		return retval;
	}
	@Override
	public final boolean needsUpdate() {
		final boolean retval;
		if (isLinked()) {
			retval = parent.needsUpdate();
		} else {
			retval = super.needsUpdate();
		}
		return retval;
	}
	/**
	 * Returns null when there is no parent path; when the parent path differs from this entry's
	 * filePath, the key is appended after a colon.
	 */
	@Override
	public final String getFileName() {
		String retval = null;
		final String fPath = getParentPath();
		if (fPath != null && fPath.length() > 0) {
			final File fFile = new File(fPath);
			retval = fFile.getName();
			if (! fPath.equals(this.filePath)) {
				retval += ":" + getName2();
			}
		}
		return retval;
	}
    
	/**
	 * Children get a two-space indent. Path-like children show their subtitle, prefixed by their
	 * own key when it differs from the root's; other children show their file name. Unlinked
	 * path-like entries show just the key, and the superclass decorates the result for the mode.
	 */
	@Override
	public final String getLabel(final int mode, final boolean forceName) {
		String retval = name;
		if (isLinked()) {
			String prefix = "  ";
			if (isPathLike()) {
				if (! getName2().equals(parent.getName2())) {
					prefix = prefix + getName2() + " ";
				}
				retval = prefix + getSubtitle();
			} else {
				if (getFileName() != null) {
					retval =  prefix + getFileName(); 
				}
			}
		} else if (hasDetails()) {
			if (isPathLike()) {
				retval = getName2();
			}
		} else {
			if (isPathLike()) {
				retval = getName2();
			}
		}
		return super.decorateName(retval, mode);
	}
	/**
	 * For a linked path-like child, the subtitle is appended and prefixes are suppressed.
	 */
	@Override
	public final String getFullName(final boolean showPrefixes) {
		final String retval;
		if (isLinked() && isPathLike()) {
			retval = super.getFullName(false) + " - " + getSubtitle();
		} else {
			retval = super.getFullName(showPrefixes);
		}
		return retval;
	}

	/**
	 * Returns the display position set by setPosition instead of the inherited file index.
	 */
	@Override
	public final int getFileIndex() { 
		return position; 
	}
	@Override
	public final String getName2() {
		return ChannelFileGroup.displayKey(this.name);
	}
	@Override
	public final String getStoredName() {
		return ChannelFileGroup.displayKey(this.originalName);
	}
	public final void setPosition(final int p) { 
		this.position = p; 
	}
	@Override
	public final int getChannelIndex() { 
		final int retval;
		if (isLinked()) {
			retval = parent.getChannelIndex();
		} else {
			retval = super.getChannelIndex();
		}
		return retval;
	}
	/**
	 * On a root, the new index is written to the root and directly to every child; a child
	 * forwards the call to its root, so the whole group moves together.
	 */
	@Override
	public final void setChannelIndex(final int order) {
		if (isLinked()) {
			parent.setChannelIndex(order);
		} else {
			this.channelIndex = order;
			if (children != null) {
				// process all children
				for (int i = 0; i < children.size(); i++) {
					((ColorChannel)children.get(i)).channelIndex = order;
				}
			}
		}
	}

	@Override
	public final boolean isEditable() {
		final boolean retval;
		if (!hasDetails()) {
			retval = true;
		} else {
			retval = false;
		}
		return retval;
	}

	/**
	 * Only the key part of the name is replaced and the rest is kept, e.g. "a/1/2/x" renamed with
	 * "b/3/4/y" becomes "b/1/2/x". Nothing changes when the key is not found or is unchanged.
	 */
	@Override
	public final void setName(final String name) {
		final int index = this.name.indexOf(ChannelFileGroup.normalizePath(this.name, false));
		if (index != -1) {
			if (! ChannelFileGroup.normalizePath(name, false).equals(ChannelFileGroup.normalizePath(this.name, false))) {
				this.name = this.name.substring(0, index) + ChannelFileGroup.normalizePath(name, false) + this.name.substring(ChannelFileGroup.normalizePath(this.name, false).length());
			}
		}
	}
	/**
	 * The base settings copied into this entry are also copied into its root and into each of its
	 * children, so the group stays consistent.
	 */
	@Override
	public final void copyFrom(final ColorChannel other) {
		super.copyFrom(other);
		if (parent != null) {
			parent.copyBaseFrom(other);
		}
		if (children != null) {
			for (int c = 0; c < children.size(); c++) {
				((ColorChannel)children.get(c)).copyBaseFrom(other);
			}
		}
	}
	/**
	 * Reverting a root also reverts each child.
	 */
	@Override
	public final void revert() {
		super.revert();
		if (children != null) {
			for (int c = 0; c < children.size(); c++) {
				((ColorChannel)children.get(c)).revert();
			}
		}
	}
}
