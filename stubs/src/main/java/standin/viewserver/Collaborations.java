/*
 * Part of the stand-in for the view server (see ViewServer): collaboration sessions.
 */
package standin.viewserver;

import static standin.viewserver.ViewServer.el;
import static standin.viewserver.ViewServer.tag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collaboration sessions on an image and the views their members post, kept while the server
 * runs. Views posted without a collaboration id are kept in a session of their own per image.
 */
final class Collaborations {

	/** How long getimageview.jsp waits for a new view or member before answering "not found". */
	private static final long POLL_MILLIS = 20000;

	private final ViewServer server;
	private final Map<Integer, Session> sessions = new LinkedHashMap<>();
	private final Map<String, Session> unnamed = new HashMap<>();
	private int lastSession = 0;
	private int lastView = 0;

	Collaborations(ViewServer server) {
		this.server = server;
	}

	private static final class Session {
		final int id;
		final String image;
		final int creator;
		final long created = System.currentTimeMillis();
		/** Members by user id, with the time they joined. */
		final Map<Integer, Long> members = new LinkedHashMap<>();
		/** For each member, the members it has been told of. */
		final Map<Integer, Set<Integer>> told = new HashMap<>();
		/** Latest view: id, poster and the posted page, view and annotation state. */
		int viewId;
		int viewUser;
		String view;

		Session(int id, String image, int creator) {
			this.id = id;
			this.image = image;
			this.creator = creator;
		}
	}

	private Session session(String image, int id) throws IOException {
		if (image == null)
			throw new IOException("No imageid given");
		if (id == 0)
			return unnamed.computeIfAbsent(image, k -> new Session(0, k, 0));
		Session s = sessions.get(id);
		if (s == null || !s.image.equals(image))
			throw new IOException("No collaboration " + id + " on " + image);
		return s;
	}

	/** getcollaboration.jsp: the sessions on the image, or a new one started by the user (forcenew=1). */
	synchronized String list(int user, String image, boolean forceNew) throws IOException {
		if (image == null)
			throw new IOException("No imageid given");
		List<Session> found = new ArrayList<>();
		if (forceNew) {
			Session s = new Session(++lastSession, image, user);
			s.members.put(user, s.created);
			sessions.put(s.id, s);
			found.add(s);
		} else {
			for (Session s : sessions.values())
				if (s.image.equals(image))
					found.add(s);
		}
		StringBuilder sb = new StringBuilder();
		for (Session s : found)
			sb.append(tag("collaboration", el("id", s.id) + el("username", server.userName(s.creator))
					+ el("createddate", ViewServer.date(s.created))));
		return tag("collaborationlist", sb.toString());
	}

	/** setimageview.jsp: a GET joins the session, a POST keeps the posted view as the session's latest. */
	synchronized String store(int user, String image, int id, String view) throws IOException {
		Session s = session(image, id);
		if (!s.members.containsKey(user))
			s.members.put(user, System.currentTimeMillis());
		if (view != null) {
			s.viewId = ++lastView;
			s.viewUser = user;
			s.view = view;
		}
		notifyAll();
		return tag("imageview", el("id", s.viewId));
	}

	/**
	 * getimageview.jsp: waits for a view newer than lastid posted by another member, or for members
	 * the user has not been told of, and answers with them; else "not found" with lastid.
	 */
	synchronized String poll(int user, String image, int id, int lastId)
			throws IOException, InterruptedException {
		Session s = session(image, id);
		long end = System.currentTimeMillis() + POLL_MILLIS;
		while (true) {
			boolean newView = s.view != null && s.viewId > lastId && s.viewUser != user;
			Set<Integer> told = s.told.computeIfAbsent(user, k -> new HashSet<>());
			StringBuilder joined = new StringBuilder();
			for (Map.Entry<Integer, Long> m : s.members.entrySet())
				if (m.getKey() != user && told.add(m.getKey()))
					joined.append(tag("collaboration", el("id", m.getKey())
							+ el("username", server.userName(m.getKey())) + el("createddate", ViewServer.date(m.getValue()))));
			long left = end - System.currentTimeMillis();
			if (newView || joined.length() > 0 || left <= 0) {
				String reply = newView
						? tag("imageview", el("found", 1) + el("id", s.viewId) + tag("parameters", s.view))
						: tag("imageview", el("found", 0) + el("id", lastId));
				return joined.length() > 0 ? reply + tag("collaborationlist", joined.toString()) : reply;
			}
			wait(left);
		}
	}
}
