/*
 * Holds one color channel: the current name, color, visibility and level kept by NamedColor, plus
 * the values it started with, a type, a flag mask, a channel index, and the index and path read
 * from a file. The original values let isModified detect edits and let resetToOriginal or revert
 * undo them, while needsUpdate and applyUpdate reconcile the two indexes. The same state feeds
 * display text (labels, HTML tooltips, abbreviations and swatch icons), format checks through
 * CodeChecks, and a small XML form written by toXml and parsed back by readFrom. The profile,
 * xmlNode and group fields are never copied or stored.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.MarkupReader;
import com.valvonex.libndy.Messages;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;

/**
* This class represents a color channel
*/
public class ColorChannel extends NamedColor
{
	/**
	 * Placed between the channel name and the file name by getFullName, e.g. "Cyan - scan.tif".
	 */
	final static String SEPARATOR = " - ";
	
	/**
	 * Current index; needsUpdate reports when it differs from fileIndex, and applyUpdate copies
	 * fileIndex into it.
	 */
	public int channelIndex;
	/**
	 * Tested by isCompound and the format checks; decorateName marks type 0 with (+) and type 1
	 * with (-).
	 */
	public int type;
	/**
	 * Bit mask matched against drawFlags in hasFlag and compared by sameAs.
	 */
	public long flags;
	/**
	 * The original fields are the baseline that isModified compares against and that
	 * resetToOriginal restores.
	 */
	public String originalName;
	public Color originalColor;
	public boolean originalVisible;
	public int fileIndex;
	public String filePath;
	/**
	 * Set true by the first constructor, false by revert, and carried over by the copy methods.
	 */
	public boolean fresh;
	
	// Transient - not stored/restored
	public ByteRange profile;
	public com.valvonex.bitmapview.client.xml.SvgDocument xmlNode;
	public PointPair group;
	
	/**
	 * Starts with the originals equal to the given values, level 1 and both indexes 0, so a new
	 * channel is unmodified and needs no update.
	 */
	public ColorChannel(String name, int color, boolean visible, int type)
	{
		super(name, color, visible, 1);
		
		this.type = type;
		originalName = name;
		originalColor = new Color(color);
		originalVisible = visible;
		flags = 0;
		channelIndex = 0;
		fileIndex = 0;
		filePath = null;
		fresh = true;
		
		profile = null;
		xmlNode = null;
		group = null;
	}
	
	// Copy constructor
	public ColorChannel(ColorChannel source)
	{
		// The source's color and originalColor must be non-null; both are rebuilt from their RGB
		// values.
		super(source.name, source.color.getRGB(), source.enabled, source.level);
		
		type = source.type;
		flags = source.flags;
		channelIndex = source.channelIndex;
		fileIndex = source.fileIndex;
		originalColor = new Color(source.originalColor.getRGB());
		originalVisible = source.originalVisible;
		originalName = source.originalName;
		filePath = source.filePath;
		fresh = source.fresh;
		
		profile = null;
		xmlNode = null;
		group = null;
	}
	
	/**
	 * Non-final; copyBaseFrom routes the name through it, so an override also applies when
	 * copying.
	 */
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Copies only name, color, visibility, channel index, level and fresh; type, flags, file data
	 * and originals stay, so isModified still measures against this channel's own originals.
	 */
	public final void copyBaseFrom(ColorChannel source)
	{
		setName(source.name);
		color = new Color(source.color.getRGB());
		enabled = source.enabled;
		channelIndex = source.channelIndex;
		level = source.level;
		fresh = source.fresh;
	}
	
	/**
	 * Copies the base values and the original values from the source
	 */
	public void copyFrom(ColorChannel source)
	{
		// Base values first, then the fields copyBaseFrom leaves alone.
		copyBaseFrom(source);
		
		type = source.type;
		flags = source.flags;
		
		fileIndex = source.fileIndex;
		
		originalColor = new Color(source.originalColor.getRGB());
		originalVisible = source.originalVisible;
		originalName = source.originalName;
		level = source.level;
		filePath = source.filePath;
	}
	
