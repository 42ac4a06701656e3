/*
 * Part of the stand-in for the view server (see ViewServer): the WebCenter pages of an approval session.
 */
package standin.viewserver;

import static standin.viewserver.ViewServer.el;
import static standin.viewserver.ViewServer.ok;
import static standin.viewserver.ViewServer.tag;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.viewserver.Documents.Layer;
import standin.viewserver.Documents.Page;
import standin.viewserver.ViewServer.Request;

/**
 * The WebCenter pages of an approval session. A session (jsessionid) belongs to the user (loginid,
 * else userid) of its first request. A document version is named by docversionid, its path in the
 * folder; a path named &lt;name&gt;.v&lt;N&gt;[.&lt;ext&gt;] is version N of the document &lt;name&gt;
 * (its docid), any other path the only version 1 of itself. A docid alone, or with
 * a docversionid that is no path of the folder, names the latest version.
 * Approval states and history are kept per document version while the server runs.
 * A CAD file beside a version (&lt;name&gt;.svg) is its CAD; the user may align it (cadregedit)
 * when the version's file is writable, and the saved alignment is kept while the server runs.
 */
final class WebCenter {

	private static final String[][] TYPES = { { "00001_0000000001", "Reject" },
			{ "00001_0000000002", "Comment" }, { "00001_0000000003", "Approve" } };

	private static final String APPROVE = "00001_0000000003";
	private static final String REJECT = "00001_0000000001";

	/** Document approval codes as the client reads them. */
	private static final String DOC_APPROVED = "00001_0000000002";
	private static final String DOC_PENDING = "00001_0000000003";
	private static final String DOC_REJECTED = "00001_0000000005";

	private static final int THUMBNAIL = 128;

	/** A versioned path: name, version number, extension. */
	private static final Pattern VERSIONED = Pattern.compile("(.+?)\\.v(\\d+)(\\.[^.]+)?");

	private final Documents docs;
	private final Annotations annotations;
	private final Map<String, String> passwords;
	private final Map<String, String> sessionUsers = new HashMap<>();
	private final Map<String, DocumentState> states = new HashMap<>();

	WebCenter(Documents docs, Annotations annotations, Map<String, String> passwords) {
		this.docs = docs;
		this.annotations = annotations;
		this.passwords = passwords;
	}

	/** A user's decision: approval code (null for a comment alone), comment, date and pages. */
	private static final class Decision {
		final String user;
		final String code;
		final String comment;
		final long date = System.currentTimeMillis();

		Decision(String user, String code, String comment) {
			this.user = user;
			this.code = code;
			this.comment = comment;
		}
	}

	private static final class DocumentState {
		/** Current decision per user per page. */
		final Map<String, Map<Integer, Decision>> current = new HashMap<>();
		final List<Decision> history = new ArrayList<>();
		double[] cadAlignment;
	}

	private synchronized String user(Request r) throws IOException {
		if (r.session == null)
			throw new IOException("No session id");
		String login = r.get("loginid") != null ? r.get("loginid") : r.get("userid");
		String owner = sessionUsers.get(r.session);
		if (owner == null) {
			if (login == null || login.isEmpty())
				throw new IOException("Session " + r.session + " has no user");
			sessionUsers.put(r.session, login);
			return login;
		}
		if (login != null && !login.equals(owner))
			throw new IOException("Session " + r.session + " belongs to " + owner);
		return owner;
	}

	private Path document(Request r) throws IOException {
		String id = r.get("docid");
		if (r.get("docversionid") != null) {
			try {
				return docs.resolve(r.get("docversionid"));
			} catch (FileNotFoundException e) {
				if (id == null)
					throw e;
			}
		}
		if (id == null)
			throw new IOException("No docid given");
		try {
			return docs.resolve(id);
		} catch (FileNotFoundException e) {
			Path named = docs.root.resolve(id.replace('\\', '/').replaceFirst("^/+", "")).normalize();
			if (named.startsWith(docs.root) && Files.isDirectory(named.getParent())) {
				try (DirectoryStream<Path> dir = Files.newDirectoryStream(named.getParent())) {
					for (Path p : dir) {
						Matcher m = VERSIONED.matcher(p.getFileName().toString());
						// side files (CAD, annotations, distortion) are no versions
						if (m.matches() && m.group(1).equals(named.getFileName().toString())
								&& (Files.isDirectory(p) || Documents.isImage(p)))
							return versions(p).lastEntry().getValue();
					}
				}
			}
			throw e;
		}
	}

