package com.valvonex.bitmapview.client;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import com.valvonex.core.Log;
import com.valvonex.core.MarkupReader;
import com.valvonex.core.MessageException;
import com.valvonex.core.Messages;
import com.valvonex.core.TextNode;

/*
 * Cached user settings, synchronized with the server.
 * Keeps MRU entries and points.
 * Keeps alternate file name rules.
 * Keeps user account info, rotation and display state.
 */
public class PreferenceStore implements UriOpener {
	private ResourceLoader server;
	private int userId = -1;
	private String userName, nickname = null;
	private HashMap settings = new HashMap();
	/**
	 * MRU file entries, most recent on top. open and pushEntry push onto this stack.
	 */
	Stack entries = new Stack();
	private HashMap serverSettings = new HashMap();

	public MeasureUnits sync;
	public boolean saveEnabled = true, loadEnabled = true;
    public boolean syncEnabled = true, logEnabled = true, cacheEnabled = true;
    public boolean autoSave = true, showHints = true, shortcuts = true;
    /**
     * Values 0..3 give the rotation, and 4 and above also mean flipped. For example, 6 means
     * rotation 2, flipped.
     */
    public Integer rotationIndex = null;
    public Vector overrides = null;
    public boolean animate = true, dirty = false;
    public boolean useDefaultColor = true, contextMenuEnabled = true;
    public boolean showViewBoth = true, showPageMode = true, showJltFilter = true, autoAlign = true, annotationsVisible = false, userSourceEnabled = true;
    /**
     * Status codes: 1 and 4 are active, 2 and 5 are suspended, 3 is expired and 0 is inactive.
     * Code 4 is also verified and 5 also blocked.
     */
    private int status = 0, selectedIndex = -1;
	public boolean showGrid = true, smoothScroll = true, confirmExit = true,
	snapToGrid = true, showRulers = true, antialias = true,
    showToolbar = true, showStatus = true, autoRefresh = true, readOnly = false,
	debug = false;

	public final boolean isPhaseActive() {
		return phase == 1;
	}

	public final void setPhase(int i) {
		phase = i;
	}

	public final int getLevel() {
		return level;
	}

	public final void setLevel(int i) {
		level = i;
	}

	public final int getCount() {
		return count;
	}

	public final void setCount(int i) {
		count = i;
	}

	public final int getRotation() {
		// A null index gives rotation 0.
		return rotationIndex != null ? rotationIndex.intValue() % 4 : 0;
	}

	public final boolean isFlipped() {
		return rotationIndex != null ? rotationIndex.intValue() >= 4 : false;
	}

	public final int getUserId() {
		return userId;
	}

	public static String normalizeName(String username) {
		String name = username.trim().toLowerCase();
		// A name such as "Full Name (abc)" becomes "abc". The text is trimmed and lowercased
		// first, and a null username throws.
		int open = name.lastIndexOf('(');

		// Use the text inside trailing parentheses, if any
		if (name.endsWith(")") && open > 1 && open < (name.length() - 2)) {
			name = name.substring(open + 1, name.length() - 1).trim();
		}

		return name;
	}

    /**
     * Pass the values counted under countKey, stored from firstKey on, to the opener and remove them.
     */
	private static void replayStored(HashMap counts, HashMap values, 
                                     int countKey, int firstKey, UriOpener opener) throws IOException, URISyntaxException {
	    Object countObject;
		Integer key = Integer.valueOf(countKey);

		if ((countObject = counts.get(key)) != null) {
			int count = (Integer) countObject;

			if (count > 0) {
				for (int j = firstKey; j < firstKey + count; j++) {
					Integer k = Integer.valueOf(j);
					Object object;

					if ((object = values.get(k)) != null) {
						opener.open((String) object);

						values.remove(k);
					}
				}
			}

			counts.remove(key);
		}
	}