	/**
	 * Equality follows sameAs, so type, file index, file path and originals are ignored.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(obj == null)
		{
			return false;
		}
		else if(obj instanceof ColorChannel == false)
		{
			return false;
		}
		else
		{
			ColorChannel o = (ColorChannel)obj;
			return sameAs(o);
		}
	}
	
	/**
	 * Order matters: replacing &sl; before &amp; turns the escaped text "&amp;sl;" into the
	 * literal "&sl;"; the reverse order would turn it into "/". Neither pattern holds regex
	 * metacharacters, so replaceAll matches them literally.
	 */
	protected static String unescapeName(String source)
	{
		source = source.replaceAll("&sl;", "/");
		source = source.replaceAll("&amp;", "&");
		return source;
	}
	
	@Override
	public String getName2()
	{
		// The Mono test uses the raw stored name, before unescaping.
		if(isMono())
			return getUnknownName();
		
		return unescapeName(super.getName2());
	}
	
	public final boolean isMono()
	{
		return isMonoName(super.getName2());
	}
	
	public static boolean isMonoName(String name)
	{
		// Exact, case-sensitive match; a null name throws NullPointerException.
		return name.equals("Mono");
	}
	
	public static String getUnknownName()
	{
		return Messages.getString("UnknownChannelName");
	}
	
	/**
	 * Returns a copy
	 */
	public Object copy()
	{
		return new ColorChannel(this);
	}
	
	public final boolean sameAs(ColorChannel other)
	{
		// Each reference field matches only when both are null or both are equal, e.g. a null name
		// against "Cyan" returns false here.
		if((name == null) != (other.name == null)) return false;
		if(name != null && !name.equals(other.name)) return false;
		if((color == null) != (other.color == null)) return false;
		if(color != null && !color.equals(other.color)) return false;
		if(enabled != other.enabled) return false;
		if(channelIndex != other.channelIndex) return false;
		if(level != other.level) return false;
		if(flags != other.flags) return false;
		
		return true;
	}
	
	public boolean isModified()
	{
		// A channel without a name counts as unmodified; otherwise color must be non-null for the
		// color check.
		if(name == null)
		{
			return false;
		}
		else if(! name.equals(originalName))
		{
			return true;
		}
		else if(! color.equals(originalColor))
		{
			return true;
		}
		else if(enabled != originalVisible)
		{
			return true;
		}
		
		return false;
	}
	
	public boolean needsUpdate()
	{
		if(channelIndex != fileIndex)
			return true;
		else
			return false;
	}
	
	private String identityKey()
	{
		// Concatenates name, Color.toString() and the boolean, e.g.
		// "Cyanjava.awt.Color[r=0,g=255,b=255]true".
		return (name + color + enabled);
	}
	
