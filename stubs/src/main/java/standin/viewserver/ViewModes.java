/*
 * Part of the stand-in for the view server (see ViewServer): the view modes and the seamless check
 * a preview request asks for (previewdata.jsp vxm=1..6 and its values, seamless=1), computed from
 * the separations of the page. The real server computes them from the prepress file; the stand-in
 * has only the pixels, so each mode is a plain rule on the separations' coverages, given in the
 * comments below.
 */
package standin.viewserver;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import standin.viewserver.Documents.Layer;
import standin.viewserver.Documents.Page;
import standin.viewserver.ViewServer.Request;

final class ViewModes {

	/** The screen sets the stand-in gives each page: one per process separation, at its usual angle. */
	static final int[] SCREEN_ANGLES = { 15, 75, 0, 45 };

	/** Legend colours of the screen sets, 0xRRGGBB. */
	static final int[] SCREEN_COLOURS = { 0xE04040, 0x40A040, 0x4060E0, 0xE0A020 };

	/** Plate colours of the flexo plate mode (pcol): Cyrel red, Cyrel blue, olive green, saffron yellow, blue on white. */
	private static final int[] PLATE_COLOURS = { 0xB4282D, 0x1E46A0, 0x6B7A2B, 0xF4C430, 0x0000C8 };

	private ViewModes() {
	}

	/**
	 * The region (x1,y1)-(x2,y2) of the layers at res pixels per millimetre as the request's view
	 * mode shows it: the plain preview when it asks for none.
	 */
	static BufferedImage render(Request r, List<Layer> layers, double x1, double y1, double x2, double y2,
			double res, boolean negate) throws IOException {
		int mode = r.getInt("vxm", 0);
		boolean seamless = "1".equals(r.get("seamless"));
		double[] scale = distortion(r);
		if (mode == 0 && !seamless && scale[0] == 1 && scale[1] == 1)
			return Documents.render(layers, x1, y1, x2, y2, res, negate, ViewServer.colour(r, "overprint", 0xFFFFFF),
					ViewServer.colour(r, "background", -1));
		if (!(res > 0) || !(x2 > x1) || !(y2 > y1))
			throw new IOException("Empty region requested");
		int w = Math.max(1, (int) Math.round((x2 - x1) * res));
		int h = Math.max(1, (int) Math.round((y2 - y1) * res));
		if ((long) w * h > Documents.MAX_OUTPUT_PIXELS)
			throw new IOException("Region of " + w + " x " + h + " pixels is too large");
		// the view shows the page scaled by the distortion: the region in page coordinates
		x1 /= scale[0];
		x2 /= scale[0];
		y1 /= scale[1];
		y2 /= scale[1];
		double[] box = null;
		if (seamless) {
			box = new double[] { r.getDouble("mx1", 0), r.getDouble("my1", 0), r.getDouble("mx2", 0),
					r.getDouble("my2", 0) };
			if (!(box[2] > box[0]) || !(box[3] > box[1]))
				throw new IOException("Empty seam box");
		}
		boolean overlap = "1".equals(r.get("seamoverlap"));
		float[][] cover = new float[layers.size()][w * h];
		for (int k = 0; k < layers.size(); k++) {
			Layer layer = layers.get(k);
			double[] shift = mode == 5 ? misregistration(r, layer) : new double[2];
			if (seamless)
				sampleSeamless(layer, x1 - shift[0], y1 - shift[1], x2 - shift[0], y2 - shift[1], w, h, box, overlap,
						cover[k]);
			else
				Documents.sample(layer, x1 - shift[0], y1 - shift[1], x2 - shift[0], y2 - shift[1], w, h, cover[k]);
		}
		int[] rgb = new int[w * h];
		switch (mode) {
		case 0:
		case 5:
			compose(layers, cover, rgb);
			break;
		case 1:
		case 4:
			highlight(r, mode, layers, cover, rgb);
			break;
		case 2:
			plate(r, cover, rgb);
			break;
		case 3:
			print(r, cover);
			compose(layers, cover, rgb);
			break;
		case 6:
			screenSets(r, layers, cover, rgb);
			break;
		default:
			throw new IOException("View mode " + mode + " is not supported by this server");
		}
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		if (negate)
			for (int i = 0; i < rgb.length; i++)
				rgb[i] ^= 0xFFFFFF;
		out.setRGB(0, 0, w, h, rgb, 0, w);
		return out;
	}