    /**
     * Write the formatter's values to buffer as string settings with ids starting at i,
     * then their count as integer setting nValues.
     */
	private static void writeChunks(StringBuffer buffer, int nValues,
                                    int i, ValueFormatter w) {
		Object value = w.getValue();
		int id;

		// Ids run consecutively from i. For example, 3 values starting at 201 use ids 201..203,
		// and 3 is written under nValues.
		for (id = i; value != null; id++) {
			buffer.append("<settingchar>");
			buffer.append("<id>" + id + "</id>");
			buffer.append("<value>" + w.format(value) + "</value>");
			buffer.append("</settingchar>");

			value = w.getValue();
		}

		buffer.append("<settingint>");
		buffer.append("<id>" + nValues + "</id>");
		buffer.append("<value>" + (id - i) + "</value>");
		buffer.append("</settingint>");
	}

    /**
     * Parse string for a point, returns null if point is improperly formatted.
     */
	private static Point2D parsePoint(String line) {
		// Fields after the second are ignored. A field that is not a number throws
		// NumberFormatException.
		String[] parts = line.split(" ");
		Point2D point = null;

		if (parts.length >= 2) {
			point = new Point2D.Double(Double.parseDouble(parts[0]),
					Double.parseDouble(parts[1]));
		}

		return point;
	}

    /**
     * Register the user with the server and load settings.
     */
	public final void login(ResourceLoader l, String name, String display)
                throws MessageException, IOException, InterruptedException, URISyntaxException {
		server = l;
		userName = name;
		nickname = display;

		if (Log.enabled) {
			Log.log("readFromServer local host lookup start");
		}

		// Get local host name for registration
		InetAddress host = InetAddress.getLocalHost();

		if (Log.enabled) {
			Log.log("readFromServer local host lookup end");
		}

		String hostString = host.getHostName();
		String registration = "description=Java%20Version:%20" + System.getProperty("java.version") + "&host=" + ImageSource.urlEncode(hostString);
		if (name != null && name.length() > 0) {
			registration += ("&name=" + ImageSource.urlEncode(name));
		}
		if (Log.enabled) {
			Log.log("userid.jsp?" + registration);
		}

		// Request 6 registers the client and returns the user id used by every later request.
		CollaborationResponse response = server.openStream(6, registration);
		userId = response.userId;

		// A name from the server is used only when the caller gave none.
		if ((name == null || name.length() == 0) && response.username != null) {
			userName = response.username;
		}

		if (Log.enabled) {
			Log.log("User name: " + name + " (server returned: " + response.username + ")");
		}

		if (Log.enabled) {
			Log.log("User id: " + userId);
		}

		// The server can only turn these flags off, never on. syncEnabled follows loadEnabled, so
		// it is computed after it.
		loadEnabled = loadEnabled & response.annotationsEnabled;
		syncEnabled = syncEnabled & this.loadEnabled;
		logEnabled = logEnabled & response.approvalOption;
		cacheEnabled = cacheEnabled & response.compareEnabled;

		// Load settings from server
		CollaborationResponse s = server.openStream(7, "userid=" + userId);

		// The replays must run before putAll. They remove the MRU keys from 200 and 500 on, so
		// those keys are not copied into settings.
		replayStored(s.intSettings, s.charSettings, 200, 201, this);
		// MRU points are stored as string values
		replayStored(s.intSettings, s.charSettings, 500, 501, new PointReceiver(this));

		// Keep the remaining settings
		settings.putAll(s.intSettings);
		settings.putAll(s.charSettings);

		if (s.mru != null) {
			// Entries from s.mru are added above the replayed ones, so they count as more recent.
			entries.addAll(s.mru);
		}

		if (s.intConfig != null) {
			serverSettings.putAll(s.intConfig);
		}
		if (s.charConfig != null) {
			serverSettings.putAll(s.charConfig);
		}

		// Register this store as opener with the loader
		l.setHandler(this);
	}