	/**
	 * @return the lowercase abbreviated name of the channel. Level 0 returns a key made of name, color and visibility.
	 * Level 2 and up abbreviate Pantone names to their first word and the full process color names to one letter,
	 * level 3 and up also use the text after the word 'process'.
	 */
	public String getAbbreviation(int level)
	{
		String result;
		
		if(level == 0)
			result = identityKey();
		else
		{
			String fullName = getName2();
			int index;
			
			// Level 3 example: "Process Cyan" gives "cyan"; a bare "Process" leaves an empty rest
			// and falls through to the level 2 checks.
			if(level >= 3 && fullName.toLowerCase().startsWith("process"))
			{
				result = fullName.toLowerCase().substring("process".length()).trim();
			
				if(result.length() > 0)
					return result;
			}
			
			if(level >= 2)
			{
				// Level 2 example: "Pantone Process Blue C" gives "blue".
				if(fullName.toLowerCase().startsWith("pantone process"))
				{
					result = fullName.toLowerCase().substring("pantone process".length()).trim();
				
					if(result.length() > 0)
					{	// Only the first word is used
						if((index = result.indexOf(' ')) != -1)
							result = result.substring(0, index);
						return result;
					}
				}
				// Example: "PANTONE 185 C" leaves "185 c", longer than 2, so "185" is returned; a
				// rest of 2 characters or fewer skips the process color checks and returns the
				// whole lowercase name.
				if(fullName.toLowerCase().startsWith("pantone"))
				{
					result = fullName.toLowerCase().substring("pantone".length()).trim();
			
					if(result.length() > 2)
					{	// Only the first word is used
						if((index = result.indexOf(' ')) != -1)
							result = result.substring(0, index);
						return result;
					}
				}
				else if(fullName.toLowerCase().equals("cyan"))
					return "c";
				else if(fullName.toLowerCase().equals("magenta"))
					return "m";
				else if(fullName.toLowerCase().equals("yellow"))
					return "y";
				else if(fullName.toLowerCase().equals("black"))
					return "k";
			}
			
			// Level 1, and any name no rule matched, use the full lowercase name.
			result = fullName.toLowerCase();
		}
		
		return result;
	}
	
	/**
	 * WARNING - EXPENCIVE !
	 */
	public final boolean sameAbbreviation(ColorChannel other, int level)
	{
		// Both sides are recomputed on every call; nothing is cached.
		return getAbbreviation(level).equals(other.getAbbreviation(level));
	}
	
	public final void resetToOriginal()
	{
		// Restores only name, color and visibility; indexes, level, flags and fresh stay as they
		// are.
		name = originalName;
		color = new Color(originalColor.getRGB());
		enabled = originalVisible;
	}
	
	/**
	 * Restores the original name, color and visibility
	 */
	public void revert()
	{
		resetToOriginal();
		fresh = false;
	}
	
	/**
	 * Appends type, level and modification markers to the name.
	 */
	public final String decorateName(String nameToShow, int userLevel)
	{
		String display = nameToShow;
		
		// Example: type 0 with isProcess true, level 2 and a changed color gives "Cyan (+) ? *".
		if((getType() == 0 || getType() == 1) && CodeChecks.isProcess(userLevel))
		{
			if(getType() == 0)
				display += " (+)";
			else
				display += " (-)";
		}
		
		// Any even level, including 0, adds the question mark.
		if((level & 1) != 1)
			display += " ?";
		
		if(isModified())
			display += " *";
		
		return display;
	}
	
	/**
	 * @return the channel type
	 */
	public int getType()
	{
		return type;
	}
	
	public String getLabel(int userLevel, boolean showFile)
	{
		String result = getName2();
		
		if(showFile)
		{
			String file = getFileName();
			
			// The file name replaces the channel name only when isProcess is false for userLevel
			// and a non-empty file name exists.
			if(! CodeChecks.isProcess(userLevel) && file != null && file.length() > 0)
				result = file;
		}
		
		result = decorateName(result, userLevel);
		
		// Wrapping happens after decoration, so the markers are italic too.
		if(isMono())
			result = "<html><i>" + result + "</i></html>";
		
		return result;
	}

	/**
	 * @return The name + filename
	 */
	public String getFullName(boolean intermediate)
	{
		String name = getFileName();
		
		String full;
		// Without a file path the plain name is returned even when intermediate is true.
		if(! intermediate || name == null)
			full = getName2();
		else
			full = getName2() + SEPARATOR + name;
		
		return full;
	}
	
	public String getFileName()
	{
		String file = null;
		if(filePath != null && filePath.length() > 0)
		{
			// File.getName keeps only the last path element, e.g. "/scans/a.tif" gives "a.tif".
			File f = new File(filePath);
			file = f.getName();
		}
		return file;
	}

	public final String getParentPath()
	{
		if(filePath != null && filePath.length() > 0)
		{
			// Example: filePath "scans/a.tif:Cyan" with originalName "Cyan" gives "scans/a.tif"; a
			// path without that suffix, or null, comes back unchanged.
			String suffix = ":" + originalName;
			if(filePath.endsWith(suffix))
				return (filePath.substring(0, filePath.lastIndexOf(suffix)));
		}
			
		return filePath;	// fallback
	}
	