	/**
	 * The scale the view shows the page at: the distortion fdistx, fdisty when the request applies
	 * it (applydist 1 or 3), else none.
	 */
	static double[] distortion(Request r) throws IOException {
		int apply = r.getInt("applydist", 0);
		if (apply != 1 && apply != 3)
			return new double[] { 1, 1 };
		double[] scale = { r.getDouble("fdistx", 1), r.getDouble("fdisty", 1) };
		if (!(scale[0] > 0) || !(scale[1] > 0))
			throw new IOException("Distortion " + scale[0] + " x " + scale[1] + " is not valid");
		return scale;
	}

	/**
	 * The distortion of a document: the two numbers (horizontal and vertical factor) of the file
	 * name.dist beside it, or null when it has none.
	 */
	static double[] documentDistortion(Path doc) throws IOException {
		Path file = Documents.sibling(doc, ".dist");
		if (!Files.isRegularFile(file))
			return null;
		String[] values = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim().split("\\s+");
		try {
			double[] d = { Double.parseDouble(values[0]), Double.parseDouble(values[values.length > 1 ? 1 : 0]) };
			if (d[0] > 0 && d[1] > 0)
				return d;
		} catch (NumberFormatException e) {
			// reported below
		}
		throw new IOException(file.getFileName() + " does not hold two positive factors");
	}

	/** The inks of the layers over white paper, as the plain preview. */
	private static void compose(List<Layer> layers, float[][] cover, int[] rgb) {
		for (int i = 0; i < rgb.length; i++) {
			float[] light = { 1f, 1f, 1f };
			for (int k = 0; k < layers.size(); k++)
				for (int c = 0; c < 3; c++)
					light[c] = Documents.filter(light[c], cover[k][i], ((layers.get(k).rgb >> (16 - 8 * c)) & 255) / 255f,
							layers.get(k).opaque);
			rgb[i] = pixel(light);
		}
	}

	/**
	 * TAC (vxm=1): where the coverages add up to more than tac percent, and break-out (vxm=4): where a
	 * separation has ink below fvd percent (a dot too small to hold), the pixel is the highlight
	 * colour rgbh (0xBBGGRR); elsewhere the artwork shows at adisp percent of its strength.
	 */
	private static void highlight(Request r, int mode, List<Layer> layers, float[][] cover, int[] rgb)
			throws IOException {
		double tac = r.getDouble("tac", 270);
		double fvd = r.getDouble("fvd", 0.4);
		double adisp = Math.max(0, Math.min(100, r.getDouble("adisp", 25))) / 100;
		int bgr = r.getInt("rgbh", 0x0000FF);
		int mark = ((bgr & 255) << 16) | (bgr & 0xFF00) | ((bgr >> 16) & 255);
		compose(layers, cover, rgb);
		for (int i = 0; i < rgb.length; i++) {
			boolean marked = false;
			double total = 0;
			for (float[] c : cover) {
				total += c[i];
				if (mode == 4 && c[i] > 0 && c[i] * 100 < fvd)
					marked = true;
			}
			if (mode == 1)
				marked = total * 100 > tac;
			if (marked) {
				rgb[i] = mark;
			} else {
				float[] light = new float[3];
				for (int c = 0; c < 3; c++)
					light[c] = (float) (1 - (1 - ((rgb[i] >> (16 - 8 * c)) & 255) / 255.0) * adisp);
				rgb[i] = pixel(light);
			}
		}
	}

	/**
	 * Flexo plate (vxm=2): the plate in the colour pcol, its relief the strongest coverage of the
	 * separations; dots below fvd percent are not on the plate. The plate floor is the colour
	 * lightened, white for the high-contrast plate.
	 */
	private static void plate(Request r, float[][] cover, int[] rgb) throws IOException {
		double fvd = r.getDouble("fvd", 0.4);
		int pcol = r.getInt("pcol", 0);
		if (pcol < 0 || pcol >= PLATE_COLOURS.length)
			throw new IOException("Plate colour " + pcol + " is not known");
		float floorStrength = pcol == PLATE_COLOURS.length - 1 ? 0f : 0.35f;
		for (int i = 0; i < rgb.length; i++) {
			float relief = 0;
			for (float[] c : cover)
				if (c[i] * 100 >= fvd)
					relief = Math.max(relief, c[i]);
			float strength = floorStrength + (1 - floorStrength) * relief;
			float[] light = new float[3];
			for (int c = 0; c < 3; c++)
				light[c] = 1 - (1 - ((PLATE_COLOURS[pcol] >> (16 - 8 * c)) & 255) / 255f) * strength;
			rgb[i] = pixel(light);
		}
	}

