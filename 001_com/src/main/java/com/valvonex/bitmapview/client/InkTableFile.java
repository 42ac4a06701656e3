/*
 * Parses a UTF-8, tab-separated ink table into NamedColor entries in inks, together with the
 * table's name and height. Header rows are read until a terminating row, and every remaining row
 * is then read as ink data. The header needs the type tag in its first row, a name, a positive
 * color count and color-space rows that include RGB. The order of the color-space rows fixes where
 * the RGB columns sit in each data row. Format problems raise MessageException, and once parsing
 * starts the reader is closed whether it succeeds or fails.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.core.MessageException;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Reads a tab-separated ink table file.
 */
public final class InkTableFile {

	private String headerTag;

	private String nameTag;

	private String colorCountTag;

	private String heightTag;

	private String colorSpaceTag;

	private String rgbTag;

	private String labTag;

	/**
	 * The inks.
	 */
	public Vector inks = new Vector();

	/**
	 * The name.
	 */
	public String name = null;

	/**
	 * The height.
	 */
	public int height = -1;

	/**
	 * Constructs the <code>InkTableFile</code>.
	 * @param fileName the filename.
	 * @throws FileNotFoundException if the file cannot be found.
	 * @throws IOException if reading the file fails.
	 * @throws MessageException if the file format is not supported.
	 */
	InkTableFile(final String fileName) throws FileNotFoundException, IOException,
			MessageException {

		final InputStream fis = new FileInputStream(fileName);

		final BufferedReader in = new BufferedReader(new InputStreamReader(
				fis, "UTF8"));

		// Stays -1 unless a #Colors row is read; any value not above zero rejects the file after
		// the header.
		int expectedLines = -1;
		final Vector colorSpaces = new Vector();

		try {
			String line;
			String[] split;
			// Row counter starting at 1, so only the first row is tested for the type tag; that
			// row then falls through to the increment at the loop end.
			int i = 1;

			outer: while ((line = in.readLine()) != null) {
				// Collapsing tab runs removes empty fields, so column indexes count only non-empty
				// fields.
				line = collapseTabs(line);

				split = line.split("\\t");

				if (split.length > 0) {

					final String s0 = split[0].trim();

					if (i == 1) {
						// A case-insensitive substring test, so the tag may appear anywhere in the
						// first field.
						if (s0.toLowerCase().indexOf("Artpro Ink Table File v1.0".toLowerCase()) == -1) {
							throw new MessageException(
									"Unsupported format (type tag not found). Only the \"Artpro Ink Table File v1.0\" format is supported");
						}

					} else if (s0.equals("CMYK")) {
						colorSpaces.add("CMYK");
						i++;
						continue;

					} else if (s0.equals("RGB")) {
						colorSpaces.add("RGB");
						i++;
						continue;

					} else if (s0.equals("LAB")) {
						colorSpaces.add("LAB");
						i++;
						continue;

					} else if (split.length > 1) {
						final String value = split[1];

						if (s0.equals("Name")) {
							name = value;
							// Further non-blank fields are joined with single spaces, so the
							// fields Name, Deep, Blue give the name "Deep Blue".
							for (int j = 2; j < split.length; j++) {
								if (split[j].trim().length() > 0) {
									name += " " + split[j];
								}
							}

						} else if (s0.equals("#Colors")) {
							expectedLines = Integer.parseInt(value);

						} else if (s0.equals("Height")) {
							height = Integer.parseInt(value);

						} else if (s0.length() == 0) {
							// A row starting with a tab has an empty key and ends the header.
							break outer;
						}

					} else {
						// A single-field row that is not a color space, such as a blank line, ends
						// the header.
						break outer;
					}
				} else {
					break outer;
				}

				i++;
			}

			if (name == null) {
				throw new MessageException(
						"Unsupported format (no name in header).");
			}

			if (expectedLines <= 0) {
				throw new MessageException(
						"Unsupported format (no color count in header).");
			}

			if (colorSpaces.size() == 0) {
				throw new MessageException(
						"Unsupported format (no color spaces in header).");
			}

			if (!colorSpaces.contains("RGB")) {
				throw new MessageException(
						"Unsupported format (no RGB data).");
			}

			int lineCount = 0;
			int inkCount = 0;

			// find number of data fields before RGB data
			int rgbS = 3;
			// Data columns 0 to 2 come before the color values, and each space listed before RGB
			// adds its channel count. For the header order CMYK, LAB, RGB this gives 3 + 4 + 3 =
			// 10, so red, green and blue are read from columns 10 to 12.
			for (int k = 0; k < colorSpaces.size(); k++) {
				if (((String) colorSpaces.get(k)).equals("RGB")) {
					break;
				}
				if (colorSpaces.get(k).equals("CMYK")) {
					rgbS += 4;
				} else if (colorSpaces.get(k).equals("LAB")) {
					rgbS += 3;
				}
			}

			while ((line = in.readLine()) != null) {
				line = collapseTabs(line);

				split = line.split("\\t");

				// Rows too short to hold the RGB triple are skipped rather than rejected.
				if (split.length < rgbS + 3) {
					continue;
				}

				final String inkName = split[0].trim();

				// A non-numeric value here throws NumberFormatException out of the constructor; a
				// value of 1 sets the ink's boolean flag.
				final int PF = Integer.parseInt(split[2]);

				final int red = Integer.parseInt(split[rgbS]);
				final int green = Integer.parseInt(split[rgbS + 1]);
				final int blue = Integer.parseInt(split[rgbS + 2]);
				// Color rejects channel values outside 0 to 255 with IllegalArgumentException.
				final Color rgb = new Color(red, green, blue);

				final NamedColor ink = new NamedColor(inkName, rgb.getRGB(),
						PF == 1, 1);

				inks.add(ink);
			}

			// Data rows beyond the declared count are kept; only a shortfall is an error.
			if (inks.size() < expectedLines) {
				throw new MessageException(
						"Unsupported format (not all ink data could be read).");
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Merges all tabs into single-item tab sequences. I.e. converts
	 * "test\t\t\ttest\t\ttest" to "test\ttest\ttest".
	 * @param text the source string.
	 * @return the string with all tab sequences collapsed.
	 */
	private static String collapseTabs(String text) {
		// Each replaceAll pass only halves a tab run, so the loop repeats: three tabs become two,
		// then one.
		while (text.indexOf("\t\t") != -1) {
			text = text.replaceAll("\\t\\t", "\t");
		}
		return text;
	}
}