	/**
	 * Returns the original name
	 */
	public String getStoredName()
	{
		if(ColorChannel.isMonoName(originalName))
			return getUnknownName();
		return originalName;
	}
	
	public final String buildHtmlTooltip(String subtitle, boolean showFile)
	{
		String tooltip = "<html>";
		String file = getFileName();
		
		// First line: the name, italic for Mono, then its RGB values, e.g. "&nbsp;Cyan (0, 255,
		// 255)", and the Opaque text when enabled.
		tooltip += "&nbsp;" + (isMono() ? "<i>" + getName2() + "</i>" : getName2()) + " (" + color.getRed() + ", " + color.getGreen() + ", " + color.getBlue() + ")" + (enabled ? " " + Messages.getString("Opaque") : "");
		
		if(showFile && file != null) tooltip += "<br>&nbsp;" + file;
		// The getSubtitle line appears only for path-like original names when hasDetails is false.
		if(isPathLike() && ! hasDetails()) tooltip += "<br>&nbsp;" + getSubtitle();
		if(subtitle != null) tooltip += "<br>&nbsp;" + subtitle;
		
		tooltip += "</html>";
		
		return tooltip;		
	}
	
	/**
	 * Returns the HTML tooltip without a subtitle
	 */
	public final String getHtmlLabel(boolean showFile)
	{
		return buildHtmlTooltip(null, showFile);
	}
	
	public final String computeHash()
		throws Exception
	{
		// Color packed as BGR
		int id = color.getBlue() * 65536 + color.getGreen() * 256 + color.getRed();
		// Example: cyan (0, 255, 255) gives id 16776960, so fileIndex 2 and enabled pass "2 [Cyan]
		// 16776960 1" to Page.digest, whose exceptions propagate.
		return (Page.digest(fileIndex + " [" + name + "] " + id + " " + (enabled ? "1" : "0")));
	}
	
	public final String toXml()
	{
		// Writes the five tags readFrom reads back; type, flags, level, file path and originals
		// are not written.
		return ("<ch><fi>" + fileIndex + "</fi><ci>" + channelIndex + "</ci><n>" + name + "</n><rgb>" + color.getRGB() + "</rgb><o>" + (enabled ? "1" : "0") + "</o></ch>");
	}
	
	public static ColorChannel readFrom(MarkupReader reader)
		throws IOException
	{
		// The reader must stand at the element's first child; the originals keep the constructor
		// values (null name, black, false) after reading.
		ColorChannel c = new ColorChannel(null, 0, false, 0);
		
		// Read child elements until the end of the document or a closing tag
		while(true)
		{
			int type = reader.type;
			
			if(type == 1)
			{
				break;
			}
			else if(type == 3)
			{
				if(reader.closing) break;
				
				// Unknown tags are read past by skipToEndTag, so extra elements are ignored.
				String tag = reader.name;
				reader.next();
				
				if(tag.equals("n"))
				{
					c.name = reader.readText();
				}
				else if(tag.equals("o"))
					c.enabled = reader.readInt() != 0;
				else if(tag.equals("rgb"))
					c.color = new Color(reader.readInt());
				else if(tag.equals("fi"))
					c.fileIndex = reader.readInt();
				else if(tag.equals("ci"))
					c.channelIndex = reader.readInt();
				
				reader.skipToEndTag(tag);
			}
			
			// Steps past the end tag, or past a node of any other type, before testing again.
			reader.next();
		}
		
		return c;
	}
	
