/*
 * Models channels gathered into a tree: a node with a children vector is a group root, a node with
 * a parent is a member, and a node with neither stands alone. Members forward index, selection and
 * hidden-state queries up to the root, and the root pushes its index down to every child, so
 * addChild must link a member before those queries give group results. Names are slash-separated
 * strings whose leading part is the key and whose trailing fields hold two numbers and a label;
 * normalizeName strips those fields and formatLocation renders them through the static units
 * store.
 */
package com.valvonex.bitmapview.client;

import java.io.File;
import java.util.Vector;

import com.valvonex.core.Messages;

final class ChannelGroup extends ColorChannel {
   private ChannelGroup parent = null;

   /**
    * Created by the first addChild; non-null marks a group root.
    */
   Vector children = null;

   /**
    * Returned by getSavedIndex in place of the inherited saved index.
    */
   int order = 0;

   /**
    * Only the root's flag is read, through isHidden; supportsLabel clears it for a moment.
    */
   private boolean expanded = true;

   /**
    * Must be set before any location text is built, because formatCoordinates reads its sync
    * field.
    */
   static PreferenceStore units = null;

   private ChannelGroup(final String s, final int n, final boolean b, final int n2) {
      super(s, n, b, n2);
   }

   /**
    * Field initializers run after the superclass copy, so the copy starts with no parent or
    * children; a copied group root gets the multiple-files path text rebuilt from its default
    * name.
    */
   public ChannelGroup(final ChannelGroup other) {
      super(other);
      if (other.isAlpha())
         this.filePath = Messages.getMessage("ChanMultipleFiles") + " (" + isMonoName(this.defaultName) + ")";
   }

   public ChannelGroup(final ColorChannel channel) {
      super(channel);
   }

   /**
    * For n below 2 the location text is appended; otherwise the suffix is empty.
    */
   public final String getShortName(final int n) {
      String s = "";
      if (n < 2) {
         s = formatLocation(this.defaultName);
      }
      return super.getShortName(n) + s;
   }

   /**
    * A root is true only when every child supports n. Its expanded flag is cleared while asking,
    * so no child falls back on isHidden and each child's own answer counts; the flag is restored
    * before either return.
    */
   public final boolean supportsLabel(final int n) {
      if (this.children != null) {
         final boolean expanded = this.expanded;
         this.expanded = false;
         for (int i = 0; i < this.children.size(); ++i) {
            if (!((ColorChannel) this.children.get(i)).supportsLabel(n)) {
               this.expanded = expanded;
               return false;
            }
         }
         this.expanded = expanded;
         return true;
      }
      // A member whose root reports isHidden true accepts any n; otherwise the inherited answer
      // decides.
      if (!super.supportsLabel(n) && (this.parent == null || !this.parent.isHidden()))
         return false;
      return true;
   }

   public final boolean isAutoType(final int n) {
      if (!super.isAutoType(n) && (this.parent == null || !this.parent.isHidden()))
         return false;
      return true;
   }

   /**
    * The group type is the smallest child type, starting from 99, so an empty vector yields 99.
    */
   public final int getType() {
      if (this.children != null) {
         int min = 99;
         for (int i = 0; i < this.children.size(); ++i) {
            min = Math.min(min, ((ColorChannel) this.children.get(i)).getType());
         }
         return min;
      }
      return super.getType();
   }

   public final boolean isActive() {
      if (!isProcess())
         return true;
      return false;
   }

   public final boolean isSpot() {
      return isAlpha();
   }

   public final boolean isHidden() {
      ChannelGroup root = this;
      while (root.isProcess()) {
         root = root.parent;
      }
      return root.expanded;
   }

   /**
    * Members pass the flag up until the root stores it; a standalone node ignores it.
    */
   public final void onSelectionChanged(final boolean expanded) {
      if (isProcess()) {
         parent.onSelectionChanged(expanded);
      } else {
         if (isAlpha()) {
            this.expanded = expanded;
         }
      }
   }

   /**
    * A member is included only when every later sibling supports n: with children A, B, C, B needs
    * C to support it. The last member and non-members are always included.
    */
   public final boolean isIncludedIn(final int n) {
      if (isProcess()) {
         final ChannelGroup parent = this.parent;
         // every sibling after this one must support the label
         if (parent.children != null) {
            final int index = parent.children.indexOf(this);
            for (int i = index + 1; i < parent.children.size(); ++i) {
               if (!((ColorChannel) parent.children.get(i)).supportsLabel(n))
                  return false;
            }
            return true;
         }
         return true;
      }
      return true;
   }

   private boolean checkSiblingsAfter(final ChannelGroup child, final int n) {
      if (this.children != null) {
         final int index = this.children.indexOf(child);
         for (int i = index + 1; i < this.children.size(); ++i) {
            if (!((ColorChannel) this.children.get(i)).supportsLabel(n))
               return false;
         }
         return true;
      }
      return true;
   }

