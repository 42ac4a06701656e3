/*
 * Holds one view transformation as an integer mode plus numeric parameters, a packed 0xrrggbb
 * colour and a mask. copy, copyFrom and sameAs clone and compare every field, matching doubles
 * within 0.0001. toXml and parseXml cover all fields except scrmsk, so a markup round trip leaves
 * scrmsk at whatever the target already held. toQueryString emits only the parameters the current
 * mode uses, and nothing for mode 0.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.core.MarkupReader;
import java.awt.Color;
import java.io.IOException;

// Settings of a view transformation, serialisable to markup and to a query string.

final public class ViewTransform
{
	int mode;
	double fvd;
	double fdp;
	double range;
	double regerr;
	int regind;
	double tac;
	int pcol;
	int rgbh;
	double adisp;
	/**
	 * Shared by all instances and not assigned in this class; getPcolName falls back to "?" while
	 * it is null.
	 */
	static String[] pcolNames;
	public int scrmsk;


	public ViewTransform()
	{
		mode = 0; // Plain untransformed image, the default
		fvd = 0.4;
		fdp = 10.0;
		range = 50.0;
		regerr = 0.1;
		regind = 0;
		tac = 270.0;
		pcol = 0;
		rgbh = 0x00ff0000;  // 0xrrggbb
		adisp = 25.0;

		scrmsk = -1;  // mask
	}
		

	public final ViewTransform copy()
	{
		ViewTransform vt = new ViewTransform();
		vt.copyFrom(this);
		return vt;
	}


	private static boolean nearlyEqual(double d1, double d2)
	{
		// For example, 0.40000 and 0.40005 count as equal, but 0.4 and 0.4002 do not.
		double eps = 0.0001;
		return (Math.abs(d1-d2) < eps);
	}


	/**
	 * A null v2 throws NullPointerException; scrmsk is copied too.
	 */
	public final void copyFrom(ViewTransform v2)
	{
		mode = v2.mode;
		fvd = v2.fvd;
		fdp = v2.fdp;
		range = v2.range;
		regerr = v2.regerr;
		regind = v2.regind;
		tac = v2.tac;
		pcol = v2.pcol;
		rgbh = v2.rgbh;
		adisp = v2.adisp;
		scrmsk = v2.scrmsk;
	}


	public final boolean sameAs(ViewTransform v2)
	{
		// Returns false for null; ints must match exactly and doubles within 0.0001.
		if (v2 != null &&
				mode == v2.mode &&
				nearlyEqual(fvd,v2.fvd) &&
				nearlyEqual(fdp,v2.fdp) &&
				nearlyEqual(range,v2.range) &&
				nearlyEqual(regerr,v2.regerr) &&
				regind == v2.regind &&
				nearlyEqual(tac,v2.tac) &&
				pcol == v2.pcol &&
				rgbh == v2.rgbh &&
				nearlyEqual(adisp,v2.adisp) &&
				scrmsk == v2.scrmsk)
			return true;
		else
			return false;
	}


	/**
	 * Elements are written with no wrapper and no scrmsk, doubles in Java's default text, so the
	 * default fvd becomes <fvd>0.4</fvd>.
	 */
	public final String toXml()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("<mode>" + mode + "</mode>");
		buf.append("<fvd>" + fvd + "</fvd>");
		buf.append("<fdp>" + fdp + "</fdp>");
		buf.append("<range>" + range + "</range>");
		buf.append("<regerr>" + regerr + "</regerr>");
		buf.append("<regind>" + regind + "</regind>");
		buf.append("<tac>" + tac + "</tac>");
		buf.append("<pcol>" + pcol + "</pcol>");
		buf.append("<rgbh>" + rgbh + "</rgbh>");
		buf.append("<adisp>" + adisp + "</adisp>");
		return buf.toString();
	}


	final void parseXml(MarkupReader rdr) throws IOException
		// Assumes the markup reader is positioned just after a <start tag> for the ViewTransform
		// Stops scanning at the first end tag or at the end of the data.
	{
		while (true)  // Loop over informational markups
		{
			// Any other token type matches no case and is skipped by the rdr.next() at the foot of
			// the loop.
			switch (rdr.tokenType)
			{
				case 3:  // tag
					// Each child's own end tag is consumed by skipToEndTag, so a closing tag seen
					// here ends the enclosing element.
					if (rdr.isClosing)
						return;
					String tname = rdr.tagName;
					rdr.next();
					// Unknown tag names are ignored; a non-integer value makes Integer.parseInt
					// throw NumberFormatException.
					if (tname.equals("mode"))
						mode = Integer.parseInt(rdr.readText());
					else if (tname.equals("fvd"))
						fvd = rdr.readDouble();
					else if (tname.equals("fdp"))
						fdp = rdr.readDouble();
					else if (tname.equals("range"))
						range = rdr.readDouble();
					else if (tname.equals("regerr"))
						regerr = rdr.readDouble();
					else if (tname.equals("regind"))
						regind = Integer.parseInt(rdr.readText());
					else if (tname.equals("tac"))
						tac = rdr.readDouble();
					else if (tname.equals("pcol"))
						pcol = Integer.parseInt(rdr.readText());
					else if (tname.equals("rgbh"))
						rgbh = Integer.parseInt(rdr.readText());
					else if (tname.equals("adisp"))
						adisp = rdr.readDouble();
					rdr.skipToEndTag(tname);
					break;

				case 1:  // end of data
					return;
			}
			rdr.next();
		}
	}


	/**
	 * With the defaults, mode 3 gives &vxm=3&fvd=0.4&fdp=10.0&range=50.0.
	 */
	public final String toQueryString()
	{
		StringBuffer sb = new StringBuffer("");
		if (mode != 0)
		{
			sb.append("&vxm=" + mode);
			if (mode == 2 || mode == 3 || mode == 4)
				sb.append("&fvd=" + fvd);
			if (mode == 3)
			{
				sb.append("&fdp=" + fdp);
				sb.append("&range=" + range);
			}
			if (mode == 5)
			{
				sb.append("&regerr=" + regerr);
				sb.append("&regind=" + regind);
			}
			if (mode == 1)
				sb.append("&tac=" + tac);
			if (mode == 2)
				sb.append("&pcol=" + pcol);
			if (mode == 1 || mode == 4)
			{
				// Sent with red and blue swapped
				Color c = getColor();
				// The local rgbh hides the field, which keeps its 0xrrggbb value; the default
				// 0xff0000 (red 255) is sent as 255.
				int rgbh = (c.getBlue() << 16) + (c.getGreen() << 8) + (c.getRed());
				sb.append("&rgbh=" + rgbh);
				sb.append("&adisp=" + adisp);
			}
			if (mode == 6)
				sb.append("&scrmsk=" + scrmsk);
		}
		return sb.toString();
	}


	public final Color getColor()
	{
		// Bits 16 to 23 give red, 8 to 15 green and 0 to 7 blue, with alpha fixed at 255.
		return new Color(rgbh);
	}


	public final String getPcolName()
	{
		// Returns "?" when the table is absent or pcol lies outside it, such as -1 or a value
		// equal to its length.
		if (pcolNames != null && pcol >= 0 && pcol < pcolNames.length)
			return pcolNames[pcol];
		else
			return "?";
	}
}