	public static ImageIcon createIcon(boolean enabled, Color color, int w, int h)
	{
		// TYPE_3BYTE_BGR has no alpha, so a translucent color is blended over the image's initial
		// black.
		BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
		Graphics g = b.getGraphics();
		
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		g.setColor(PPMetalTheme.getDarkText());
		g.drawRect(0, 0, w - 1, h - 1);
		// Enabled channels get a small filled block at the top right, starting 3 pixels from the
		// right edge.
		if(enabled)
			g.fillRect(w-3, 0, w - 1, 3);
		g.dispose();
		
		return new ImageIcon(b);
	}
	
	/**
	 * Draw a swatch with the color's value
	 */
	public final ImageIcon getIcon(int w, int h)
	{
		return ColorChannel.createIcon(enabled, color, w, h);
	}

	/**
	 * @return True if the channel type is greater than 1
	 */
	public final boolean isCompound()
	{
		return (type > 1);
	}
	
	/**
	 * @return True if the Channel can be used with the specified format
	 */
	public boolean isSupported(int format)
	{
		// Accepts whatever isSpecialFor accepts, plus type 3 for formats passing isFive or
		// isSixOrEight, and formats 9 and 7.
		return (isSpecialFor(format) || (CodeChecks.isFive(format) && type == 3) || ((CodeChecks.isSixOrEight(format) || format == 9) && type == 3) || (format == 7 && type == 3));
	}
	
	public boolean isSpecialFor(int format)
	{
		// Odd types pass isZeroOrTen formats, even types pass isOneOrEleven formats, and only type
		// 3 passes isTwoToFour formats.
		return ((CodeChecks.isZeroOrTen(format) && (type & 1) != 0) || (CodeChecks.isOneOrEleven(format) && (type & 1) == 0) || (CodeChecks.isTwoToFour(format) && type == 3));
	}
	
	/**
	 * This and the following hooks are non-final defaults with fixed answers that subclasses may
	 * override.
	 */
	public boolean isDefault()
	{
		return false;
	}
	
	public boolean isReadOnly()
	{
		return false;
	}
	
	public void setSelected(boolean selected)
	{
	}
	
	public final boolean isCompatible(int format)
	{
		// Same as isSupported without the isFive case.
		return (isSpecialFor(format) || ((CodeChecks.isSixOrEight(format) || format == 9) && type == 3) || (format == 7 && type == 3));
	}
	
	/**
	 * @param drawFlags used to dynamically include/exclude channels by flag
	 */
	public final boolean hasFlag(int format, long drawFlags)
	{
		// Example: flags 4 and drawFlags 6 share bit 4, so the result is true unless
		// isCompatible(format) holds.
		return ((drawFlags & flags) != 0 && ! isCompatible(format));
	}
	
	public boolean isVisible()
	{
		return true;
	}
	
	public boolean isEditable()
	{
		return true;
	}
	
	public boolean isLinked()
	{
		return false;
	}
	
	public boolean isLockedFor(int format)
	{
		return false;
	}
	
	/**
	 * Copies the file index into the channel index
	 * @return true if the channel index changed
	 */
	public boolean applyUpdate()
	{
		if(channelIndex != fileIndex)
		{
			channelIndex = fileIndex;
			return true;
		}
		
		return false;
	}
	
	public int getFileIndex()
	{
		return fileIndex;
	}
	
	public int getChannelIndex()
	{
		return channelIndex;
	}
	
	public void setChannelIndex(int newIndex)
	{
		channelIndex = newIndex;
	}
	
	public final boolean isPathLike()
	{
		// split drops trailing empty strings: "a/b/c/d" gives 4 parts and "a/b/c/" gives 3 plus a
		// trailing slash, so both are true; "/b/c/d" has an empty first part and is false.
		// originalName must be non-null.
		String[] s = originalName.split("/");
		if(s.length == 4 && s[0].length() > 0)
			return true;
		else if(s.length == 3 && originalName.endsWith("/"))
			return true;
			
		return false;
	}
	
	/**
	 * Returns an extra tooltip line for path-like names; empty by default
	 */
	public String getSubtitle()
	{
		return "";
	}
	
	public boolean hasDetails()
	{
		return false;
	}
}
