package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.swing.ImageIcon;

import com.valvonex.bitmapview.client.esvg.SvgDocument;
import com.valvonex.core.MarkupReader;
import com.valvonex.core.Messages;

/**
 * A class for bitmap image channels.
 * Supports everything that other channels do plus labels and more.
 */
public class ColorChannel extends BaseChannel {

  static private String separator = " - ";  // channel name separator

  public int kind;  // kind of channel

  public String defaultName;  // default name for the channel when first encountered
  public Color defaultColor;  // default color for the channel when first encountered
  public int savedIndex;  // default index as saved
  public boolean defaultOpaque;  // default opacity for the channel when first encountered

  public String filePath;  // path to file from which the channel came
  
  // handler for this channel
  public ChannelHandler handler;
  
  public int index;  // index for the position of the channel in a list of channels
  public long mask;  // mask to identify channels to exclude

  public boolean pristine;  // cleared by reset
  
  public SvgDocument profile;
  public BitmapBuffer owner;
  
  /**
   * Creates a new ColorChannel instance and initializes all fields to default values.
   */
  public ColorChannel (String channelName, int channelColor, boolean alpha, int channelKind) {
    // Status starts at 1; clearing bit 0 later makes decorateName append " ?".
    super (channelName, channelColor, alpha, 1);
    kind = channelKind;
    defaultName = channelName;
    defaultColor = new Color (channelColor);
    defaultOpaque = alpha;
    mask = 0x0L;
    index = 0;
    savedIndex = 0;
    filePath = null;
    pristine = true;
    
    handler = null;
    owner = null;
    profile = null;
  }

  /**
   * Creates a new ColorChannel instance and copies the values from another instance.
   */
  public ColorChannel (ColorChannel c) {
    super (c.name, c.color.getRGB (), c.opaque, c.status);
    kind = c.kind;
    mask = c.mask;
    index = c.index;
    savedIndex = c.savedIndex;
    defaultColor = new Color (c.defaultColor.getRGB ());
    defaultOpaque = c.defaultOpaque;
    defaultName = c.defaultName;
    filePath = c.filePath;
    pristine = c.pristine;
    
    // Handler, owner and profile are not carried over; a copy starts detached from them.
    handler = null;
    owner = null;
    profile = null;
  }

  //===========================
  
  public String getDefaultName () {
    // The placeholder name "Mono" is never shown; the localised unknown-channel text replaces it.
    if (defaultName.equals ("Mono") == true) {
      return ColorChannel.unknownName ();
    } else {
      return defaultName;
    }
  }
  //===========================

  /**
   * Sets the display name for the channel.
   */
  public void setName (String channelName) {
    name = channelName;
  }

  /**
   * Sets the specified fields in this channel to the values from another channel.
   */
  public final void copyFrom (ColorChannel c) {
    // Copies only the display state; kind, mask, savedIndex, the defaults and the file path stay
    // as they were.
    setName (c.name);
    color = new Color (c.color.getRGB ());
    opaque = c.opaque;
    index = c.index;
    status = c.status;
    pristine = c.pristine;
  }

  /**
   * Sets the specified fields in this channel to the values from another channel.
   */
  public void overwriteFrom (ColorChannel c) {
    // Display state first, then the defaults and identity fields, so this channel ends up matching
    // c in everything but handler, owner and profile.
    copyFrom (c);

    kind = c.kind;
    mask = c.mask;
    savedIndex = c.savedIndex;
    defaultColor = new Color (c.defaultColor.getRGB ());
    defaultOpaque = c.defaultOpaque;
    defaultName = c.defaultName;
    status = c.status;
    filePath = c.filePath;
    
  }

