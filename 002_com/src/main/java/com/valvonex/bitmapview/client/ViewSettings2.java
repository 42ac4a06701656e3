/*
 * Holds view settings and converts them to and from a flat sequence of tagged elements. toXml
 * writes each field as its own element, and the reading constructor walks a MarkupReader token
 * stream, assigning fields by tag name. Fields whose tag is absent keep their defaults, and
 * unknown tags are skipped. toXml calls methods on the four colours, currentView and cadSettings,
 * so all of them must be set first; the no-argument constructor leaves them null.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.io.IOException;
import java.util.Vector;

import com.valvonex.core.MarkupReader;

class ViewSettings2
{
	int					viewCount = 0;
	PageState	currentView = null;

	int			rotation = 0;
	int			splitCoefficient = 0;
	int			downsampleMode = 4;
	boolean	mirror = false;
	boolean	seamlines = true;
	boolean	margins = true;
	int			antialiasMode = 1;
	int			antialiasSource = 0;
	int			marginsMode = 0;

	ViewState	cadSettings = null;

	Color workspaceBackgroundColor = null;
	Color sheetBackgroundColor = null;
	Color marginColor = null;
	Color marginColorDark = null;
	
	long	expandMask = 0;

	public final String toXml()
	{
		StringBuffer buf = new StringBuffer();
		// Booleans are written as 1 or 0; parse treats any nonzero integer as true.
		buf.append("<expandmask>" + expandMask + "</expandmask>");
		buf.append("<mirror>"		+ (mirror ? "1" : "0") + "</mirror>");
		buf.append("<rotation>"		+ rotation + "</rotation>");
		buf.append("<splc>"			+ splitCoefficient + "</splc>");
		buf.append("<dsm>"			+ downsampleMode + "</dsm>");
		buf.append("<seamlines>"	+ (seamlines ? "1" : "0") + "</seamlines>");
		buf.append("<margins>"		+ (margins ? "1" : "0") + "</margins>");
		buf.append("<marginsmode>"	+ marginsMode + "</marginsmode>");
		// Colours are written as getRGB ints, alpha included, but parse rebuilds them with new
		// Color(int), which ignores alpha, so a translucent colour comes back opaque.
		buf.append("<wbgc>"			+ workspaceBackgroundColor.getRGB() + "</wbgc>");
		buf.append("<stbc>"			+ sheetBackgroundColor.getRGB() + "</stbc>");
		buf.append("<mrgc>"			+ marginColor.getRGB() + "</mrgc>");
		buf.append("<mrgcd>"			+ marginColorDark.getRGB() + "</mrgcd>");
		buf.append("<currentview>"	+ currentView.toXml() + "</currentview>");
		buf.append("<cadsettings>" + cadSettings.toXml() + "</cadsettings>");
		buf.append("<amode>"			+ antialiasMode + "</amode>");
		buf.append("<asource>"		+ antialiasSource + "</asource>");
		return buf.toString();
	}

	/**
	 * Stops at token type 1 or at a closing type-3 tag, which ends the enclosing element; any
	 * other token is stepped over by reader.next().
	 */
	private void parse(Vector scaleModes, MarkupReader reader) throws IOException
	{
		while(true)
		{
			switch(reader.tokenType)
			{
			case 1:
				return;
			case 3:
				if(reader.isClosing)
					return;
				String tag = reader.tagName;
				// Moves past the start tag, so readText, readInt and the nested constructors read
				// the element's contents.
				reader.next();
				if(tag.equals("expandmask"))
				{
					// Malformed numbers throw NumberFormatException, which is not caught here.
					expandMask = Long.parseLong(reader.readText());
				}
				else if(tag.equals("mirror"))
				{
					mirror = Integer.parseInt(reader.readText()) != 0;
				}
				else if(tag.equals("seamlines"))
				{
					seamlines = Integer.parseInt(reader.readText()) != 0;
				}
				else if(tag.equals("margins"))
				{
					margins = Integer.parseInt(reader.readText()) != 0;
				}
				else if(tag.equals("marginsmode"))
				{
					marginsMode = Integer.parseInt(reader.readText());
				}
				else if(tag.equals("rotation"))
				{
					rotation = Integer.parseInt(reader.readText());
				}
				else if(tag.equals("splc"))
				{
					splitCoefficient = Integer.parseInt(reader.readText());
				}
				else if(tag.equals("dsm"))
				{
					downsampleMode = Integer.parseInt(reader.readText());
				}
				else if(tag.equals("wbgc"))
				{
					workspaceBackgroundColor = new Color(reader.readInt());
				}
				else if(tag.equals("stbc"))
				{
					sheetBackgroundColor = new Color(reader.readInt());
				}
				else if(tag.equals("mrgc"))
				{
					marginColor = new Color(reader.readInt());
				}
				else if(tag.equals("mrgcd"))
				{
					marginColorDark = new Color(reader.readInt());
				}
				else if(tag.equals("currentview"))
				{
					// The nested constructors consume the element's contents; scaleModes is only
					// passed through to PageState.
					currentView = new PageState(scaleModes, reader);
				}
				else if(tag.equals("cadsettings"))
				{
					cadSettings = new ViewState(reader);
				}
				else if(tag.equals("amode"))
				{
					antialiasMode = reader.readInt();
				}
				else if(tag.equals("asource"))
				{
					antialiasSource = reader.readInt();
				}
				// Skips whatever remains of the element, including one with an unrecognised tag,
				// so the loop resumes after it.
				reader.skipToEndTag(tag);
				break;
			}
			reader.next();
		}
	}

	/**
	 * The reader must stand inside the settings element; parsing returns at that element's closing
	 * tag or at token type 1.
	 */
	ViewSettings2(Vector scaleModes, MarkupReader reader) throws IOException
	{
		parse(scaleModes, reader);
	}

	/**
	 * Keeps all defaults, leaving the colours, currentView and cadSettings null until they are
	 * assigned.
	 */
	ViewSettings2()
	{
	}
}
