/*
 * Stand-in for the view server the viewer reads documents from over HTTP (the "ViewServer" web
 * application and its JSP pages) and for the WebCenter pages of an approval session; neither can
 * be had here. It renders no prepress formats: a document is an image file that ImageIO reads, or
 * a folder of them (one page each), and its channels are the process separations computed from the
 * pixels. Every reply is computed from the request and the files of the folder it serves.
 *
 *     java -cp target/classes standin.viewserver.ViewServer <folder> [port] [login:password ...]
 */
package standin.viewserver;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.viewserver.Documents.Layer;
import standin.viewserver.Documents.Page;

/** The stand-in view server: HTTP front end and the pages of the view server itself. */
public final class ViewServer {

	/** Protocol version the client requires. */
	private static final int VERSION = 1;

	private static final String BUILD = "2401";

	/**
	 * Feature flags: the client's defaults (load, log, cache, hints, shortcuts, grid, toolbar) and
	 * the barcode (0x200), Braille (0x400) and barcode GV (0x2000) checks info.jsp answers.
	 */
	private static final int FLAGS = 2503 | 0x200 | 0x400 | 0x2000;

	/** Image type of a page: every page served is a bitmap. */
	private static final int BITMAP = 0;

	/** One channel colour of coldef: "&lt;index&gt; [&lt;name&gt;] &lt;0xBBGGRR&gt; &lt;opaque&gt;", comma separated. */
	private static final Pattern COLDEF = Pattern.compile("(\\d+) \\[.*?\\] (-?\\d+) ([01])");

	private final Documents docs;
	private final Annotations annotations = new Annotations();
	private final Collaborations collaborations = new Collaborations(this);
	private final WebCenter webCenter;

	private final List<String> users = new ArrayList<>();
	private final Map<Integer, String> settings = new HashMap<>();

	ViewServer(Path folder, Map<String, String> passwords) {
		docs = new Documents(folder);
		webCenter = new WebCenter(docs, annotations, passwords);
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1 || !Files.isDirectory(Paths.get(args[0]))) {
			System.err.println("usage: java standin.viewserver.ViewServer <folder> [port] [login:password ...]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		Map<String, String> passwords = new HashMap<>();
		for (int i = 2; i < args.length; i++) {
			int colon = args[i].indexOf(':');
			if (colon <= 0) {
				System.err.println("password argument must be login:password, not " + args[i]);
				System.exit(2);
			}
			passwords.put(args[i].substring(0, colon), args[i].substring(colon + 1));
		}
		ViewServer server = new ViewServer(Paths.get(args[0]), passwords);
		HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/", server::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		System.out.println("View server stand-in serving " + server.docs.root + " on port " + port);
	}

	/** One request: its page, session, parameters (query and form body) and other body text. */
	static final class Request {
		final String page;
		final String session;
		final String body;
		private final Map<String, List<String>> params = new LinkedHashMap<>();

		Request(HttpExchange exchange) throws IOException {
			String path = exchange.getRequestURI().getRawPath();
			String last = path.substring(path.lastIndexOf('/') + 1);
			String session = null;
			String[] parts = last.split(";");
			for (int i = 1; i < parts.length; i++)
				if (parts[i].startsWith("jsessionid="))
					session = decode(parts[i].substring(11));
			this.page = decode(parts.length > 0 ? parts[0] : "").toLowerCase(Locale.ROOT);
			this.session = session;
			addAll(exchange.getRequestURI().getRawQuery());
			String text = null;
			if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
				// the client writes each char's low byte (DataOutputStream.writeBytes)
				text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
				String type = exchange.getRequestHeaders().getFirst("Content-Type");
				if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
					addAll(text);
					text = null;
				}
			}
			this.body = text;
		}