  /**
   * Compares this channel with another object, and returns true if the essential field values are the same.
   */
  public final boolean isEqualTo (ColorChannel c) {
    // Two null names or two null colors count as equal. Defaults, kind, savedIndex and file path
    // are not compared.
    if ((name == null) == (c.name == null)) {
      if (name == null || name.equals (c.name)) {
        if ((color == null) == (c.color == null)) {
          if (color == null || color.equals (c.color)) {
            if (opaque != c.opaque) {
              return false;
            }
            if (index != c.index) {
              return false;
            }
            if (status != c.status) {
              return false;
            }
            if (mask != c.mask) {
              return false;
            }
            return true;
          } else {
            return false;
          }
        } else {
          return false;
        }
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Compares this channel with another object, and returns true if it is considered equal.
   */
  @Override
  public boolean equals (Object obj) {
    if (obj == null) {
      return false;
    } else if (obj instanceof ColorChannel == false) {
      return false;
    } else {
      return isEqualTo ((ColorChannel)obj);
    }
  }

  /**
   * Returns an unescaped version of the specified text string
   */
  protected static String unescapeText (String t) {
     // "&amp;" is decoded last, so "&amp;sl;" yields "&sl;" rather than "/".
     t = t.replaceAll ("&sl;", "/");
     t = t.replaceAll ("&amp;", "&");
     return t;
  }

  /**
   * Returns the display name for the channel, appropriate for use in menus and tooltips.
   */
  @Override
  public String getDisplayName () {
    if (super.getDisplayName ().equals ("Mono") == true) {  // remove unknown channel name
      return ColorChannel.unknownName ();
    } else {
      return unescapeText (super.getDisplayName ());
    }
  }

  /**
   * Tests the raw name, before "Mono" is replaced by the localised text.
   */
  public final boolean isMono ()  {
    return (super.getDisplayName ().equals ("Mono") == true);
  }

  private static boolean isMonoName (String name) {
    return (name.equals ("Mono") == true);
  }

  private static String unknownName (){
    return Messages.getMessage ("UnknownChannelName");
  }

  public Object copy () {
    ColorChannel newItem = new ColorChannel (this);
    return newItem;
  }

  public boolean isModified () {
    // A channel without a name never counts as modified; index changes are tracked separately by
    // isIndexChanged.
    if (name == null) {
      return false;
    }
    if (name.equals (defaultName) == false) {
      return true;
    }
    if (color.equals (defaultColor) == false) {
      return true;
    }
    if (opaque != defaultOpaque) {
      return true;
    }
    return false;
  }
  
  public boolean isIndexChanged () {
    if (index != savedIndex) {
      return true;
    } else {
      return false;
    }
  }
  
  private String identityKey () {
    String key = name + this.color + this.opaque; 
    return key;
  }

  /**
   * Type 0 gives an exact key, 1 only lower-cases the display name, 2 also shortens Pantone and
   * cyan, magenta, yellow and black names, 3 also strips a "process" prefix. At 3, "Process Cyan"
   * gives "cyan".
   */
  public String getShortName (int type) {

    if (type == 0) {  // no reduction allowed
      return name + color + opaque;  // unique key from name, color and opacity
    } else {

      String labelName = getDisplayName ();
      if (type >= 3 && labelName.toLowerCase ().startsWith ("process") == true) {
        // 7 is the length of "process".
        String identifier = labelName.toLowerCase ().substring (7).trim ();
        if (identifier.length () > 0) {
          return identifier;
        }
      }

      if (type >= 2) {  // get identifier if in a predictable place

        if (labelName.toLowerCase ().startsWith ("pantone process") == true) {

          // 15 is the length of "pantone process"; "Pantone Process Blue C" gives "blue".
          String identifier = labelName.toLowerCase ().substring (15).trim ();

          if (identifier.length () > 0) {
            int ix = identifier.indexOf (' ');
            if (ix != - 1) {
              identifier = identifier.substring (0, ix);
            }
            return identifier;
          }

        }

        if (labelName.toLowerCase ().startsWith ("pantone") == true) {

          String identifier = labelName.toLowerCase ().substring (7).trim ();

          // "Pantone 185 C" gives "185". A remainder of two characters or fewer skips the checks
          // below and returns the whole lower-cased name.
          if (identifier.length () > 2) {
            int ix = identifier.indexOf (' ');
            if (ix != - 1) {
              identifier = identifier.substring (0, ix);
            }
            return identifier;
          }

        } else if (labelName.toLowerCase ().equals ("cyan") == true) {
          return "c";
        } else if (labelName.toLowerCase ().equals ("magenta") == true) {
          return "m";
        } else if (labelName.toLowerCase ().equals ("yellow") == true) {
          return "y";
        } else if (labelName.toLowerCase ().equals ("black") == true) {
          return "k";
        }

      }

      return labelName.toLowerCase ();

    }

  }

  public final boolean sameLabel (ColorChannel c, int type) {
    // At type 2 a channel named "Cyan" and one named "C" both give "c" and so match.
    return getShortName (type).equals (c.getShortName (type));
  }

  /**
   * Sets the value of all fields in this channel to the default values.
   */
  public final void resetToDefault () {
    // Restores name, color and opacity only; index, status and mask are kept.
    name = defaultName;
    color = new Color (defaultColor.getRGB ());
    opaque = defaultOpaque;
  }

  public void reset () {
    resetToDefault ();
    // After this isModified is false, yet pristine is cleared, so the two flags can differ.
    pristine = false;
  }

  /**
   * Returns a label for the channel, appropriate for display in menus, tooltips and title boxes.
   * Modifications such as asterisks are added to the label if required.
   */
  public final String decorateName (String m, int labelType) {
    String decoratedLabel = m;
    // Kinds 0 and 1 get " (+)" or " (-)", and only in label modes.
    if ((getType () == 0) || (getType () == 1)) {
      if (ToolModes.isLabelMode (labelType) == true) {
        decoratedLabel += (getType () == 0 ? " (+)" : " (-)");
      }
    }
    // Suffixes build up in order, e.g. "Red (+) ? *".
    if ((status & 1) != 1) {
      decoratedLabel += " ?";
    }
    if (isModified () == true) {
      decoratedLabel = decoratedLabel + " *";
    }
    return decoratedLabel;
  }

  public int getType () {
    return kind;
  }

  public String getLabel (int labelType, boolean showFileOnly) {

    String baseLabel = getDisplayName ();

    if (showFileOnly == true) {
      String fileName = getFileName ();
      // The file name replaces the channel name only outside label modes and only when it is
      // known.
      if (ToolModes.isLabelMode (labelType) == false) {
        if (fileName != null && fileName.length () > 0) {
          baseLabel = fileName;
        }
      }
    }

    String label = decorateName (baseLabel, labelType);
    // Mono channels are shown in italics through Swing HTML rendering.
    if (isMono () == true) {
      return "<html><i>" + label + "</i></html>";
    } else {
      return label;
    }

  }

  /**
   * Returns a description of the channel including the path.
   */
  public String getDescriptionWithFile (boolean addFile) {
    String fileName = getFileName ();
    String description = getDisplayName () + (addFile == true && fileName != null ? " - " + fileName : "");
    return description;
  }

  /**
   * Returns the file name of the file from which the channel comes, or null if
   * it is not known. Does not include the path, therefore the value may change if
   * the document is saved to a different location.
   */
  public String getFileName () {
    // Null and empty paths both give null.
    if (filePath == null || filePath.length () == 0) {
      return null;
    } else {
      File file = new File (filePath);
      String fileName = file.getName ();
      return fileName;
    }
  }
  
  /**
   * Returns the base file path for the file from which the channel originated,
   * with any extension to indicate the channel removed.
   */
  public final String getBaseFilePath () {
    // With defaultName "Red", "/a/img.tif:Red" gives "/a/img.tif"; other paths come back
    // unchanged, null and empty included.
    if (filePath == null || filePath.length () == 0) {
      return filePath;
    } else {
      // remove any internal channel name extension.
      String ext = ":" + defaultName;
      if (filePath.endsWith (ext) == true) {
        String base = filePath.substring (0, filePath.lastIndexOf (ext));
        return base;
      } else {
        return filePath;
      }
    }
  }
  
  public final String toHtmlTooltip (String description, boolean showFileOnly) {
    String fileName = getFileName ();
    String tooltip = "<html>&nbsp;" +
        (isMono () == true ? "<i>" + getDisplayName () + "</i>" : getDisplayName ()) + " (" +
        color.getRed () + ", " + color.getGreen () + ", " + color.getBlue () + ")" +
        (opaque == true ? " " + Messages.getMessage ("Opaque") : "") +
        (showFileOnly == true && fileName != null ? "<br>&nbsp;" + fileName : "") +
        (isLinked () == true && isAlpha () == false ? "<br>&nbsp;" + getExtraInfo () : "") +
        (description != null ? "<br>&nbsp;" + description : "") +
        "</html>";
    return tooltip;
  }

  public final String getTooltip (boolean showFileOnly) {
    return toHtmlTooltip (null, true);
  }

  public final String getEncodedKey ()  throws UnsupportedEncodingException {
    // Packs blue, green, red, the reverse of getRGB: pure red gives 255, pure blue 16711680.
    int dispColor = (color.getBlue () << 16) + (color.getGreen () << 8) + (color.getRed ());
    // Format is savedIndex, [name], packed color, opacity, e.g. "2 [Cyan] 16776960 0" before URL
    // encoding.
    String key = savedIndex + " [" + name + "] " + dispColor + " " + (opaque == true ? "1" : "0");
    key = ImageSource.urlEncode (key);
    return key;
  }

  public final String toXml () {
    // Tag names must match those readFrom reads. rgb holds getRGB including the alpha byte, so
    // opaque red is written as -65536.
    String xml =
        "<ch>" +
        "<fi>" + savedIndex + "</fi>" +
        "<ci>" + index + "</ci>" +
        "<n>" + name + "</n>" +
        "<rgb>" + color.getRGB () + "</rgb>" +
        "<o>" + (opaque == true ? "1" : "0") + "</o>" +
        "</ch>";
    return xml;
  }

  public static ColorChannel readFrom (MarkupReader mr) throws IOException {

    // Starts as an unnamed black channel; tags missing from the input keep these values.
    ColorChannel channel = new ColorChannel (null, 0, false, 0);

    readLoop: while (true) {
      // Other token types fall through to next (); the next closing tag seen ends the channel.
      switch (mr.tokenType) {
        case 3:  // tag
          String tagName = mr.tagName;
          if (mr.isClosing == true) {
            break readLoop;
          } else {
            mr.next ();
            if (tagName.equals ("n") == true) {
              channel.name = mr.readText ();
            } else if (tagName.equals ("o") == true) {
              // Any non-zero number means opaque; non-numeric text throws NumberFormatException.
              channel.opaque = Integer.parseInt (mr.readText ()) != 0;
            } else if (tagName.equals ("rgb") == true) {
              channel.color = new Color (mr.readInt ());
            } else if (tagName.equals ("fi") == true) {
              channel.savedIndex = mr.readInt ();
            } else if (tagName.equals ("ci") == true) {
              channel.index = mr.readInt ();
            }
            mr.skipToEndTag (tagName);
          }
          break;
        case 1:  // end of input
          break readLoop;
      }
      mr.next ();
    }

    return channel;

  }

  public static ImageIcon createSwatch (boolean opaque, Color color, int iconWidth, int iconHeight) {

    BufferedImage buf = new BufferedImage (iconWidth, iconHeight, BufferedImage.TYPE_3BYTE_BGR);

    Graphics ig = buf.getGraphics ();
    ig.setColor (color);
    ig.fillRect (0, 0, iconWidth, iconHeight);
    ig.setColor (Theme.getBorderColor ());    
    // The border is drawn one pixel in so it fits inside the icon.
    ig.drawRect (0, 0, iconWidth - 1, iconHeight - 1);

    if (opaque == true) {
      ig.fillRect (iconWidth - 3, 0, iconWidth - 1, 3);
    }

    ig.dispose ();

    return new ImageIcon (buf);

  }

  public final ImageIcon getIcon ( int iconWidth, int iconHeight) {
    return createSwatch (opaque, color, 16, 16);
  }

  public final boolean isMultiKind () {
    if (kind > 1) {
      return true;
    } else {
      return false;
    }
  }

  //===========================================================================

  public boolean supportsLabel (int mode) {
    // Differs from isAllowedFor only in also accepting primary modes for kind 3.
    if (isAutoType (mode) == true ||
        ((ToolModes.isPrimaryMode (mode) == true || ToolModes.isSecondaryMode (mode) == true || mode == 9) && kind == 3) ||
        (mode == 7 && kind == 3)) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isAutoType (int mode) {
    // Bit 0 of kind chooses overlay modes (set) or direct modes (clear); kind 3 also matches spot
    // modes.
    if ((ToolModes.isOverlayMode (mode) == true && (kind & 1) != 0) ||
        (ToolModes.isDirectMode (mode) == true && (kind & 1) == 0) ||
        (ToolModes.isSpotMode (mode) == true && kind == 3)) {
      return true;
    } else {
      return false;
    }
  }

  private boolean isAllowedFor (int mode) {
    if (isAutoType (mode) == true ||
        ((ToolModes.isSecondaryMode (mode) == true || mode == 9) && kind == 3) ||
        (mode == 7 && kind == 3)) {
      return true;
    } else {
      return false;
    }
  }

  public final boolean isMasked (int mode, long filter) {
    // Masked only when filter shares a bit with mask and the mode does not allow the channel; a
    // zero mask is never masked.
    return ((filter & mask) != 0x0 && isAllowedFor (mode) == false);
  }

  public boolean isActive () {
    return true;
  }

  /**
   * Sets the index back to the default index (as saved).
   * Returns true if the index is set back to default, false if already set.
   */
  public boolean syncIndex () {
    if (index != savedIndex) {
      index = savedIndex;
      return true;
    } else {
      return false;
    }
  }

  public int getSavedIndex () {
    return savedIndex;
  }

  public int getIndex () {
    return index;
  }

  public void setIndex (int idx) {
    index = idx;
  }

  public boolean isSpot () {
    return false;
  }
  
  public boolean isHidden () {
    return false;
  }
  
  public void onSelectionChanged (boolean selected) {
  }
  
  public boolean isPrintable () {
    return true;
  }
  
  public boolean isAlpha () {
    return false;
  }

  public boolean isProcess () {
    return false;
  }

  public boolean isIncludedIn (int mode) {
    return false;
  }

  public final boolean isLinked () {
    // "a/b/c/d" and "a/b/c/" are linked, "/b/c/d" is not, since split drops trailing empty parts
    // but keeps a leading one.
    String[] name = defaultName.split ("/");
    if ((name.length == 4 && name[0].length () > 0) || (name.length == 3 && defaultName.endsWith ("/") == true)) {
      return true;
    } else {
      return false;
    }
  }
  
  public String getExtraInfo () {
    return "";
  }
  
  //===========================================================================

}
