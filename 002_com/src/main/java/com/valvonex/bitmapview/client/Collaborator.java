package com.valvonex.bitmapview.client;

/**
 * Describes a collaboration session on the view server.
 */
final class Collaborator {

	/**
	 * The session id, or -1 for the entry that creates a new session.
	 */
	public int id = -1;

	/**
	 * The name of the session initiator.
	 */
	public String username = "";

	/**
	 * The creation date/time as a String.
	 */
	public String createdDate = "";

	/**
	 * The name of the image the session is working on.
	 */
	public String imageName = "";

	@Override
	public final String toString() {
		if (id >= 0) return "Session " + id + " initiated by " + username + " on " + createdDate.substring(0, createdDate.lastIndexOf('.'));
		return "Create new session";
	}
}
