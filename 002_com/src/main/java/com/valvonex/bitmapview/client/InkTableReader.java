/*
 * Parses a tab separated ink table file into a list of BaseChannel inks, each built from a name,
 * an RGB color and a dry flag. The constructor reads the tagged header first, checks that it has a
 * name, a color count and an RGB color space, and then reads every remaining line as an ink
 * record. Each line passes through collapseTabs before it is split, so runs of tabs count as one
 * separator.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import com.valvonex.core.MessageException;

public final class InkTableReader
{
	/**
	 * Reads an "Artpro Ink Table File v1.0": a tagged header (name, color count,
	 * height and the color spaces present) followed by tab separated ink records.
	 * Only the RGB columns of each record are used for the ink color.
	 */
	Vector inks = new Vector();
	String name = null;
	private String headerA;
	private String headerB;
	private String headerC;
	private String headerD;
	private String headerE;
	private String headerF;
	private String headerG;

	/**
	 * Stays -1 when the header has no Height tag.
	 */
	int height = -1;

	InkTableReader(String path)
		throws MessageException, IOException
    {
        BufferedReader reader;
		reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF8"));
		try
		{
			int itemCount = -1;
            Vector colors = new Vector();

			// The header ends at the first line that is not a recognised tag and has one field, or
			// has an empty first field. That line is consumed and is never read as an ink.
			for(int lineNumber = 1;;lineNumber++)
			{
				String raw;
				String line;

				raw = reader.readLine();
				if (raw == null)
					break;

				line = InkTableReader.collapseTabs(raw);

				String[] tabSeparated = line.split("\\t");
				if (tabSeparated.length <= 0)
					break;

				String key1 = tabSeparated[0].trim();
				if (lineNumber == 1)
				{
					// The check is case insensitive and only needs the type tag somewhere in the
					// first field.
					if (key1.toLowerCase().indexOf("Artpro Ink Table File v1.0".toLowerCase()) == -1)
						throw new MessageException("Unsupported format (type tag not found). Only the \"Artpro Ink Table File v1.0\" format is supported");
					continue;
				}

				if (key1.equals("CMYK"))
                {
                    // The order of the color space tags sets the order of their column groups in
                    // each ink record.
                    colors.add("CMYK");
					continue;
                }

				if (key1.equals("RGB"))
                {
                    colors.add("RGB");
					continue;
                }

				if (key1.equals("LAB"))
                {
                    colors.add("LAB");
					continue;
                }

				if (tabSeparated.length <= 1)
					break;

				String k2 = tabSeparated[1];

				if (key1.equals("Name"))
				{
					name = k2;
	   				// Extra columns are joined to the name with single spaces, and blank ones are
	   				// skipped.
	   				for(int i = 2; i < tabSeparated.length; i++)
					{
						if (tabSeparated[i].trim().length() > 0)
							name = name + " " + tabSeparated[i];
					}
					continue;
				}

				if (key1.equals("#Colors"))
				{
					itemCount = Integer.parseInt(k2);
					continue;
				}

				if (key1.equals("Height"))
				{
					height = Integer.parseInt(k2);
					continue;
				}

				if (key1.length() == 0)
					break;
			}

			if (name == null)
				throw new MessageException("Unsupported format (no name in header).");

			if (itemCount <= 0)
				throw new MessageException("Unsupported format (no color count in header).");

			if (colors.size() == 0)
				throw new MessageException("Unsupported format (no color spaces in header).");

            if (!colors.contains("RGB"))
				throw new MessageException("Unsupported format (no RGB data).");

            // Columns 0 to 2 come before the color groups, and column 2 holds the dry flag. With
            // CMYK then RGB, rgbIndex is 3 + 4 = 7, so R, G and B are in columns 7 to 9.
            int rgbIndex = 3;
            for(int i = 0; i < colors.size(); i++)
            {
                String sc1 = (String)colors.get(i);
                if (sc1.equals("RGB"))
                    break;

                if (sc1.equals("CMYK"))
                    rgbIndex += 4;
                else if (colors.get(i).equals("LAB"))
                    rgbIndex += 3;
            }

			while (true)
			{
				String raw = reader.readLine();
				if (raw == null)
					break;

				String line = InkTableReader.collapseTabs(raw);

				String[] items = line.split("\\t");
				// Lines with too few fields are skipped without an error.
				if (items.length >= rgbIndex + 3)
				{
					String nm = items[0].trim();
					int dry = Integer.parseInt(items[2]);
					int r = Integer.parseInt(items[rgbIndex + 0]);
					int g = Integer.parseInt(items[rgbIndex + 1]);
					int b = Integer.parseInt(items[rgbIndex + 2]);

					Color c = new Color(r, g, b);
					BaseChannel item = new BaseChannel(nm, c.getRGB(), (dry == 1) ? true : false, 1);

					inks.add(item);
				}
			}

			// Reading more inks than the header count is accepted.
			if (inks.size() < itemCount)
				throw new MessageException("Unsupported format (not all ink data could be read).");
		}
		finally
		{
			reader.close();
		}
	}

	/**
	 * Replaces pairs of tabs until none remain, for example four tabs become two and then one.
	 */
	private static String collapseTabs(String sIn)
	{
		String s = sIn;
		while (true)
		{
			int index = s.indexOf("\t\t");
			if (index == -1)
				break;

			s = s.replaceAll("\\t\\t", "\t");
		}

		return s;
	}
}