	/**
	 * Save server settings and MRU lists back to server.
	 */
	public final void saveSettings() throws MessageException, IOException, InterruptedException, URISyntaxException {
		String userIdString = "userid=" + userId;
		StringBuffer buffer = new StringBuffer();

		buffer.append("<settings>");

		// Add integer and string settings
		for (Integer key : (Set<Integer>)settings.keySet()) {
			Object value;

			// Only Integer values are written as settingint. Anything else that is not null,
			// Double included, goes out as escaped text through toString.
			if (((value = settings.get(key)) instanceof Integer)) {
				buffer.append("<settingint>");
				buffer.append("<id>" + key + "</id>");
				buffer.append("<value>" + value + "</value>");
				buffer.append("</settingint>");
			} else if (value != null) {
				buffer.append("<settingchar>");
				buffer.append("<id>" + key + "</id>");
				buffer.append("<value>" + TextNode.escape(value.toString()) + "</value>");
				buffer.append("</settingchar>");
			}
		}

		// Write out the MRU set, skip empty and duplicate URIs
		HashSet uriSet = new HashSet();
		// The list is reversed so the newest entry is seen first and wins over its older
		// duplicates. Inserting at 0 rebuilds unique in stack order, oldest first.
		Vector temp = new Vector(entries.size());
		for (Object o : entries) {
			temp.add(0, o);
		}
		Vector unique = new Vector(temp.size());
		for (ImageSource e : (Vector<ImageSource>)temp) {
			// Entries that are not available give an empty URI and are dropped.
			String uri = e.isAvailable() ? e.toXml() : "";

			if (uri.length() > 0 && !uriSet.contains(uri)) {
				unique.add(0, e);
				uriSet.add(uri);
			}
		}

		// MRU entries, at most 20
		writeChunks(buffer, 200, 201, new EntrySerializer(this, unique));

		// MRU points, at most 10
		writeChunks(buffer, 500, 501, new PointSerializer(this));

		buffer.append("</settings>");

		if (Log.enabled) {
			Log.log(buffer.toString());
		}

		// login must have run first, otherwise server is null.
		synchronized (server) {
			new CollaborationResponse(server.openLocalizedReader(8, userIdString, buffer.toString()));
		}

		if (Log.enabled) {
			Log.log("Settings written to server Ok!");
		}
	}

	// Listeners for setting changes by key
	private HashMap listenersByKey = new HashMap();

    /**
     * Add a listener for key events.
     */
	public final com.valvonex.bitmapview.client.UpdateListener addListener(int key, UpdateListener l) {
		Integer i = Integer.valueOf(key);
		Object listener;
		Vector list;

		if ((listener = listenersByKey.get(i)) == null) {
			listener = list = new Vector();

			listenersByKey.put(i, listener);
		} else {
			list = (Vector) listener;
		}

		// Adding the same listener twice means it is notified twice.
		list.add(l);

		if (Log.enabled) {
			Log.log("UserSettingListener(" + key + "): " + list.size() + " listeners");
		}

		// Return the added listener
		return l;
	}

    /**
     * Remove a listener for key events.
     */
	public final void removeListener(int key, com.valvonex.bitmapview.client.UpdateListener l) {
		Integer i = Integer.valueOf(key);
		Object listener;

		if ((listener = listenersByKey.get(i)) != null) {
			Vector list = (Vector) listener;

			// Vector.remove drops only the first occurrence. An empty list stays in the map.
			list.remove(l);

			if (Log.enabled) {
				Log.log("UserSettingListener(" + key + "): " + list.size() + " listeners");
			}
		}
	}

    /**
     * Clear all listeners.
     */
	public final void reset() {
		// sync is set in the constructor, so it is not null here.
		sync.clearListeners();
		listenersByKey.clear();
	}

    /**
     * Clear settings, MRU entries and server settings.
     */
	public final void clearSettings() {
		settings.clear();
		entries.clear();
		serverSettings.clear();
	}

    /**
     * Return server setting as a flag.
     */
	public final boolean getFlagSetting(int key, boolean dflt) {
		// This reads the server configuration only. Unlike getBoolSetting, it never stores the
		// default.
		return getIntSetting(key, dflt ? 1 : 0) != 0;
	}