	/** The versions of the document a version belongs to, by number. */
	private static TreeMap<Integer, Path> versions(Path doc) throws IOException {
		TreeMap<Integer, Path> versions = new TreeMap<>();
		Matcher m = VERSIONED.matcher(doc.getFileName().toString());
		if (!m.matches()) {
			versions.put(1, doc);
			return versions;
		}
		try (DirectoryStream<Path> dir = Files.newDirectoryStream(doc.getParent())) {
			for (Path p : dir) {
				Matcher other = VERSIONED.matcher(p.getFileName().toString());
				if (other.matches() && other.group(1).equals(m.group(1))
						&& String.valueOf(other.group(3)).equals(String.valueOf(m.group(3))))
					versions.put(Integer.valueOf(other.group(2)), p);
			}
		}
		return versions;
	}

	private static int versionNumber(Path doc) throws IOException {
		for (Map.Entry<Integer, Path> v : versions(doc).entrySet())
			if (v.getValue().equals(doc))
				return v.getKey();
		throw new IOException(doc + " is no version of its document");
	}

	/** The docid of a version: its path without the version and extension. */
	private String docId(Path doc) {
		Matcher m = VERSIONED.matcher(doc.getFileName().toString());
		return m.matches() ? docs.relative(doc.resolveSibling(m.group(1))) : docs.relative(doc);
	}

	private DocumentState state(Path doc) {
		return states.computeIfAbsent(docs.relative(doc), k -> new DocumentState());
	}

	private static String typeName(String code) {
		for (String[] t : TYPES)
			if (t[0].equals(code))
				return t[1];
		return null;
	}

	/** The approval code of a page: rejected if any user rejected it, approved if one approved it. */
	private static String documentCode(DocumentState s, int page) {
		boolean approved = false;
		for (Map<Integer, Decision> byPage : s.current.values()) {
			Decision d = byPage.get(page);
			if (d != null && REJECT.equals(d.code))
				return DOC_REJECTED;
			approved |= d != null && APPROVE.equals(d.code);
		}
		return approved ? DOC_APPROVED : DOC_PENDING;
	}

	private static String documentStatus(String code) {
		return code.equals(DOC_REJECTED) ? "Rejected" : code.equals(DOC_APPROVED) ? "Approved" : "Pending";
	}

	/** The approval code of the whole document: rejected if any page is, approved if all are. */
	private String wholeDocumentCode(DocumentState s, int pages) {
		boolean all = true;
		for (int i = 0; i < pages; i++) {
			String code = documentCode(s, i);
			if (code.equals(DOC_REJECTED))
				return code;
			all &= code.equals(DOC_APPROVED);
		}
		return all ? DOC_APPROVED : DOC_PENDING;
	}

	/**
	 * getdocumentinfo.jsp: the page asked for (pageindex/pageno), else every page with extendedinfo=0
	 * and the first page without; the document info with its approvals (dates as text) unless extendedinfo=0.
	 */
	synchronized String documentInfo(Request r) throws IOException {
		String user = user(r);
		Path doc = document(r);
		List<Path> pages = docs.pages(doc);
		int asked = r.pageIndex("pageindex", "pageno");
		if (asked >= pages.size())
			throw new IOException("Page " + (asked + 1) + " of " + docs.relative(doc) + " does not exist");
		boolean extended = !"0".equals(r.get("extendedinfo"));
		StringBuilder sb = new StringBuilder();
		for (int i = asked < 0 ? 0 : asked; i < (asked >= 0 || extended ? Math.max(asked, 0) + 1 : pages.size()); i++)
			sb.append(tag("page", page(r, doc, pages, i, user, !"0".equals(r.get("viewerinfo")))));
		if (extended)
			sb.append(info(doc, true, false));
		return ok(sb.toString());
	}