		private void addAll(String query) {
			if (query == null)
				return;
			for (String pair : query.split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				String key = decode(eq < 0 ? pair : pair.substring(0, eq));
				params.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}

		private static String decode(String s) {
			try {
				return URLDecoder.decode(s, StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				return s;
			}
		}

		String get(String key) {
			List<String> values = params.get(key);
			return values == null ? null : values.get(0);
		}

		List<String> all(String key) {
			List<String> values = params.get(key);
			return values == null ? Collections.emptyList() : values;
		}

		int getInt(String key, int fallback) throws IOException {
			String v = get(key);
			try {
				return v == null || v.isEmpty() ? fallback : Integer.parseInt(v.trim());
			} catch (NumberFormatException e) {
				throw new IOException("Parameter " + key + " is not a number: " + v);
			}
		}

		double getDouble(String key, double fallback) throws IOException {
			String v = get(key);
			try {
				return v == null || v.isEmpty() ? fallback : Double.parseDouble(v.trim());
			} catch (NumberFormatException e) {
				throw new IOException("Parameter " + key + " is not a number: " + v);
			}
		}

		/** A page index: the 0-based parameter if given, else the 1-based one minus one, else -1. */
		int pageIndex(String zeroBased, String oneBased) throws IOException {
			if (zeroBased != null && get(zeroBased) != null)
				return getInt(zeroBased, 0);
			return oneBased != null && get(oneBased) != null ? getInt(oneBased, 1) - 1 : -1;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String page = "";
		try {
			Request r = new Request(exchange);
			page = r.page;
			switch (page) {
			case "previewdata.jsp":
				send(exchange, "application/octet-stream", previewData(r));
				break;
			case "thumbdata.jsp":
				send(exchange, "image/png", Documents.png(preview(r, false)));
				break;
			case "docgetthumbdata.jsp":
				send(exchange, "image/png", webCenter.thumbnail(r));
				break;
			case "getcaddata.jsp":
				send(exchange, "text/xml; charset=UTF-8", cadData(r));
				break;
			default:
				send(exchange, "text/xml; charset=UTF-8", reply(r).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Throwable t) {
			String message = t.getMessage() != null ? t.getMessage() : t.toString();
			if (!(t instanceof IOException))
				t.printStackTrace();
			if (page.equals("previewdata.jsp")) {
				byte[] text = message.getBytes(StandardCharsets.UTF_8);
				byte[] data = new byte[text.length + 1];
				data[0] = 2;
				System.arraycopy(text, 0, data, 1, text.length);
				send(exchange, "application/octet-stream", data);
			} else if (page.endsWith("thumbdata.jsp") || page.equals("getcaddata.jsp")) {
				byte[] text = message.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(404, text.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(text);
				}
			} else {
				send(exchange, "text/xml; charset=UTF-8", error(message).getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			exchange.close();
		}
	}

	private String reply(Request r) throws IOException, InterruptedException {
		switch (r.page) {
		case "getserverinfo.jsp":
			return ok(tag("server", el("version", VERSION) + el("build", BUILD) + el("flags", FLAGS)));
		case "userid.jsp":
			return userId(r);
		case "getsettings.jsp":
			return ok(tag("settings", settings(user(r))));
		case "setsettings.jsp":
			return setSettings(r);
		case "parameters.jsp":
			return ok(parameters(r));
		case "info.jsp":
			return ok(info(r));
		case "viewsettings.jsp":
			return ok(viewSettings(r));
		case "closefile.jsp":
			for (String key : new String[] { "file", "gifile", "diff" })
				if (r.get(key) != null)
					for (Path p : documents(r.get(key)))
						docs.release(p);
			return ok("");
		case "previewdelete.jsp":
			docs.release(docs.resolve(r.get("url")));
			return ok("");
		case "getannotations.jsp":
			if ("1".equals(r.get("afs")))
				return annotations.readReviews(document(r), Math.max(0, r.pageIndex("page", "pageno")));
			return annotations.read(document(r), -1);
		case "changeannotations.jsp":
			annotations.change(document(r), r.all("remove"), r.body);
			return "0".equals(r.get("reload")) ? ok("") : annotations.read(document(r), -1);
		case "getimageview.jsp":
			return ok(collaborations.poll(user(r), r.get("imageid"), r.getInt("collaborationid", 0),
					r.getInt("lastid", 0)));
		case "setimageview.jsp":
			return ok(collaborations.store(user(r), r.get("imageid"), r.getInt("collaborationid", 0), r.body));
		case "getcollaboration.jsp":
			return ok(collaborations.list(user(r), r.get("imageid"), "1".equals(r.get("forcenew"))));
		case "getdocumentinfo.jsp":
			return webCenter.documentInfo(r);
		case "getdocumenthistory.jsp":
			return webCenter.history(r);
		case "getapprovalstate.jsp":
			return webCenter.approvalState(r);
		case "updateapprovalstate.jsp":
			return webCenter.updateApprovalState(r);
		case "sessionalive.jsp":
			return webCenter.sessionAlive(r);
		case "setcadalignment.jsp":
			return webCenter.setCadAlignment(r);
		default:
			throw new IOException("Unknown page " + r.page);
		}
	}

	// users and settings

	private synchronized String userId(Request r) {
		String name = r.get("name");
		if (name == null || name.isEmpty())
			name = r.get("host") != null ? r.get("host") : "user";
		int id = users.indexOf(name) + 1;
		if (id == 0) {
			users.add(name);
			id = users.size();
		}
		return ok(el("userid", id) + el("username", name)
				+ tag("useroptions", el("annotation", 1) + el("approval", 1) + el("compare", 1)));
	}

	/** The user id of a request, which userid.jsp must have given out. */
	private synchronized int user(Request r) throws IOException {
		int id = r.getInt("userid", 0);
		if (id < 1 || id > users.size())
			throw new IOException("Unknown user id " + r.get("userid"));
		return id;
	}

	synchronized String userName(int id) {
		return users.get(id - 1);
	}

	private synchronized String settings(int user) {
		return settings.getOrDefault(user, "");
	}

	/** Keeps the integer and text settings of the posted &lt;settings&gt;, replacing the user's earlier ones. */
	private String setSettings(Request r) throws IOException {
		int user = user(r);
		Element root = Annotations.parse(r.body).getDocumentElement();
		if (!root.getNodeName().equals("settings"))
			throw new IOException("Expected <settings>, got <" + root.getNodeName() + ">");
		Map<Integer, String> sorted = new TreeMap<>();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			String kind = n.getNodeName();
			if (kind.equals("settingint") || kind.equals("settingchar")) {
				String id = childText((Element) n, "id").trim();
				String value = childText((Element) n, "value");
				if (kind.equals("settingint"))
					Integer.parseInt(value.trim());
				sorted.put(Integer.valueOf(id), tag(kind, el("id", id) + el("value", value)));
			}
		}
		synchronized (this) {
			settings.put(user, String.join("", sorted.values()));
		}
		return ok("");
	}

	private static String childText(Element e, String name) throws IOException {
		Node n = e.getElementsByTagName(name).item(0);
		if (n == null)
			throw new IOException("<" + e.getNodeName() + "> without <" + name + ">");
		return n.getTextContent();
	}

	// documents

	private Path document(Request r) throws IOException {
		return documents(r.get("file") != null ? r.get("file") : r.get("gifile")).get(0);
	}

	/** The files a file parameter names: one, or several joined with '|' whose channels follow each other. */
	private List<Path> documents(String names) throws IOException {
		List<Path> files = new ArrayList<>();
		for (String name : (names != null ? names : "").split("\\|", -1))
			files.add(docs.resolve(name));
		return files;
	}

	/** Size, resolution, trim box (the whole image), channels and annotation state of the page asked for, and of the diff page. */
	private String parameters(Request r) throws IOException {
		List<Path> files = new ArrayList<>(documents(r.get("file") != null ? r.get("file") : r.get("gifile")));
		Path doc = files.get(0);
		int index = Math.max(0, r.pageIndex("page", "pageno"));
		Page page = docs.page(doc, index);
		Path diff = null;
		int mainFiles = files.size();
		if (r.get("diff") != null) {
			List<Path> diffs = documents(r.get("diff"));
			diff = diffs.get(0);
			files.addAll(diffs);
		}
		int diffIndex = Math.max(0, r.pageIndex(null, "diffpageno"));
		Page diffPage = diff != null ? docs.page(diff, diffIndex) : null;
		double[] scale = ViewModes.distortion(r);
		StringBuilder sb = new StringBuilder();
		sb.append(el("imagetype", BITMAP));
		double[] x = diffPage == null ? new double[2] : spreadOffsets(r, page, diffPage);
		double sizeX = diffPage == null ? page.sizeX() * scale[0] : Math.max(x[0] + page.sizeX() * scale[0], x[1] + diffPage.sizeX());
		sb.append(el("sizex", sizeX));
		sb.append(el("sizey", diffPage == null ? page.sizeY() * scale[1] : Math.max(page.sizeY() * scale[1], diffPage.sizeY())));
		sb.append(el("resolutionx", page.resX)).append(el("resolutiony", page.resY));
		sb.append(el("fileminx", x[0])).append(el("filemaxx", x[0] + page.sizeX()));
		sb.append(el("fileminy", 0.0)).append(el("filemaxy", page.sizeY()));
		double[] distortion = ViewModes.documentDistortion(doc);
		if (distortion != null)
			sb.append(el("distx", distortion[0])).append(el("disty", distortion[1]));
		if (diffPage != null) {
			sb.append(el("diffresx", diffPage.resX)).append(el("diffresy", diffPage.resY));
			sb.append(el("diffminx", x[1])).append(el("diffmaxx", x[1] + diffPage.sizeX()));
			sb.append(el("diffminy", 0.0)).append(el("diffmaxy", diffPage.sizeY()));
		}
		// dmode: the side of the channel, 0 for the page's files, 1 for the diff page's
		for (int f = 0; f < files.size(); f++)
			for (int s = 0; s < Documents.SEPARATIONS.length; s++)
				sb.append(tag("channel", el("name", Documents.SEPARATIONS[s]) + el("rgb", Documents.INKS[s])
						+ el("opaque", 0) + el("dmode", f < mainFiles ? 0 : 1) + el("file", docs.relative(files.get(f)))));
		StringBuilder sets = new StringBuilder();
		for (int s = 0; s < Documents.SEPARATIONS.length; s++)
			sets.append(tag("screenset", el("name", Documents.SEPARATIONS[s] + " " + ViewModes.SCREEN_ANGLES[s] + "\u00b0")
					+ el("rgb", ViewModes.SCREEN_COLOURS[s])));
		sb.append(tag("screensets", sets.toString()));
		if (r.get("cad") != null)
			sb.append(tag("cad", el("data", docs.relative(docs.resolve(r.get("cad"))))));
		String flags = el("exists", annotations.exist(doc, index) ? 1 : 0);
		if (diff != null)
			flags += el("diffexists", annotations.exist(diff, diffIndex) ? 1 : 0);
		// afs=1: the client also reads the review sources' annotations
		if ("1".equals(r.get("afs"))) {
			flags += el("existsext", annotations.reviewsExist(doc, index) ? 1 : 0);
			if (diff != null)
				flags += el("diffexistsext", annotations.reviewsExist(diff, diffIndex) ? 1 : 0);
		}
		sb.append(tag("annotations", flags));
		return tag("parameters", sb.toString());
	}

	/**
	 * viewsettings.jsp: the view file of a document: its versions, each with its path, page count,
	 * date and the URIs of its files, and the version shown: the one gifile names (the version the
	 * client shows), else the newest.
	 */
	private String viewSettings(Request r) throws IOException {
		Path doc = docs.resolve(r.get("gifile") != null ? r.get("gifile") : r.get("file"));
		Map<Integer, Path> versions = docs.versions(doc);
		int shown = Collections.max(versions.keySet());
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Integer, Path> v : versions.entrySet()) {
			Path p = v.getValue();
			if (p.equals(doc))
				shown = v.getKey();
			String path = docs.relative(p);
			List<Path> pages = docs.pages(p);
			StringBuilder urls = new StringBuilder();
			for (Path file : new TreeSet<>(pages))
				urls.append(el("dfurl", file.toUri()));
			sb.append(tag("vl", el("v", v.getKey()) + el("p", path) + el("g", path) + el("pc", pages.size())
					+ el("ctm", date(Files.getLastModifiedTime(p).toMillis())) + tag("dfurls", urls.toString())));
		}
		sb.append(el("v", shown));
		return tag("imageid", tag("main", sb.toString()));
	}

	/**
	 * The separations the request shows, in channel order (the four of each file of the page, then
	 * those of the diff page's files): those in the color mask, in the colours and opacity of coldef,
	 * drawn in the print order of seq; a single one in black unless singlesepblack=0.
	 */
	private List<Layer> layers(Request r) throws IOException {
		List<Layer> all = new ArrayList<>();
		for (Path p : documents(r.get("file") != null ? r.get("file") : r.get("gifile"))) {
			Page page = docs.page(p, Math.max(0, r.pageIndex("page", "pageno")));
			for (int s = 0; s < 4; s++)
				all.add(new Layer(page, s, all.size()));
		}
		if (r.get("diff") != null) {
			int mainLayers = all.size();
			for (Path p : documents(r.get("diff"))) {
				Page diff = docs.page(p, Math.max(0, r.pageIndex(null, "diffpageno")));
				for (int s = 0; s < 4; s++)
					all.add(new Layer(diff, s, all.size()));
			}
			double[] x = spreadOffsets(r, all.get(0).page, all.get(mainLayers).page);
			for (int i = 0; i < all.size(); i++)
				all.get(i).x = x[i < mainLayers ? 0 : 1];
		}
		long mask = -1L;
		if (r.get("color") != null) {
			try {
				mask = Long.parseLong(r.get("color").trim());
			} catch (NumberFormatException e) {
				throw new IOException("Parameter color is not a number: " + r.get("color"));
			}
		}
		Map<Integer, String[]> colours = new HashMap<>();
		if (r.get("coldef") != null) {
			Matcher m = COLDEF.matcher(r.get("coldef"));
			while (m.find())
				colours.put(Integer.valueOf(m.group(1)), new String[] { m.group(2), m.group(3) });
		}
		List<Layer> shown = new ArrayList<>();
		for (Layer layer : all) {
			if ((mask & (1L << layer.channel)) == 0)
				continue;
			String[] def = colours.get(layer.channel);
			if (def != null) {
				int bgr = Integer.parseInt(def[0]);
				layer.rgb = ((bgr & 255) << 16) | (bgr & 0xFF00) | ((bgr >> 16) & 255);
				layer.opaque = def[1].equals("1");
			}
			shown.add(layer);
		}
		// seq: the print position of each channel in turn; the channels after it keep their own
		String[] seq = r.get("seq") != null ? r.get("seq").split(",") : new String[0];
		int[] position = new int[all.size()];
		for (int i = 0; i < position.length; i++) {
			try {
				position[i] = i < seq.length ? Integer.parseInt(seq[i].trim()) : i;
			} catch (NumberFormatException e) {
				throw new IOException("Parameter seq is not a list of numbers: " + r.get("seq"));
			}
		}
		shown.sort((a, b) -> Integer.compare(position[a.channel], position[b.channel]));
		if (shown.size() == 1 && r.getInt("singlesepblack", 1) != 0) {
			shown.get(0).rgb = 0;
			shown.get(0).opaque = false;
		}
		return shown;
	}

	/**
	 * The image of a request: the region x1,y1-x2,y2 at res pixels per millimetre, or with res=0 the
	 * whole page fitted into px by py pixels; the inks printed over the overprint colour (a coloured
	 * substrate), the paper no ink covers in the background colour.
	 */
	private BufferedImage preview(Request r, boolean region) throws IOException {
		if (r.get("diff") != null && r.getInt("dmode", 0) >= 2 && r.getInt("dmode", 0) <= 4)
			return comparison(r, region);
		List<Layer> layers = compared(r, layers(r));
		Page page = docs.page(document(r), Math.max(0, r.pageIndex("page", "pageno")));
		double sizeX = page.sizeX();
		for (Layer layer : layers)
			sizeX = Math.max(sizeX, layer.x + layer.page.sizeX());
		boolean negate = "1".equals(r.get("negate"));
		int substrate = colour(r, "overprint", 0xFFFFFF);
		int paper = colour(r, "background", -1);
		double res = r.getDouble("res", 0);
		if (region && res > 0)
			return ViewModes.render(r, layers, r.getDouble("x1", 0), r.getDouble("y1", 0),
					r.getDouble("x2", sizeX), r.getDouble("y2", page.sizeY()), res, negate);
		double px = r.getDouble("px", 0);
		double py = r.getDouble("py", 0);
		double fit = page.resX;
		if (px > 0 || py > 0)
			fit = Math.min(px > 0 ? px / sizeX : Double.MAX_VALUE, py > 0 ? py / page.sizeY() : Double.MAX_VALUE);
		return Documents.render(layers, 0, 0, sizeX, page.sizeY(), fit, negate, substrate, paper);
	}

	/**
	 * Left edges (mm) of the page and of the diff page: side by side in a reader spread (rs=1: the
	 * page on the left, rs=2: on the right), else both at 0.
	 */
	private static double[] spreadOffsets(Request r, Page page, Page diff) throws IOException {
		switch (r.getInt("rs", 0)) {
		case 1:
			return new double[] { 0, page.sizeX() };
		case 2:
			return new double[] { diff.sizeX(), 0 };
		default:
			return new double[2];
		}
	}

	/** A colour parameter, sent as 0xBBGGRR, as 0xRRGGBB; the fallback when it is not given. */
	static int colour(Request r, String key, int fallback) throws IOException {
		if (r.get(key) == null)
			return fallback;
		int bgr = r.getInt(key, 0);
		return ((bgr & 255) << 16) | (bgr & 0xFF00) | ((bgr >> 16) & 255);
	}

	/**
	 * The layers the compare mode dmode shows: the page's (0, the default), the diff page's (1), else
	 * both. The diff page is turned and flipped as dor says (dmode 6, recto-verso, flips it left to
	 * right once more), inverted with dn=1, and laid on the page at the corner, edge or centre dalign
	 * names (0-8, rows of three from the top left), moved by dox, doy millimetres (right, down). In a
	 * reader spread (rs) both pages are shown as they lie, side by side.
	 */
	private List<Layer> compared(Request r, List<Layer> layers) throws IOException {
		int dmode = r.getInt("dmode", 0);
		int pageChannels = pageChannels(r);
		boolean spread = r.getInt("rs", 0) != 0;
		List<Layer> shown = new ArrayList<>();
		Map<Page, Page> placed = new HashMap<>();
		for (Layer layer : layers) {
			if (spread)
				shown.add(layer);
			if (spread || (layer.channel < pageChannels ? dmode == 1 : dmode == 0))
				continue;
			if (layer.channel >= pageChannels) {
				if (!placed.containsKey(layer.page)) {
					Page page = docs.page(document(r), Math.max(0, r.pageIndex("page", "pageno")));
					Page diff = Documents.placed(layer.page, r.getInt("dor", 0) ^ (dmode == 6 ? 4 : 0), "1".equals(r.get("dn")), 0, 0);
					int align = r.getInt("dalign", 0);
					placed.put(layer.page, Documents.placed(diff, 0, false,
							(int) Math.round((align % 3 * (page.sizeX() - diff.sizeX()) / 2 + r.getDouble("dox", 0)) * diff.resX),
							(int) Math.round((align / 3 * (page.sizeY() - diff.sizeY()) / 2 + r.getDouble("doy", 0)) * diff.resY)));
				}
				Layer moved = new Layer(placed.get(layer.page), layer.separation, layer.channel);
				moved.rgb = layer.rgb;
				moved.opaque = layer.opaque;
				layer = moved;
			}
			shown.add(layer);
		}
		return shown;
	}

	/**
	 * The image of a request in the compare modes dmode 2 (both), 3 (highlight) and 4 (difference), as
	 * preview: Documents.compare with the threshold dlevel per cent and the colours hc0 (ink added,
	 * blue unless given) and hc1 (ink removed, red), both 0xBBGGRR.
	 */
	private BufferedImage comparison(Request r, boolean region) throws IOException {
		Page page = docs.page(document(r), Math.max(0, r.pageIndex("page", "pageno")));
		double res = r.getDouble("res", 0);
		boolean whole = !region || !(res > 0);
		double px = r.getDouble("px", 0);
		double py = r.getDouble("py", 0);
		if (whole)
			res = px > 0 || py > 0 ? Math.min(px > 0 ? px / page.sizeX() : Double.MAX_VALUE, py > 0 ? py / page.sizeY() : Double.MAX_VALUE) : page.resX;
		int hc0 = r.getInt("hc0", 0xFF0000);
		int hc1 = r.getInt("hc1", 0x0000FF);
		List<Layer> now = new ArrayList<>();
		List<Layer> before = new ArrayList<>();
		for (Layer layer : compared(r, layers(r)))
			(layer.channel < pageChannels(r) ? now : before).add(layer);
		return Documents.compare(now, before, r.getInt("dmode", 0), r.getDouble("dlevel", 0) / 100,
				((hc0 & 255) << 16) | (hc0 & 0xFF00) | ((hc0 >> 16) & 255), ((hc1 & 255) << 16) | (hc1 & 0xFF00) | ((hc1 >> 16) & 255),
				whole ? 0 : r.getDouble("x1", 0), whole ? 0 : r.getDouble("y1", 0), whole ? page.sizeX() : r.getDouble("x2", page.sizeX()),
				whole ? page.sizeY() : r.getDouble("y2", page.sizeY()), res, "1".equals(r.get("negate")));
	}

	/** The number of channels of the page's files, which come before those of the diff page. */
	private int pageChannels(Request r) throws IOException {
		return 4 * documents(r.get("file") != null ? r.get("file") : r.get("gifile")).size();
	}

	/** previewdata.jsp: status byte 0, quality byte 0 (full), then the PNG. */
	private byte[] previewData(Request r) throws IOException {
		byte[] png = Documents.png(preview(r, true));
		byte[] data = new byte[png.length + 2];
		System.arraycopy(png, 0, data, 2, png.length);
		return data;
	}

	/**
	 * info.jsp: opmask 1 measures the dot percentage of each shown channel and the colour in the
	 * area x1,y1-x2,y2; opmask 2 with save= writes the view of that area (the whole page if none) at
	 * res, else at the page's resolution, to the file save names, in the format of its suffix; the
	 * screen (0), auto-align (3), barcode (4, 6) and Braille (5) analyses find nothing in an image.
	 */
	private String info(Request r) throws IOException {
		int op = r.getInt("opmask", -1);
		List<Layer> layers = layers(r);
		StringBuilder sb = new StringBuilder();
		switch (op) {
		case 1:
			Page page = layers.isEmpty() ? null : layers.get(0).page;
			double x1 = r.getDouble("x1", 0);
			double y1 = r.getDouble("y1", 0);
			double x2 = r.getDouble("x2", page != null ? page.sizeX() : 0);
			double y2 = r.getDouble("y2", page != null ? page.sizeY() : 0);
			for (Layer layer : layers) {
				double percent = 100 * Documents.coverage(layer.page, layer.separation, x1 - layer.x, y1, x2 - layer.x, y2);
				sb.append(tag("dotpercentage",
						el("dotvalue", Math.round(percent * 10) / 10.0) + el("color", layer.channel)));
			}
			sb.append(el("samplergb", Documents.colour(layers, x1, y1, x2, y2)));
			break;
		case 2:
			if (r.get("save") == null || r.get("save").isEmpty())
				throw new IOException("Export without save= file");
			Page shown = docs.page(document(r), Math.max(0, r.pageIndex("page", "pageno")));
			Path file = docs.root.resolve(r.get("save"));
			String name = file.getFileName().toString();
			String format = name.substring(name.lastIndexOf('.') + 1);
			BufferedImage view = Documents.render(layers, r.getDouble("x1", 0), r.getDouble("y1", 0),
					r.getDouble("x2", shown.sizeX()), r.getDouble("y2", shown.sizeY()), r.getDouble("res", shown.resX),
					"1".equals(r.get("negate")));
			if (!ImageIO.write(view, format, file.toFile()))
				throw new IOException("Cannot write " + format + " files: " + file);
			break;
		case 0:
			for (Layer layer : layers)
				sb.append(tag("screen", el("found", 0) + el("color", layer.channel)));
			break;
		case 3:
			sb.append(tag("autoalign", el("found", 0)));
			break;
		case 4:
		case 5:
		case 6:
			break;
		default:
			throw new IOException("Operation " + op + " is not supported by this server");
		}
		return tag("info", sb.toString());
	}

	/** getcaddata.jsp: the SVG named by url, or the SVG beside the document it names. */
	private byte[] cadData(Request r) throws IOException {
		Path p = docs.resolve(r.get("url"));
		if (!p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".svg"))
			p = Documents.sibling(p, ".svg");
		if (!Files.isRegularFile(p))
			throw new IOException("No CAD file " + docs.relative(p));
		return Files.readAllBytes(p);
	}

	// replies

	private static void send(HttpExchange exchange, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	static String ok(String content) {
		return "<status><value>0</value>" + content + "</status>";
	}

	static String error(String message) {
		return "<status><value>1</value><message>" + esc(message) + "</message></status>";
	}

	static String tag(String name, String content) {
		return "<" + name + ">" + content + "</" + name + ">";
	}

	static String el(String name, Object value) {
		return tag(name, esc(String.valueOf(value)));
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String date(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}
}