   public final boolean isAlpha() {
      if (this.children != null)
         return true;
      return false;
   }

   public final boolean isProcess() {
      if (this.parent != null)
         return true;
      return false;
   }

   /**
    * Valid only on a group root; children is null otherwise.
    */
   public final int getChildCount() {
      return this.children.size();
   }

   /**
    * The first child seeds the group's saved index and index; every child then takes the group's
    * index, and its mask bits are OR-ed into the group's.
    */
   public final void addChild(final ChannelGroup child) {
      if (this.children == null) {
         this.children = new Vector(2, 1);
         this.savedIndex = child.savedIndex;
         this.index = child.index;
      }

      this.filePath = Messages.getMessage("ChanMultipleFiles") + " (" + isMonoName(this.defaultName)
            + ")";

      this.children.add(child);
      this.mask |= child.mask;
      child.parent = this;
      child.index = this.index;
   }

   // Drops the trailing slash-separated fields from the name.
   private static String normalizeName(final String s, final boolean b) {
      String trim = s.trim();
      final String[] split;
      // Exactly four fields with a non-empty first and no trailing slash, or three before a
      // trailing slash (split drops the empty last field), keep only the first: "Cyan/10/45/Plate"
      // gives "Cyan".
      if (((split = trim.split("/")).length == 4 && split[0].length() > 0 && !trim.endsWith("/"))
            || (split.length == 3 && trim.endsWith("/"))) {
         trim = split[0].trim();
      } else {
         final int n = (trim.endsWith("/")) ? 3 : 4;

         // Longer names keep all but the last three fields (two with a trailing slash) and return
         // without unescaping: "A/B/10/45/P" gives "A/B". Shorter names pass through whole.
         if (split.length > n) {
            String s2 = split[0];
            for (int i = 1; i < split.length - (n - 1); ++i) {
               s2 = s2 + "/" + split[i];
            }
            return s2.trim();
         }
      }

      if (b)
         trim = unescapeText(trim);
      return trim;
   }

   private static String isMonoName(final String s) {
      return normalizeName(s, true);
   }

   private static String formatCoordinates(final double n, final double n2) {
      final StringBuffer sb = new StringBuffer("");
      sb.append(units.sync.formatScreenValue(n));
      sb.append(" " + units.sync.getScreenUnitLabel());
      sb.append(" ");
      sb.append(MeasureUnits.formatDecimal(n2, 1));
      sb.append(" " + Messages.getMessage("UnitDegreeShort"));
      return sb.toString();
   }

   /**
    * Without a trailing slash and with a non-empty first field, gives the last field, a comma,
    * then the two numbers before it; with a trailing slash, just the last two numbers. The first
    * number is divided by 25.4. Too few fields give an empty string; a non-numeric field throws
    * NumberFormatException.
    */
   private static String formatLocation(final String s) {
      final String trim = s.trim();
      final String[] split = trim.split("/");
      final int n = (trim.endsWith("/")) ? 3 : 4;
      if (split.length >= n) {
         if (split[0].length() > 0 && !trim.endsWith("/")) {
            return split[split.length - 1].trim() + ", "
                  + formatCoordinates(
                        Double.valueOf(split[split.length - 3]).doubleValue() / 25.4,
                        Double.valueOf(split[split.length - 2]).doubleValue());
         }
         if (trim.endsWith("/")) {
            return formatCoordinates(
                  Double.valueOf(split[split.length - 2]).doubleValue() / 25.4,
                  Double.valueOf(split[split.length - 1]).doubleValue());
         }
      }
      return "";
   }

   public final String getExtraInfo() {
      return formatLocation(this.defaultName);
   }

   /**
    * Compares the unescaped leading parts of both default names.
    */
   public final boolean sameKeyAs(final ChannelGroup other) {
      return normalizeName(this.defaultName, true)
            .equals(normalizeName(other.defaultName, true));
   }

   public final Object copy() {
      return new ChannelGroup(this);
   }

   /**
    * Any member starts the root's inherited sync, then the root's index is copied to every child.
    */
   public final boolean syncIndex() {
      ChannelGroup root = this;
      while (root.isProcess()) {
         root = root.parent;
      }
      final boolean syncIndex = root.superSyncIndex();
      // propagate the root's index to all of its children
      if (root.children != null) {
         for (int i = 0; i < root.children.size(); ++i) {
            final ColorChannel colorChannel = (ColorChannel) root.children.get(i);
            colorChannel.index = root.index;
         }
      }
      return syncIndex;
   }