    /**
     * Return server integer setting, or the default.
     */
	public final int getIntSetting(int id, int dflt) {
		Integer i = Integer.valueOf(id);
		Object value;

		// Text values from the server configuration give dflt here.
		if ((value = serverSettings.get(i)) != null && value instanceof Integer) {
			return ((Integer)value).intValue();
		}

		return dflt;
	}

    /**
     * Return server setting 401 as a string, or null.
     */
	public final String getServerString(int dflt, String s) {
		Integer key = Integer.valueOf(401);
		Object value;

		return (value = serverSettings.get(key)) != null ?
            value.toString() : null;
	}

    /**
     * Get setting as a flag.
     * Return default if not found and store it.
     */
	public final boolean getBoolSetting(int key, boolean dflt) {
		return getOrPutInt(key, dflt ? 1 : 0) != 0;
	}

    /**
     * Get integer setting.
     * Return default if not found and store.
     */
	public final int getOrPutInt(int key, int dflt) {
		Integer id = Integer.valueOf(key);
		Object object;

		if ((object = settings.get(id)) == null) {
			// Storing the default means saveSettings sends it. It is stored without notifying
			// listeners. A value stored here that is not an Integer throws ClassCastException.
			settings.put(id, object = Integer.valueOf(dflt));
		}

		return ((Integer) object).intValue();
	}

    /**
     * Get double setting, convert to double if necessary.
     * Store the default if not found.
     */
	public final double getDoubleSetting(int key, double dflt) {
		Integer id = Integer.valueOf(key);
		Object value;

		if ((value = settings.get(id)) == null) {
			// Doubles are saved as settingchar text, so after a reload the value arrives as a
			// String. That is why String values are parsed below.
			settings.put(id, Double.valueOf(dflt));
			value = Double.valueOf(dflt);
		}

		if (value instanceof Double) {
			return ((Double)value).doubleValue();
		}

		if (value instanceof String) {
			String s = (String)value;

			try {
				return Double.valueOf(s).doubleValue();
			} catch (NumberFormatException nfe) {
				System.out.println("getSettingDouble: Badly formatted double value: " + s);
				nfe.printStackTrace();
			}

			return dflt;
		}

		System.out.println("getSettingDouble: Error unexpected data type: " + value);
		return dflt;

	}

    /**
     * Get string setting.
     * Store the default if not found and not null.
     */
	public final String getStringSetting(int key, String dflt) {
		Integer id = Integer.valueOf(key);
		Object value;

		if ((value = settings.get(id)) == null) {
			// A null default stores nothing, so later calls still see the setting as missing.
			if (dflt == null) {
				return null;
			}
			settings.put(id, value = dflt);
		}

		return value.toString();
	}

    /**
     * Registration state.
     */
	public final boolean isRegistered() {
		return getBoolSetting(3, false);
	}

	public final String getUserName() {
		return userName;
	}

	public final String getDisplayName() {
		return nickname != null ?
            nickname : userName;
	}

	public final String getFormattedUserName() {
		return nickname != null && !nickname.equals(userName) ?
            Messages.format("UserNameDisplayString", new Object[] { nickname, userName }) :
            userName;
	}

	public final boolean isActive() {
		return status == 1 || status == 4;
	}

	public final boolean isSuspended() {
		return status == 2 || status == 5;
	}

	public final boolean isVerified() {
		return status == 4;
	}

	public final boolean isBlocked() {
		return status == 5;
	}

	public final boolean isExpired() {
		return status == 3;
	}

	public final void setStatus(int i) {
		status = i;
	}

	public final boolean isInactive() {
		return status == 0;
	}

	public final void clearStatus() {
		status = 0;
	}