	/**
	 * Flexo print (vxm=3): dots below fvd percent do not print; the smallest printing dot prints as
	 * fdp percent, and tones up to range percent rise linearly from there to their own value.
	 */
	private static void print(Request r, float[][] cover) throws IOException {
		double fvd = r.getDouble("fvd", 0.4);
		double fdp = r.getDouble("fdp", 10);
		double range = r.getDouble("range", 50);
		for (float[] c : cover)
			for (int i = 0; i < c.length; i++) {
				double p = c[i] * 100;
				if (p < fvd)
					p = 0;
				else if (p < range)
					p = Math.max(p, fdp + (range - fdp) * (p - fvd) / (range - fvd));
				c[i] = (float) Math.min(1, p / 100);
			}
	}

	/**
	 * Registration error (vxm=5): each separation is moved by up to regerr millimetres in x and y,
	 * by a random amount drawn anew for each try (regind).
	 */
	private static double[] misregistration(Request r, Layer layer) throws IOException {
		double max = r.getDouble("regerr", 0.1);
		Random random = new Random(r.getInt("regind", 0) * 1000L + layer.channel);
		return new double[] { max * (2 * random.nextDouble() - 1), max * (2 * random.nextDouble() - 1) };
	}

	/**
	 * Screen sets (vxm=6): each separation is screened with its own screen set (see SCREEN_ANGLES);
	 * the sets in the mask scrmsk show where they are used, in their legend colours.
	 */
	private static void screenSets(Request r, List<Layer> layers, float[][] cover, int[] rgb) throws IOException {
		long mask = r.getInt("scrmsk", -1);
		for (int i = 0; i < rgb.length; i++) {
			float[] light = { 1f, 1f, 1f };
			for (int k = 0; k < layers.size(); k++) {
				int set = layers.get(k).separation;
				if ((mask & (1L << set)) == 0)
					continue;
				for (int c = 0; c < 3; c++)
					light[c] = Documents.filter(light[c], cover[k][i], ((SCREEN_COLOURS[set] >> (16 - 8 * c)) & 255) / 255f,
							false);
			}
			rgb[i] = pixel(light);
		}
	}

	/**
	 * Seamless check (seamless=1): the repeat box mx1,my1-mx2,my2 stepped and repeated over the view;
	 * with seamoverlap=1 the whole page is repeated at the box's step, so what lies outside the box
	 * prints over the neighbouring repeats.
	 */
	private static void sampleSeamless(Layer layer, double x1, double y1, double x2, double y2, int w, int h,
			double[] box, boolean overlap, float[] cover) {
		Page p = layer.page;
		double stepX = box[2] - box[0];
		double stepY = box[3] - box[1];
		for (int j = 0; j < h; j++) {
			double y = y1 + (j + 0.5) * (y2 - y1) / h;
			for (int i = 0; i < w; i++) {
				double x = x1 + (i + 0.5) * (x2 - x1) / w;
				if (!overlap) {
					cover[j * w + i] = at(layer, box[0] + floorMod(x - box[0], stepX), box[1] + floorMod(y - box[1], stepY));
					continue;
				}
				double paper = 1;
				for (double sy = y - Math.floor(y / stepY) * stepY; sy < p.sizeY(); sy += stepY)
					for (double sx = x - Math.floor(x / stepX) * stepX; sx < p.sizeX(); sx += stepX)
						paper *= 1 - at(layer, sx, sy);
				cover[j * w + i] = (float) (1 - paper);
			}
		}
	}

	private static double floorMod(double v, double step) {
		return v - Math.floor(v / step) * step;
	}

	/** Coverage (0..1) of a layer's separation at the page point (x, y) in millimetres; paper outside the page. */
	private static float at(Layer layer, double x, double y) {
		Page p = layer.page;
		int px = (int) Math.floor(x * p.resX);
		int py = (int) Math.floor(y * p.resY);
		if (px < 0 || py < 0 || px >= p.width || py >= p.height)
			return 0;
		return (p.planes[layer.separation][py * p.width + px] & 255) / 255f;
	}

	private static int pixel(float[] light) {
		return (Math.round(light[0] * 255) << 16) | (Math.round(light[1] * 255) << 8) | Math.round(light[2] * 255);
	}
}