   /**
    * A group is modified when any child is; its own inherited state is not consulted.
    */
   public final boolean isModified() {
      if (this.children != null) {
         for (int n = 0; n < this.children.size(); ++n) {
            if (((ColorChannel) this.children.get(n)).isModified())
               return true;
         }
         return false;
      }
      return super.isModified();
   }

   public final boolean isIndexChanged() {
      ChannelGroup root = this;
      while (root.isProcess()) {
         root = root.parent;
      }
      return root.superIsIndexChanged();
   }

   /**
    * retrieve the file name without the path
    */
   public final String getFileName() {
      // Null without a base path; otherwise its last element, plus ":" and the display name when
      // the base path differs from this channel's path.
      String name = null;
      final String baseFilePath;
      if ((baseFilePath = this.getBaseFilePath()) != null && baseFilePath.length() > 0) {
         name = new File(baseFilePath).getName();
         if (!baseFilePath.equals(this.filePath)) {
            name += ":" + this.displayName();
         }
      }
      return name;
   }

   public final String getLabel(final int n, final boolean b) {

      // Members get two leading spaces: a linked member adds its display name only when it differs
      // from its parent's, then its location; an unlinked one shows its file name if any. Other
      // linked nodes show the display name.
      String s = this.name;

      if (this.isProcess()) {
         String s2 = "  ";
         if (this.isLinked()) {
            if (!normalizeName(this.name, true)
                  .equals(normalizeName(this.parent.name, true)))
               s2 = s2 + this.displayName() + " ";
            s = s2 + formatLocation(this.defaultName);
         } else if (this.getFileName() != null)
            s = s2 + this.getFileName();
      } else {
         if (this.isAlpha()) {
            if (this.isLinked()) {
               s = this.displayName();
            }
         } else if (this.isLinked()) {
            s = this.displayName();
         }
      }
      return super.decorateName(s, n);
   }

   public final String getDescriptionWithFile(final boolean b) {
      // A linked member uses the inherited description without the file flag, then its location.
      if (this.isProcess() && this.isLinked()) {
         return super.getDescriptionWithFile(false) + " - "
               + formatLocation(this.defaultName);
      }
      return super.getDescriptionWithFile(b);
   }

   public final int getSavedIndex() {
      return this.order;
   }

   public final String displayName() {
      return normalizeName(this.name, true);
   }

   public final String getDefaultName() {
      return normalizeName(this.defaultName, true);
   }

   public final void setOrder(final int order) {
      this.order = order;
   }

   public final int getIndex() {
      ChannelGroup root = this;
      while (root.isProcess()) {
         root = root.parent;
      }
      return root.superGetIndex();
   }

   /**
    * A member hands the index up, so the root sets it on itself and every child.
    */
   public final void setIndex(final int index) {
      if (this.isProcess()) {
         this.parent.setIndex(index);
      } else {
         this.index = index;
         if (this.children != null) {
            for (int i = 0; i < this.children.size(); ++i) {
               final ColorChannel colorChannel = (ColorChannel) this.children.get(i);
               colorChannel.index = index;
            }
         }
      }
   }

   public final boolean isPrintable() {
      if (!this.isAlpha())
         return true;
      return false;
   }

   /**
    * Swaps the leading part for the new one, keeping trailing fields: "Cyan/10/45/Plate" with
    * "Black" gives "Black/10/45/Plate"; equal leading parts change nothing.
    */
   public final void setName(final String s) {
      final int index;
      if ((index = this.name.indexOf(normalizeName(this.name, false))) != -1
            && !normalizeName(s, false).equals(normalizeName(this.name, false))) {
         this.name = this.name.substring(0, index) + normalizeName(s, false)
               + this.name.substring(normalizeName(this.name, false).length());
      }
   }

   /**
    * Parent and children receive the source through copyFrom rather than overwriteFrom.
    */
   public final void overwriteFrom(final ColorChannel colorChannel) {
      super.overwriteFrom(colorChannel);
      if (this.parent != null)
         this.parent.copyFrom(colorChannel);
      if (this.children != null) {
         for (int i = 0; i < this.children.size(); ++i) {
            final ColorChannel colorChannel2 = (ColorChannel) this.children.get(i);
            colorChannel2.copyFrom(colorChannel);
         }
      }
   }

   /**
    * Resetting a group also resets each child.
    */
   public final void reset() {
      super.reset();
      if (this.children != null) {
         for (int i = 0; i < this.children.size(); ++i) {
            ((ColorChannel) this.children.get(i)).reset();
         }
      }
   }

   // Let the root of a group run the inherited implementations on itself.
   private boolean superSyncIndex() {
      return super.syncIndex();
   }

   private boolean superIsIndexChanged() {
      return super.isIndexChanged();
   }

   private int superGetIndex() {
      return super.getIndex();
   }
}