	/**
	 * Apply default settings for user types 1 and 2.
	 */
	public final void applyDefaults(int type) {
		if (type == 1 || type == 2) {
			setBoolSetting(45, false);
			setBoolSetting(49, true);
			setIntSetting(48, 0x7F);

			// Missing settings get 1 stored through getOrPutInt without notifying listeners. A
			// value of 0 is changed to 1 through setIntSetting, which does notify.
			if ((type == 1 || type == 2) && getOrPutInt(16, 1) == 0) {
				setIntSetting(16, 1);
			}
			if ((type == 1 || type == 2) && getOrPutInt(36, 1) == 0) {
				setIntSetting(36, 1);
			}			
			if (getOrPutInt(35, 1) == 0) {
				setIntSetting(35, 1);
			}
			if (getOrPutInt(55, 1) == 0) {
				setIntSetting(55, 1);
			}
			if (getOrPutInt(58, 1) == 0) {
				setIntSetting(58, 1);
			}

			smoothScroll = true;
			if (type == 2) {
				confirmExit = false;
			} else {
			    confirmExit = true;
			}
		}
	}

    /**
     * Set settings 38 and 39 to the same value.
     */
    public final void setDualSetting(int value) {
        setIntSetting(38, value);
        setIntSetting(39, value);
    }