	private String page(Request r, Path doc, List<Path> pages, int index, String user, boolean viewer)
			throws IOException {
		DocumentState s = state(doc);
		String rel = docs.relative(doc);
		String project = docs.root.getFileName() != null ? docs.root.getFileName().toString() : "";
		StringBuilder sb = new StringBuilder();
		sb.append(el("projectid", r.get("projectid") != null ? r.get("projectid") : project));
		sb.append(el("projectname", project));
		sb.append(el("docid", docId(doc))).append(el("docname", doc.getFileName()));
		sb.append(el("docversionid", rel)).append(el("docversion", versionNumber(doc)));
		for (Map.Entry<Integer, Path> v : versions(doc).entrySet())
			sb.append(tag("versionlist", el("docversion", v.getKey()) + el("docversionid", docs.relative(v.getValue()))
					+ el("file", docs.relative(v.getValue()))));
		sb.append(el("pagename", pages.get(index).getFileName()));
		sb.append(el("pageno", index + 1)).append(el("pagecount", pages.size())).append(el("pageindex", index));
		String code = documentCode(s, index);
		sb.append(el("document_approval_code", code)).append(el("document_approval_status", documentStatus(code)));
		Decision mine = s.current.getOrDefault(user, Map.of()).get(index);
		if (mine != null && mine.code != null)
			sb.append(el("user_approval_code", mine.code)).append(el("user_approval_status", typeName(mine.code)));
		sb.append(el("has_annotations", annotations.exist(doc, index) ? 1 : 0));
		if (viewer) {
			sb.append(el("file", rel));
			Path cad = Documents.sibling(doc, ".svg");
			if (Files.isRegularFile(cad)) {
				sb.append(el("cad", docs.relative(cad))).append(el("cadversionid", docs.relative(cad)));
				sb.append(el("cadregedit", Files.isWritable(doc) ? 1 : 0));
				if (s.cadAlignment != null)
					sb.append(el("offsetx", s.cadAlignment[0])).append(el("offsety", s.cadAlignment[1]))
							.append(el("orientation", (int) s.cadAlignment[2]));
			}
		}
		return sb.toString();
	}

	/** &lt;document_info&gt;: description, approval types, the versions and, if asked, their approvals. */
	private String info(Path doc, boolean approvals, boolean millis) throws IOException {
		StringBuilder types = new StringBuilder();
		for (String[] t : TYPES)
			types.append(tag("approvaltype", el("approvalid", t[0]) + el("approvalname", t[1])));
		StringBuilder versions = new StringBuilder();
		for (Map.Entry<Integer, Path> v : versions(doc).entrySet())
			versions.append(tag("document_version", version(v.getValue(), v.getKey(), approvals, millis)));
		return tag("document_info", el("description", docId(doc)) + tag("approvaltypes", types.toString())
				+ versions.toString());
	}

	private String version(Path doc, int number, boolean approvals, boolean millis) throws IOException {
		DocumentState s = state(doc);
		String code = wholeDocumentCode(s, docs.pages(doc).size());
		StringBuilder version = new StringBuilder();
		version.append(el("version_number", number)).append(el("docversionid", docs.relative(doc)));
		version.append(tag("author", userTag(Files.getOwner(doc).getName())));
		version.append(el("document_approval_code", code)).append(el("document_approval_status", documentStatus(code)));
		if (approvals) {
			StringBuilder list = new StringBuilder();
			for (Decision d : s.history) {
				String date = millis ? Long.toString(d.date) : ViewServer.date(d.date);
				String user = userTag(d.user);
				StringBuilder a = new StringBuilder();
				if (d.code != null)
					a.append(el("approval_status", typeName(d.code))).append(el("approval_status_id", d.code));
				a.append(el("approval_date", date)).append(tag("approval_user", user));
				if (!d.comment.isEmpty())
					a.append(tag("approval_comment_list", tag("approval_comment",
							el("comment", d.comment) + el("date", date) + tag("approval_user", user))));
				a.append(el("doc_version", number));
				list.append(tag("approval", a.toString()));
			}
			version.append(tag("approvals", list.toString()));
		}
		return version.toString();
	}

	/** A &lt;user&gt; as the client reads it; the stand-in knows a user by login only, which is its name too. */
	private static String userTag(String login) {
		return tag("user", el("userid", login) + el("lastname", login) + el("login", login));
	}

	/** GetDocumentHistory.jsp: the document info with its approvals (approvalinfo=1); dateformat=1 gives milliseconds. */
	synchronized String history(Request r) throws IOException {
		user(r);
		Path doc = document(r);
		return ok(info(doc, !"0".equals(r.get("approvalinfo")), "1".equals(r.get("dateformat"))));
	}

	/** getapprovalstate.jsp: the types the user can choose and the user's state of the page asked for. */
	synchronized String approvalState(Request r) throws IOException {
		String user = user(r);
		Path doc = document(r);
		int page = Math.max(0, r.pageIndex("pageindex", "pageno"));
		Decision mine = state(doc).current.getOrDefault(user, Map.of()).get(page);
		StringBuilder sb = new StringBuilder();
		StringBuilder types = new StringBuilder();
		for (String[] t : TYPES)
			types.append(tag("approvaltype", el("approvalid", t[0]) + el("approvalname", t[1])));
		sb.append(tag("approvaltypes", types.toString()));
		sb.append(el("enabled", 1)).append(el("hide", 0)).append(el("useconditionalapproval", 0));
		sb.append(el("validatepassword", passwords.containsKey(user) ? 1 : 0));
		if (mine != null && mine.code != null)
			sb.append(el("approvalstate", mine.code));
		if (mine != null)
			sb.append(el("approvalcomment", mine.comment));
		sb.append(el("approvalmaster", 0)).append(el("approver", 1)).append(el("requirereview", 0));
		return ok(tag("approval", sb.toString()));
	}

