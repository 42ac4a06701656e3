/*
 * Part of the stand-in for the view server (see ViewServer): the documents it serves.
 */
package standin.viewserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The documents of the served folder and their process separations: an image file that ImageIO
 * reads is a one-page document, a sub-folder of such images is a document with one page per image
 * (in name order). Coordinates are millimetres, resolutions pixels per millimetre, as the client
 * uses them.
 */
final class Documents {

	static final String[] SEPARATIONS = { "Cyan", "Magenta", "Yellow", "Black" };

	/** Ink colours of the separations, 0xRRGGBB. */
	static final int[] INKS = { 0x00FFFF, 0xFF00FF, 0xFFFF00, 0x000000 };

	/** Resolution assumed for images that do not state one: 72 dpi. */
	private static final double DEFAULT_RES = 72.0 / 25.4;

	static final long MAX_OUTPUT_PIXELS = 40L * 1000 * 1000;

	private static final List<String> SUFFIXES = Arrays.asList(ImageIO.getReaderFileSuffixes());

	final Path root;

	private final Map<Path, Page> cache = new LinkedHashMap<Path, Page>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Path, Page> eldest) {
			return size() > 12;
		}
	};

	Documents(Path root) {
		this.root = root.toAbsolutePath().normalize();
	}

	/** One decoded page: its size in pixels, its resolution and one coverage plane (0..255) per separation. */
	static final class Page {
		final int width;
		final int height;
		final double resX;
		final double resY;
		final byte[][] planes;
		final long modified;

		Page(int width, int height, double resX, double resY, byte[][] planes, long modified) {
			this.width = width;
			this.height = height;
			this.resX = resX;
			this.resY = resY;
			this.planes = planes;
			this.modified = modified;
		}

		double sizeX() {
			return width / resX;
		}

		double sizeY() {
			return height / resY;
		}
	}

	/** A separation drawn into a preview, with its channel index in the parameters reply and the colour it is shown in. */
	static final class Layer {
		final Page page;
		final int separation;
		final int channel;
		int rgb;
		boolean opaque;
		/** Left edge (mm) of its page in the image: the second page of a reader spread lies beside the first. */
		double x;

		Layer(Page page, int separation, int channel) {
			this.page = page;
			this.separation = separation;
			this.channel = channel;
			this.rgb = INKS[separation];
		}
	}

	/** The document a path sent by the client names; a leading slash or backslash is relative to the folder. */
	Path resolve(String name) throws IOException {
		if (name == null || name.isEmpty())
			throw new FileNotFoundException("No file given");
		String s = name.replace('\\', '/');
		Path p = null;
		try {
			Path given = Paths.get(s);
			if (given.isAbsolute() && given.normalize().startsWith(root))
				p = given.normalize();
		} catch (InvalidPathException e) {
			throw new FileNotFoundException(name + " is not a valid path");
		}
		if (p == null) {
			while (s.startsWith("/"))
				s = s.substring(1);
			p = root.resolve(s).normalize();
		}
		if (!p.startsWith(root) || !Files.exists(p))
			throw new FileNotFoundException(name + " not found");
		return p;
	}

	/** The path of a file relative to the folder, with forward slashes. */
	String relative(Path p) {
		return root.relativize(p).toString().replace('\\', '/');
	}

	static boolean isImage(Path p) {
		String n = p.getFileName().toString();
		int dot = n.lastIndexOf('.');
		return !n.startsWith(".") && dot > 0 && Files.isRegularFile(p)
				&& SUFFIXES.contains(n.substring(dot + 1).toLowerCase(Locale.ROOT));
	}

	/** The image files that are the pages of a document, in order; a file of several images (TIFF) once per image. */
	List<Path> pages(Path doc) throws IOException {
		if (!Files.isDirectory(doc)) {
			if (!isImage(doc))
				throw new IOException(relative(doc) + " is not an image this server reads");
			return Collections.nCopies(images(doc), doc);
		}
		List<Path> pages = new ArrayList<>();
		try (DirectoryStream<Path> dir = Files.newDirectoryStream(doc)) {
			for (Path p : dir)
				if (isImage(p))
					pages.add(p);
		}
		if (pages.isEmpty())
			throw new IOException(relative(doc) + " holds no image");
		Collections.sort(pages);
		return pages;
	}

	/**
	 * The versions of a document by number: the documents in the folder .view/X beside the
	 * document X, named by their number (.view/X/1.png, .view/X/2/ ...); for a version itself, those
	 * of its document. A document without that folder is its own only version, 0.
	 */
	Map<Integer, Path> versions(Path doc) throws IOException {
		Path dir = doc.getParent().getFileName() != null && doc.getParent().getParent() != null
				&& ".view".equals(doc.getParent().getParent().getFileName().toString()) ? doc.getParent()
						: doc.resolveSibling(".view").resolve(doc.getFileName());
		Map<Integer, Path> versions = new TreeMap<>();
		if (Files.isDirectory(dir)) {
			try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
				for (Path p : entries) {
					String n = p.getFileName().toString();
					int dot = Files.isDirectory(p) ? -1 : n.lastIndexOf('.');
					String number = dot > 0 ? n.substring(0, dot) : n;
					if (number.matches("\\d+") && (Files.isDirectory(p) || isImage(p)))
						versions.put(Integer.valueOf(number), p);
				}
			}
		}
		if (versions.isEmpty())
			versions.put(0, doc);
		return versions;
	}

	/** The file beside a document with the same base name and another extension. */
	static Path sibling(Path doc, String extension) {
		String n = doc.getFileName().toString();
		int dot = Files.isDirectory(doc) ? -1 : n.lastIndexOf('.');
		return doc.resolveSibling((dot > 0 ? n.substring(0, dot) : n) + extension);
	}

	Page page(Path doc, int index) throws IOException {
		List<Path> pages = pages(doc);
		if (index < 0 || index >= pages.size())
			throw new IOException("Page " + (index + 1) + " of " + relative(doc) + " does not exist ("
					+ pages.size() + " pages)");
		return load(pages.get(index), Files.isDirectory(doc) ? 0 : index);
	}

	/** The number of images in an image file. */
	private int images(Path file) throws IOException {
		try (ImageInputStream in = ImageIO.createImageInputStream(file.toFile())) {
			ImageReader reader = reader(in, file);
			try {
				return Math.max(1, reader.getNumImages(true));
			} finally {
				reader.dispose();
			}
		}
	}

	/** A reader of the image file, its input set. */
	private ImageReader reader(ImageInputStream in, Path file) throws IOException {
		Iterator<ImageReader> readers = in != null ? ImageIO.getImageReaders(in) : null;
		if (readers == null || !readers.hasNext())
			throw new IOException(relative(file) + " cannot be read as an image");
		ImageReader reader = readers.next();
		reader.setInput(in);
		return reader;
	}

	/**
	 * A page turned by quarter turns clockwise (orientation bits 0-1) after a left-right flip (bit 2),
	 * its coverages inverted if negate, and moved right and down by shiftX, shiftY of its pixels.
	 */
	static Page placed(Page p, int orientation, boolean negate, int shiftX, int shiftY) {
		int turns = orientation & 3;
		boolean mirror = (orientation & 4) != 0;
		if (turns == 0 && !mirror && !negate && shiftX == 0 && shiftY == 0)
			return p;
		int w = p.width;
		int h = p.height;
		boolean odd = (turns & 1) != 0;
		int width = Math.max(1, (odd ? h : w) + shiftX);
		int height = Math.max(1, (odd ? w : h) + shiftY);
		byte[][] planes = new byte[p.planes.length][width * height];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int m = mirror ? w - 1 - x : x;
				int tx = (turns == 0 ? m : turns == 1 ? h - 1 - y : turns == 2 ? w - 1 - m : y) + shiftX;
				int ty = (turns == 0 ? y : turns == 1 ? m : turns == 2 ? h - 1 - y : w - 1 - m) + shiftY;
				if (tx < 0 || ty < 0 || tx >= width || ty >= height)
					continue;
				for (int s = 0; s < planes.length; s++) {
					byte v = p.planes[s][y * w + x];
					planes[s][ty * width + tx] = negate ? (byte) (255 - (v & 255)) : v;
				}
			}
		}
		return new Page(width, height, odd ? p.resY : p.resX, odd ? p.resX : p.resY, planes, p.modified);
	}

	/** Drops what is kept in memory for a document or one of its pages. */
	synchronized boolean release(Path p) {
		boolean found = false;
		for (Iterator<Path> it = cache.keySet().iterator(); it.hasNext();) {
			Path k = it.next();
			if (k.equals(p) || k.getParent().equals(p)) {
				it.remove();
				found = true;
			}
		}
		return found;
	}

	/** An image of a file as a page, kept under the file's path, or path/#index for a later image. */
	private Page load(Path file, int index) throws IOException {
		long modified = Files.getLastModifiedTime(file).toMillis();
		Path key = index == 0 ? file : file.resolve("#" + index);
		synchronized (this) {
			Page page = cache.get(key);
			if (page != null && page.modified == modified)
				return page;
		}
		BufferedImage image;
		double resX = DEFAULT_RES;
		double resY = DEFAULT_RES;
		try (ImageInputStream in = ImageIO.createImageInputStream(file.toFile())) {
			ImageReader reader = reader(in, file);
			try {
				image = reader.read(index);
				IIOMetadata meta = reader.getImageMetadata(index);
				if (meta != null && meta.isStandardMetadataFormatSupported()) {
					IIOMetadataNode tree = (IIOMetadataNode) meta.getAsTree("javax_imageio_1.0");
					resX = resolution(tree, "HorizontalPixelSize", resX);
					resY = resolution(tree, "VerticalPixelSize", resX);
				}
			} finally {
				reader.dispose();
			}
		}
		Page page = new Page(image.getWidth(), image.getHeight(), resX, resY, separate(image), modified);
		synchronized (this) {
			cache.put(key, page);
		}
		return page;
	}

	/** Pixels per millimetre from a standard metadata pixel size (millimetres per pixel), if sensible. */
	private static double resolution(IIOMetadataNode tree, String name, double fallback) {
		NodeList nodes = tree.getElementsByTagName(name);
		if (nodes.getLength() == 0)
			return fallback;
		try {
			double mmPerPixel = Double.parseDouble(((Element) nodes.item(0)).getAttribute("value"));
			double res = 1.0 / mmPerPixel;
			return res >= 10 / 25.4 && res <= 10000 / 25.4 ? res : fallback;
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/** Cyan, magenta, yellow and black coverage of each pixel, the image laid on white paper. */
	private static byte[][] separate(BufferedImage image) {
		int w = image.getWidth();
		int h = image.getHeight();
		byte[][] planes = new byte[4][w * h];
		int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			image.getRGB(0, y, w, 1, row, 0, w);
			for (int x = 0; x < w; x++) {
				int argb = row[x];
				int a = argb >>> 24;
				int r = 255 - (255 - ((argb >> 16) & 255)) * a / 255;
				int g = 255 - (255 - ((argb >> 8) & 255)) * a / 255;
				int b = 255 - (255 - (argb & 255)) * a / 255;
				int max = Math.max(r, Math.max(g, b));
				int i = y * w + x;
				planes[3][i] = (byte) (255 - max);
				if (max > 0) {
					planes[0][i] = (byte) ((max - r) * 255 / max);
					planes[1][i] = (byte) ((max - g) * 255 / max);
					planes[2][i] = (byte) ((max - b) * 255 / max);
				}
			}
		}
		return planes;
	}

	/** Draws the region (x1,y1)-(x2,y2) of the layers, in order, at res pixels per millimetre. */
	static BufferedImage render(List<Layer> layers, double x1, double y1, double x2, double y2, double res,
			boolean negate) throws IOException {
		return render(layers, x1, y1, x2, y2, res, negate, 0xFFFFFF, -1);
	}

	/**
	 * The region as above, the inks printed over a substrate of the colour substrate (0xRRGGBB), and
	 * the paper that no ink covers shown in the colour paper (0xRRGGBB), unless that is -1.
	 */
	static BufferedImage render(List<Layer> layers, double x1, double y1, double x2, double y2, double res,
			boolean negate, int substrate, int paper) throws IOException {
		if (!(res > 0) || !(x2 > x1) || !(y2 > y1))
			throw new IOException("Empty region requested");
		int w = Math.max(1, (int) Math.round((x2 - x1) * res));
		int h = Math.max(1, (int) Math.round((y2 - y1) * res));
		if ((long) w * h > MAX_OUTPUT_PIXELS)
			throw new IOException("Region of " + w + " x " + h + " pixels is too large");
		float[][] light = new float[3][w * h];
		for (int c = 0; c < 3; c++)
			Arrays.fill(light[c], ((substrate >> (16 - 8 * c)) & 255) / 255f);
		float[] cover = new float[w * h];
		boolean[] inked = new boolean[w * h];
		for (Layer layer : layers) {
			sample(layer, x1 - layer.x, y1, x2 - layer.x, y2, w, h, cover);
			for (int i = 0; i < inked.length; i++)
				inked[i] |= cover[i] > 0;
			for (int c = 0; c < 3; c++) {
				float ink = ((layer.rgb >> (16 - 8 * c)) & 255) / 255f;
				float[] l = light[c];
				for (int i = 0; i < l.length; i++)
					l[i] = filter(l[i], cover[i], ink, layer.opaque);
			}
		}
		for (int i = 0; paper != -1 && i < inked.length; i++)
			for (int c = 0; !inked[i] && c < 3; c++)
				light[c][i] = ((paper >> (16 - 8 * c)) & 255) / 255f;
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] rgb = new int[w * h];
		for (int i = 0; i < rgb.length; i++) {
			int r = Math.round(light[0][i] * 255);
			int g = Math.round(light[1][i] * 255);
			int b = Math.round(light[2][i] * 255);
			rgb[i] = negate ? ((255 - r) << 16) | ((255 - g) << 8) | (255 - b) : (r << 16) | (g << 8) | b;
		}
		out.setRGB(0, 0, w, h, rgb, 0, w);
		return out;
	}

	/**
	 * The layers of the page and of the diff page compared, dmode 2 to 4. A pixel has changed where a
	 * separation's coverage differs by more than threshold (0..1); it is marked in the colour added
	 * where the page has more of that ink, else in removed. 2 shows both, the page's ink in added and
	 * the diff page's in removed; 3 the page, faded, with the changed pixels marked; 4 the marks alone
	 * on white.
	 */
	static BufferedImage compare(List<Layer> page, List<Layer> diff, int dmode, double threshold, int added, int removed,
			double x1, double y1, double x2, double y2, double res, boolean negate) throws IOException {
		BufferedImage now = render(page, x1, y1, x2, y2, res, false);
		BufferedImage before = render(diff, x1, y1, x2, y2, res, false);
		int w = now.getWidth();
		int n = w * now.getHeight();
		float[][] delta = new float[4][n];
		float[] cover = new float[n];
		for (List<Layer> side : List.of(page, diff)) {
			for (Layer layer : side) {
				sample(layer, x1, y1, x2, y2, w, now.getHeight(), cover);
				for (int i = 0; i < n; i++)
					delta[layer.separation][i] += side == page ? cover[i] : -cover[i];
			}
		}
		for (int i = 0; i < n; i++) {
			float change = 0;
			for (float[] d : delta)
				if (Math.abs(d[i]) > Math.abs(change))
					change = d[i];
			int shown = now.getRGB(i % w, i / w);
			int shownBefore = before.getRGB(i % w, i / w);
			int rgb = 0;
			for (int c = 16; c >= 0; c -= 8) {
				float light = ((shown >> c) & 255) / 255f;
				if (dmode == 2)
					light = filter(1, 1 - grey(shown), ((added >> c) & 255) / 255f, false)
							* filter(1, 1 - grey(shownBefore), ((removed >> c) & 255) / 255f, false);
				else if (Math.abs(change) > threshold)
					light = (((change > 0 ? added : removed) >> c) & 255) / 255f;
				else
					light = dmode == 3 ? 1 - (1 - light) * 0.4f : 1;
				int v = Math.round(light * 255);
				rgb |= (negate ? 255 - v : v) << c;
			}
			now.setRGB(i % w, i / w, rgb);
		}
		return now;
	}

	/** Lightness (0..1) of a colour 0xRRGGBB. */
	private static float grey(int rgb) {
		return (((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255)) / 765f;
	}

	/** Light left after an ink of the given coverage: a transparent ink filters it, an opaque one covers it. */
	static float filter(float light, float cover, float ink, boolean opaque) {
		return opaque ? light * (1 - cover) + ink * cover : light * (1 - cover * (1 - ink));
	}

	/** Colour (0xRRGGBB) the layers give the region (x1,y1)-(x2,y2), from their mean coverages there. */
	static int colour(List<Layer> layers, double x1, double y1, double x2, double y2) {
		float[] light = { 1f, 1f, 1f };
		for (Layer layer : layers) {
			float cover = (float) coverage(layer.page, layer.separation, x1 - layer.x, y1, x2 - layer.x, y2);
			for (int c = 0; c < 3; c++)
				light[c] = filter(light[c], cover, ((layer.rgb >> (16 - 8 * c)) & 255) / 255f, layer.opaque);
		}
		return (Math.round(light[0] * 255) << 16) | (Math.round(light[1] * 255) << 8) | Math.round(light[2] * 255);
	}

	/** Coverage (0..1) of a layer for each output pixel: the mean of the source pixels under it, paper outside. */
	static void sample(Layer layer, double x1, double y1, double x2, double y2, int w, int h, float[] cover) {
		Page p = layer.page;
		byte[] plane = p.planes[layer.separation];
		int[] cx0 = new int[w];
		int[] cx1 = new int[w];
		span(x1 * p.resX, (x2 - x1) * p.resX / w, cx0, cx1);
		int[] cy0 = new int[h];
		int[] cy1 = new int[h];
		span(y1 * p.resY, (y2 - y1) * p.resY / h, cy0, cy1);
		for (int j = 0; j < h; j++) {
			int ya = Math.max(cy0[j], 0);
			int yb = Math.min(cy1[j], p.height);
			for (int i = 0; i < w; i++) {
				int xa = Math.max(cx0[i], 0);
				int xb = Math.min(cx1[i], p.width);
				long sum = 0;
				for (int y = ya; y < yb; y++)
					for (int x = xa, k = y * p.width + xa; x < xb; x++, k++)
						sum += plane[k] & 255;
				long area = (long) (cx1[i] - cx0[i]) * (cy1[j] - cy0[j]);
				cover[j * w + i] = sum / (255f * area);
			}
		}
	}

	/** Source pixel ranges [from, to) under each output pixel starting at origin, step source pixels wide. */
	private static void span(double origin, double step, int[] from, int[] to) {
		for (int i = 0; i < from.length; i++) {
			double a = origin + i * step;
			double b = a + step;
			if (step < 1) {
				from[i] = (int) Math.floor((a + b) / 2);
				to[i] = from[i] + 1;
			} else {
				from[i] = (int) Math.round(a);
				to[i] = Math.max(from[i] + 1, (int) Math.round(b));
			}
		}
	}

	/** Mean coverage (0..1) of a separation in the region (x1,y1)-(x2,y2), at least the pixel at (x1,y1). */
	static double coverage(Page p, int separation, double x1, double y1, double x2, double y2) {
		int xa = clamp((int) Math.floor(Math.min(x1, x2) * p.resX), p.width - 1);
		int ya = clamp((int) Math.floor(Math.min(y1, y2) * p.resY), p.height - 1);
		int xb = Math.max(xa + 1, clamp((int) Math.ceil(Math.max(x1, x2) * p.resX), p.width));
		int yb = Math.max(ya + 1, clamp((int) Math.ceil(Math.max(y1, y2) * p.resY), p.height));
		byte[] plane = p.planes[separation];
		long sum = 0;
		for (int y = ya; y < yb; y++)
			for (int x = xa; x < xb; x++)
				sum += plane[y * p.width + x] & 255;
		return sum / (255.0 * (xb - xa) * (yb - ya));
	}

	private static int clamp(int v, int max) {
		return Math.max(0, Math.min(v, max));
	}

	static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