	// Selected index
	public final void setSelectedIndex(int offset) {
		selectedIndex = offset;
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

    /**
     * Notify the listeners registered for key of a new value.
     */
	private void notifyListeners(Integer key, Object state) {
		Object listener;
		if ((listener = listenersByKey.get(key)) == null) {
			return;
		}

		Vector list = (Vector) listener;

		for (Enumeration e = list.elements(); e.hasMoreElements();) {
			UpdateListener l = (UpdateListener) e.nextElement();

			// Listeners are called in the order they were added.
			l.onUpdate(state);
		}
	}

	// Settings map setters.

	/**
	 * Set integer flag. Stores value in settings map.
	 */
	public final boolean setBoolSetting(int key, boolean value) {
		return setIntSetting(key, value ? 1 : 0);
	}

	/**
	 * Store value as a setting.
	 * Return true if object not equal to current value or no value existed.
	 * Notify listeners of the change.
	 */
	private boolean storeSetting(int key, Object value) {
		Integer i = Integer.valueOf(key);
		Object current;
		// equals separates types, so Integer 1 and Double 1.0 differ: switching the type always
		// stores and notifies. A null value is stored too, and readers treat it as missing.
		if ((current = settings.get(i)) == null || !current.equals(value)) {
			settings.put(i, value);
		} else {
			return false;
		}

		// Notify listeners after storing value
		notifyListeners(i, value);
		return true;
	}

	/**
	 * Set integer setting, store in settings map.
	 */
	public final boolean setIntSetting(int key, int value) {
		return storeSetting(key, Integer.valueOf(value));
	}

	/**
	 * Set double setting, store in settings map.
	 */
	public final boolean setDoubleSetting(int key, double value) {
		return storeSetting(key, Double.valueOf(value));
	}

	/**
	 * Set string setting, store in settings map.
	 */
	public final boolean setStringSetting(int key, String value) {
		return storeSetting(key, value);
	}

	private void setRegistered(boolean yes) {
		setIntSetting(3, yes ? 1 : 0);
	}

	// MRU points
	Stack points = new Stack();

	// Phase, level and count state.
	private int phase = 0, level = 0, count = 0;

	public PreferenceStore() {
		sync = new MeasureUnits(this);
	}

	/**
     * Save display mode before switching, if changed.
	 */
	public final void setDisplayMode(int modeIndex) {
        int current = getOrPutInt(105, 0);
        // previousMode changes only when the mode actually changes. Calling restoreDisplayMode
        // twice returns to where it started.
        if (modeIndex != current) {
            previousMode = current;
        }
		setIntSetting(105, modeIndex);
    }

    /**
     * Restore previous display mode.
     */
	public final void restoreDisplayMode() {
		setDisplayMode(previousMode);
    }

    /**
     * Getter for previous display mode.
     */
	public final int getPreviousMode() {
		return previousMode;
	}
	private int previousMode = 0;

    /**
     * Get current display mode.
     */
	public final int getDisplayMode() {
		return getOrPutInt(105, 0);
	}

    /**
     * Store login name.
     */
	public final void setLoginName(String ln) {
		if (ln != null) {
			storeSetting(6, ln);
		}
	}

    /**
     * Return stored login name.
     */
	public final String getLoginName() {
		return getStringSetting(6, (String)null);
	}

    /**
     * Get window dimensions.
     */
	public final Dimension getWindowSize() {
		// Missing sizes default to 800 x 600, and the defaults are stored.
		return new Dimension(getOrPutInt(114, 800), getOrPutInt(115, 600));
	}

    /**
     * Consult stored settings for maximized window state.
     */
	public final boolean isMaximized() {
		return getBoolSetting(116, false);
	}

    /**
     * Set the stored window size.
     * Store window metrics in settings.
     */
	public final void setWindowSize(Dimension size) {
		setIntSetting(114, size.width);
		setIntSetting(115, size.height);
	}

    /**
     * Set window maximize state.
     */
	public final void setMaximized(boolean maximized) {
		setBoolSetting(116, maximized);
	}

    /**
     * Return the most recent MRU point if setting 71 is on.
     */
	public final Point2D getLastPoint() {
		return getBoolSetting(71, false)
				&& points.size() > 0 ? (Point2D) points.peek() : null;
	}

	public final Object[] toPointArray() {
		if (points.size() > 0) {
			// The result is newest first. null, not an empty array, means there are no points.
			Vector temp = new Vector(points.size());
			for (Object o : points) {
				temp.add(0, o);
			}
			return temp.toArray();
		}
		return null;
	}

	public final Object[] getSortedPoints() {
		if (points.size() > 0) {
			// Sorting works on a copy, so the stack order is kept.
			Vector temp = new Vector(points);
			Collections.sort(temp, new PointComparator(this));

			return temp.toArray();
		}

		return null;
	}

	public final void removePoint(Point2D point) {
		// Point2D.equals compares coordinates, so pushing an equal point moves it to the top
		// instead of adding a second one.
		if (points.contains(point)) {
			points.remove(point);
		}
	}

	public final void pushPoint(Point2D point) {
		removePoint(point);
		points.push(point);
	}

    /**
     * Save MRU file node.
     */
	public final void pushEntry(ImageSource entry) {
		// An equal entry already in the stack is moved to the top, not duplicated.
		if (entries.contains(entry)) {
			entries.remove(entry);
		}
		entries.push(entry);
	}

	/**
	 * Copy MRU file nodes to vector.
	 */
	public final void copyEntriesTo(Vector v) {
		if (entries != null) {
			int idx = v.size();

			for (Enumeration e = entries.elements(); e.hasMoreElements();) {
				// Each element is inserted at the same index, which reverses the stack. The newest
				// entry ends up first, after v's existing elements.
				v.insertElementAt(e.nextElement(), idx);
			}
		}
	}

    public final void clearEntries() {
        entries.removeAllElements();
    }

	/**
	 * Read in preference entries.
     * Store as a string setting if the entry is formatted as '&lt;string setting number&gt;string&lt;string value&gt;',
     * else store as an integer setting if the entry is formatted as '&lt;integer setting number&gt;int&lt;integer value&gt;'.
     *
	 * Listeners of changed settings are notified. Logs an error if the entry cannot be parsed.
	 */
	public final void loadPreferences(Vector v) {
		if (v != null) {
			for (Enumeration e = v.elements(); e.hasMoreElements();) {
				String line = (String) e.nextElement();
				int sindex;
				// "12string abc" stores the text "abc" under 12, and "7int5" stores 7 as 12 is
				// stored above. The key must start the line with no spaces, or the parse fails.
				// "string" is checked first, so a text value that contains "int" is still read as
				// text.
				int iindex = line.toLowerCase().indexOf("int");
				boolean bad = false;

				try {
					if ((sindex = line.toLowerCase().indexOf("string")) > 0) {
						int key = Integer.valueOf(line.substring(0, sindex)).intValue();
						String value = line.substring(sindex + 6);
						storeSetting(key, value);
					} else if (iindex > 0) {
						int key = Integer.valueOf(line.substring(0, iindex)).intValue();
						int value = Integer.valueOf(line.substring(iindex + 3)).intValue();
						setIntSetting(key, value);
					} else {
						bad = true;
					}
				} catch (NumberFormatException nfe) {
					bad = true;
				}

				if (bad) {
                    Log.log("Ignoring badly formatted User Preference: " + line);
                }
			}
		}
	}

    /**
     * Load key|value string pairs from the string settings index to count into a,
     * stopping at the first missing setting.
     */
	private void loadPairs(HashMap a, int index, int count) {
        // The range is inclusive and stops at the first missing index, so rules after a gap are
        // not loaded. The pattern splits on a literal '|'. Only an exact "key|value" pair with
        // both sides non-empty is kept.
        for (int i = index; i <= count; i++) {
			String arg;
			if ((arg = getStringSetting(i, (String) null)) == null) {
				break;
			}
			String[] elements = arg.split("\\u007C");
			if (elements.length == 2 && elements[0].length() > 0 && elements[1].length() > 0) {
				a.put(elements[0], elements[1]);
			}
		}
	}

    /**
     * Replacement rules for alternate files, for directory paths and file names.
     */
	private HashMap directoryRules = null, fileRules = null;

	private boolean hasRules() {
		// The rules are loaded only once. Later changes to settings 301..399 are not seen by this
		// instance.
		if (directoryRules == null) {
			directoryRules = new HashMap();
			loadPairs(directoryRules, 301, 349);
		}

		if (fileRules == null) {
			fileRules = new HashMap();
			loadPairs(fileRules, 351, 399);
		}

		return directoryRules.isEmpty() && fileRules.isEmpty() ? false : true;
	}

    /**
     * Given a URI produce alternate file name.
     * Do not return file if it does not exist.
     */
	public final String findAlternateFile(String uri) {
		if (!hasRules()) {
			return null;
		}

		String file = null;

		String[] parts;
		// Only the text before the first '|' is used as the path.
		if (uri != null && (parts = uri.split("\\u007C")).length > 0) {
			String alternate = null;
			boolean found = false;
			File f = new File(parts[0]);
			String directory = f.getParent();
			String name = f.getName();

			if (name != null) {
				// Try the file name rules first
				for (String key : (Set<String>)fileRules.keySet()) {
					int lastIndex;
					// Only the last occurrence is replaced. For example, "a_old_old.txt" with the
					// rule old to new gives "a_old_new.txt".
					if ((lastIndex = name.lastIndexOf(key)) == -1)
						continue;
					String prefix = "";
					if (lastIndex > 0) {
						prefix += name.substring(0, lastIndex);
					}
					prefix += (String) fileRules.get(key);
					if (lastIndex + key.length() < name.length()) {
						prefix += name.substring(lastIndex + key.length());
					}
					File pattern;
					if (directory != null)
						pattern = new File(directory + File.separatorChar
								+ prefix);
					else
						pattern = new File(prefix);
					if (pattern.exists()) {
						alternate = pattern.getPath();
						found = true;
						break;
					}
				}

				// If we did not find the file by adjusting the name, try the directory path
				if (!found && directory != null) {
					for (String key : (Set<String>)directoryRules.keySet()) {
						int lastIndex;
						if ((lastIndex = directory.lastIndexOf(key)) == -1)
							continue;
						String prefix = "";
						if (lastIndex > 0) {
							prefix += directory.substring(0, lastIndex);
						}
						prefix += (String) directoryRules.get(key);
						if (lastIndex + key.length() < directory.length()) {
							prefix += directory.substring(lastIndex + key.length());
						}
						File pattern = new File(prefix
								+ File.separatorChar + name);
						if (pattern.exists())
							return pattern.getPath();
					}

					return alternate;
				} else {
					return alternate;
				}
			}
		}

		return file;
	}

    /**
     * Parse the response into an MRU entry and push it.
     */
	@Override
	public void open(String uri) throws IOException, URISyntaxException {
		// This works the same way as HistoryReceiver.open: the stack is created on demand if null,
		// and the parsed entry goes on top.
		if (entries == null) {
			entries = new Stack();
		}

		entries.push(new ImageSource(new MarkupReader(new StringReader(uri))));
	}
}
