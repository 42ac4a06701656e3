package com.valvonex.bitmapview.client;

/**
 * Describes a collaboration session.
 */
final class SessionInfo {

	/**
	 * The session id.
	 */
	public int id = -1;

	/**
	 * The name of the session initiator.
	 */
	public String initiator = "";

	/**
	 * The creation date/time as a String.
	 */
	public String created = "";

	public String sessionName;

	@Override
	public final String toString() {
		// A negative id means no session yet, and the entry offers to create one. created must
		// contain a '.', otherwise substring(0, -1) throws.
		if (id >= 0) return "Session " + id + " initiated by " + initiator + " on " + created.substring(0, created.lastIndexOf('.'));
		return "Create new session";
	}
}