	/**
	 * updateapprovalstate.jsp: sets the user's approvalstatus and approvalcomments on the remaining
	 * pages (allpages=1: those the user has not decided, or all when none is left), the pages of
	 * pageindex ("0-2,4"), the page of pageno, or the whole document;
	 * without approvalstatus only the comment changes. validatepassword=1 checks the password.
	 */
	synchronized String updateApprovalState(Request r) throws IOException {
		String user = user(r);
		Path doc = document(r);
		int count = docs.pages(doc).size();
		if ("1".equals(r.get("validatepassword"))) {
			String expected = passwords.get(user);
			if (expected == null || !expected.equals(r.get("password")))
				throw new IOException("Invalid password for " + user);
		}
		String code = r.get("approvalstatus");
		if (code != null && typeName(code) == null)
			throw new IOException("Unknown approval status " + code);
		String comment = r.get("approvalcomments") != null ? r.get("approvalcomments") : "";
		DocumentState s = state(doc);
		Map<Integer, Decision> mine = s.current.computeIfAbsent(user, k -> new HashMap<>());
		TreeSet<Integer> pages = new TreeSet<>();
		if (!"1".equals(r.get("allpages")) && r.get("pageindex") != null) {
			for (String part : r.get("pageindex").split(",")) {
				String[] range = part.trim().split("-");
				try {
					int from = Integer.parseInt(range[0].trim());
					int to = range.length > 1 ? Integer.parseInt(range[1].trim()) : from;
					for (int i = from; i <= to; i++)
						pages.add(i);
				} catch (NumberFormatException e) {
					throw new IOException("Malformed pageindex " + r.get("pageindex"));
				}
			}
		} else if (!"1".equals(r.get("allpages")) && r.get("pageno") != null) {
			pages.add(r.getInt("pageno", 1) - 1);
		} else {
			// allpages: the remaining pages, those the user has not decided yet; all when none is left
			if ("1".equals(r.get("allpages")))
				for (int i = 0; i < count; i++)
					if (mine.get(i) == null || mine.get(i).code == null)
						pages.add(i);
			if (pages.isEmpty())
				for (int i = 0; i < count; i++)
					pages.add(i);
		}
		if (pages.first() < 0 || pages.last() >= count)
			throw new IOException("Pages out of range 1-" + count);
		for (int page : pages) {
			Decision old = mine.get(page);
			mine.put(page, new Decision(user, code != null ? code : old != null ? old.code : null, comment));
		}
		s.history.add(new Decision(user, code, comment));
		return ok("");
	}

	/** sessionalive.jsp: fails for a session no request has opened. */
	synchronized String sessionAlive(Request r) throws IOException {
		if (r.session == null || !sessionUsers.containsKey(r.session))
			throw new IOException("Session " + r.session + " is not known");
		return ok("");
	}

	/** setcadalignment.jsp: keeps the CAD origin and orientation of the document; cadref tells whether they changed. */
	synchronized String setCadAlignment(Request r) throws IOException {
		user(r);
		Path doc = document(r);
		DocumentState s = state(doc);
		boolean changed = false;
		if (r.get("cadversionid") != null) {
			double[] a = { r.getDouble("cadorgx", 0), r.getDouble("cadorgy", 0), r.getInt("cadorientation", 0) };
			changed = s.cadAlignment == null || !Arrays.equals(a, s.cadAlignment);
			s.cadAlignment = a;
		}
		return ok("") + tag("cadref", el("changed", changed ? 1 : 0));
	}

	/** docgetthumbdata.jsp: the page asked for, at most THUMBNAIL pixels wide and high, as PNG. */
	byte[] thumbnail(Request r) throws IOException {
		user(r);
		Path doc = document(r);
		Page page = docs.page(doc, Math.max(0, r.pageIndex("pageindex", "pageno")));
		List<Layer> layers = new ArrayList<>();
		for (int s = 0; s < 4; s++)
			layers.add(new Layer(page, s, s));
		double res = Math.min(THUMBNAIL / page.sizeX(), THUMBNAIL / page.sizeY());
		return Documents.png(Documents.render(layers, 0, 0, page.sizeX(), page.sizeY(), res, false));
	}
}
