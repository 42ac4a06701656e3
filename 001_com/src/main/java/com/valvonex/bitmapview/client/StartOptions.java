/*
 * Tracks the applet's server session and the approval state of the current page, and builds
 * request URLs from a base URL, the session id and the optional user and login ids. A background
 * thread pings the server every two minutes. If the session is reported lost, the submit, load and
 * fetch methods return early; if the thread has ended with an error, they throw that error.
 * loadApprovalState fills the states list and the permission flags that the is/has/can queries
 * read. setPage must be called before most requests, because they append the current page's query
 * parameters. Markup responses are parsed into the current page or, when forced, into each page of
 * its document in turn, and static helpers convert and check comma-separated page ranges.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DebugLog;
import com.valvonex.libndy.FormattedException;
import com.valvonex.libndy.MarkupReader;
import com.valvonex.libndy.MessageBox;
import com.valvonex.libndy.Messages;

import java.awt.Container;
import java.awt.Frame;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JApplet;

/**
 * Server session and approval state handling for the applet.
 */
public final class StartOptions
{
    // Applet parameters
    public static String LOGIN_ID_PARAM = "loginid";
    public static String USER_ID_PARAM = "userid";
    public static String RETURN_URL_PARAM = "returnurl";
    public static String QUERY_STRING_PARAM = "querystring";

    /**
     * Null when the applet parameter is absent; userId and loginId are then left out of every
     * request URL.
     */
    private final String userId;
    private final String loginId;
    private final String returnUrl;
    private final String queryString;
    private final String baseUrl;

    /**
     * Sent as a ;jsessionid= path parameter on every server URL so the server keeps using one
     * session.
     */
    private String sessionId;
	/**
	 * Holds LabeledKey entries. It starts with a single null-keyed "none" entry and is replaced
	 * wholesale by loadApprovalState.
	 */
	public Vector states = new Vector();
    private boolean multiPage = false;
    private boolean approvalEnabled = true;
    private boolean markupAllowed = false;
    private boolean busy = false;
    private boolean paused = false;
    private boolean locked = false;
    private boolean readOnly = false;
    public boolean canPrint = false;
    public boolean canDownload = false;
    private boolean noApprovalPending = false;
    /**
     * Becomes null when the keep-alive loop exits. Together with a non-empty sessionError, this
     * makes the request methods throw instead of contacting the server.
     */
    private Thread sessionThread;
    private boolean sessionStopped;
	public boolean sessionLost;
	PageApproval currentState;
    /**
     * Used once by submitApprovalState in a password-protected POST and then cleared.
     */
    String password;
    /**
     * An empty string means the last keep-alive call succeeded. Otherwise it holds the latest
     * failure message or the cancel text.
     */
    String sessionError = "";
    PilotServer serverConnection;
    /**
     * The page whose query parameters, markup and document pages the request and parse methods
     * use.
     */
    IconFactory page = null;
    private Frame frame;
	private boolean initialized = false;
	/**
	 * True only while a forced fetchXml parses its response. It tells parseStatus to spread <page>
	 * elements over all of the document's pages.
	 */
	private boolean updatingPage = false;
	private int pageCount = 0;

    public StartOptions(
        PilotServer serverConnection, String context, String sessionId,
        String scheme, String host, int port, JApplet applet)
    {
        this.sessionId = sessionId;
		this.serverConnection = serverConnection;

        // Find top-level parent container of applet
		Container c = applet;
		Container p = c;
		while ((c = c.getParent()) != null) {
			p = c;
		}
        frame = (Frame)p;

        this.baseUrl =
            scheme + "://" + host + ((port > 0) ? (":" + port) : "") + "/" + context;
        this.userId = applet.getParameter(USER_ID_PARAM);
        this.loginId = applet.getParameter(LOGIN_ID_PARAM);
		this.returnUrl = applet.getParameter(RETURN_URL_PARAM);
        this.queryString = applet.getParameter(QUERY_STRING_PARAM);

   		// Seeds a single null-keyed placeholder so currentState has a target before
   		// loadApprovalState runs.
   		states.add(new LabeledKey(null, Messages.getString("AppStateNone")));
		currentState = new PageApproval((LabeledKey)states.get(0), "", false, null);
        sessionStopped = false;
		
        // Keep session alive thread
        sessionLost = false;
        sessionThread = new Thread()
        {
            public final void run()
            {
                setName("SessionAliveThread");
                // The interval is in seconds and is multiplied by 1000 for sleep. A successful
                // ping resets it to 120.
                int sleepTime = 2 * 60; // 2 minutes normally
                do {
                    try {
                        Thread.sleep(sleepTime * 1000);
                        keepSessionAlive();
                        sessionError = ""; // Indicate session is alive
                        sleepTime = 2 * 60;
                    }
                    catch (FormattedException nfe)
                    {
                        if (DebugLog.debugEnabled) {
                            DebugLog.log("Session alive returned false: " + nfe.getMessage());
                        }
						sessionLost = true;
						MessageBox.show(frame, Messages.getString("WCSessionLostError"), Messages.getString("WCSessionLostTitle"), 0);
                        sessionStopped = true;
                    }
                    catch (ThreadDeath td)
                    {
                        if (DebugLog.debugEnabled) {
                            DebugLog.log("Session alive thread stopped!");
                        }
                        throw td;
                    }
                    catch (Throwable e)
                    {
                        sessionError = e.getMessage();
                        // An interrupt during sleep comes from cancel and ends the thread.
                        if (e instanceof InterruptedException) {
                            sessionStopped = true;
                            break;
                        }
                        if (DebugLog.debugEnabled) {
                            DebugLog.log("Session alive thread failed with exception: " + e.toString());
                        }
                        else {
                            System.out.println(e.toString());
                        }
                        // Any other failure retries sooner: min(5, 120) gives 5 seconds until the
                        // next successful ping restores 120.
                        sleepTime = Math.min(5, sleepTime);
                    }
                } while (!sessionStopped);
                // Clearing the reference signals the request methods that no keep-alive is
                // running.
                sessionThread = null;
            }
        };
        sessionThread.start();
    }

    public final void setPage(IconFactory page) {
        this.page = page;   // Current page to get images for
    }

    /**
     * Send approval state to server.
     */
    private void submitApprovalState(String approvalType, String approvalComment,
		boolean approveAll, String pageRange) throws Exception
    {
		// Once the session is lost, nothing is sent and no error is raised.
		if (sessionLost) { return; }
        if (sessionThread == null && (sessionError != null && sessionError.length() > 0)) {
            throw new FormattedException(sessionError);
        }

        StringBuffer url = new StringBuffer();
        url.append(baseUrl).append("/updateapprovalstate.jsp");
        url.append(";jsessionid=").append(sessionId);  // Session handling for JSP
        url.append("?client=av").append(MainApplet.getVersion());

        // Create parameter string
        StringBuffer paramStr = new StringBuffer();
		// The prompt text shown in an empty comment box counts as no comment, so it is sent as an
		// empty string.
		if (approvalComment != null 
			&& approvalComment.equals(Messages.getString("AppPromptForComment"))) {
			approvalComment = "";
		}
        paramStr.append("approvalcomments=").append(Pilot.urlEncode(approvalComment));
        if (approvalType != null) {
			paramStr.append("&approvalstatus=").append(Pilot.urlEncode(approvalType));
		}
		if (approveAll) {
			paramStr.append("&allpages=1");
		}
        if (userId != null) {
			paramStr.append("&userid=").append(userId);
		}
        if (loginId != null) {
            paramStr.append("&loginid=").append(loginId);
		}
        paramStr.append(page.getQueryParams(true));

		// A page range applies only when not approving all pages. convertPageRange turns 1-based
		// input into 0-based indices, so "1-3, 5" becomes "0-2,4".
		if (!approveAll && pageRange != null && pageRange.length() > 0) {
			String pageIndexCsv = convertPageRange(pageRange);
			String p = "&pageindex=" + Pilot.urlEncode(pageIndexCsv);
            String imageId;
			// When the page has its own parameter text, the first occurrence of that text inside
			// the query is replaced by the pageindex parameter. Otherwise pageindex is just
			// appended.
			if ((imageId = page.getPageParam()) != null && imageId.length() > 0) {
				int i = paramStr.indexOf(imageId);
				paramStr = paramStr.replace(i, i+imageId.length(), p);
			}
			else {
				paramStr.append(p);
			}
		}
        url.append("&").append(paramStr);

        if (DebugLog.debugEnabled) {
            DebugLog.log(url.toString());
        }

        try {
            // Setting a state while readOnly sends the stored password in a POST body through
            // validatepassword. Every other request is a plain GET over the shared connection.
            if (readOnly && approvalType != null) {
                // Password protected states send the password in the request body
                StringBuffer content = new StringBuffer();
                content.append("validatepassword=1&password=");
                if (password != null) {
                    content.append(Pilot.urlEncode(password));
                    password = null; // Remove reference to storage
                }
                new ServerResponseParser(PilotServer.postForm(url.toString(), content.toString()));
            }
            else {
                serverConnection.sendRequest(url.toString());
            }
        }
        catch (FormattedException nfe)
        {
            // A response naming an invalid identity tag is reported with the localized logged-out
            // message. Any other error propagates unchanged.
            if (nfe.getMessage() != null && nfe.getMessage().indexOf("[INVALID_IDENTITY_TAG]") != -1)
            {
                throw new FormattedException(Messages.getString("WCSessionLoggedOutAnnotations"));
            }
            throw nfe;
        }
    }
    
    public final void approve(String approvalType, String approvalComment, boolean approveAll)
        throws Exception
    {
        submitApprovalState(approvalType, approvalComment, approveAll, null);
        // The dirty flag is cleared only if the submit did not throw.
        this.currentState.setDirty(false);
    }

    public final void saveDocument(boolean force) throws Exception
    {
		// Unless forced, the two listed target keys are not saved. The user is shown a message and
		// the state is reloaded from the server, which replaces currentState. The dirty flag is
		// cleared in both branches.
		if (!force && ("00001_0000000003".equals(this.currentState.getTarget().key) ||
			"00001_0000000005".equals(this.currentState.getTarget().key))) {
			MessageBox.show(this.frame, Messages.getString("WCSessionCannotSaveDueToAnnotations"),
				Messages.getString("AppUpdateError"), 0);
			loadApprovalState();	// ReInit current page state and go back to previous
		}
		else {
 			submitApprovalState(this.currentState.getTarget().key, this.currentState.getComment(),
                this.currentState.getAllPages(), this.currentState.getPageRange());
		}
        this.currentState.setDirty(false);
    }
    
    /**
     * Called by the keep-alive thread every interval. A thrown FormattedException there marks the
     * session lost.
     */
    public final void keepSessionAlive() throws Exception
    {
        String url = baseUrl + "/sessionalive.jsp";
        url += ";jsessionid=" + sessionId;          // Session handling for JSP
        serverConnection.sendRequest(url);
    }

    /**
     * Fetch the list of valid approval states.
     */
	public final void loadApprovalState() throws Exception
    {
		if (sessionLost) { return; }
        if (sessionThread == null && (sessionError != null && sessionError.length() > 0)) {
            throw new FormattedException(sessionError);
        }

        StringBuffer url = new StringBuffer();
        url.append(baseUrl).append("/getapprovalstate.jsp");
        url.append(";jsessionid=").append(sessionId);
        // Client identification
        url.append("?client=av").append(MainApplet.getVersion());
        if (userId != null) {
			url.append("&userid=").append(userId);
		}
        if (loginId != null) {
			url.append("&loginid=").append(loginId);
		}
        url.append(page.getQueryParams(true));
        if (DebugLog.debugEnabled) {
            DebugLog.log(url.toString());
        }
        ServerResponseParser parser = serverConnection.sendRequest(url.toString());
        // The server's list replaces all previous states, including the initial placeholder.
        states.clear();
		states.addAll(parser.approvalTypes);
		currentState.setComment("");
		currentState.setDirty(false);
		// The flags are copied straight from the parser fields of these names. isApprovalEnabled
		// and isApprovalLocked combine them with multiPage.
		approvalEnabled = parser.hideApproval;
        readOnly = parser.validatePassword;
        markupAllowed = parser.conditionalApproval;
        // This is computed before any fallback "none" entry is added below, so it stays true even
        // though states then holds one entry.
        noApprovalPending = (states.size() == 0);
        canPrint = parser.isApprover;
        canDownload = parser.isApprovalMaster;
        pageCount = parser.requireReview;

        // currentState becomes the entry whose key equals the server's approvalStatus. An unknown
        // key gets a fresh entry labelled "unnamed" that is not added to states.
        if (states.size() > 0) {
			multiPage = parser.approvalsEnabled;
            boolean found = false;
			for (int i = 0; i < states.size(); i++) {
				if (((LabeledKey)states.get(i)).key.equals(parser.approvalStatus)) {
					currentState = new PageApproval((LabeledKey)states.get(i),
						(parser.approvalComment != null) ? parser.approvalComment : "", false);
					found = true;
					break;
				}
			}
			if (!found) {
				currentState = new PageApproval(new LabeledKey(parser.approvalStatus, "unnamed"),
					(parser.approvalComment != null) ? parser.approvalComment : "", false);
			}
        }
        else if (parser.approvalComment != null && parser.approvalComment.length() > 0) {
			multiPage = false;
			LabeledKey none = new LabeledKey(null, Messages.getString("AppStateNone"));
			states.add(none);
			currentState = new PageApproval(none, parser.approvalComment, false);
		}
        else {
			multiPage = false;
			// Vector.add always returns true, so approvalEnabled ends up true in this branch.
			approvalEnabled = states.add(new LabeledKey(null, Messages.getString("AppStateNone")));
        }
    }
    
    /**
     * obj is the full endpoint URL. When force is true, the page's query parameters are requested
     * with false and every <page> in the reply updates the next document page in order.
     */
    private void fetchXml(String obj, String extraParam, boolean force) throws Exception
    {
		if (sessionLost) { return; }
        if (sessionThread == null && (sessionError != null && sessionError.length() > 0)) {
            throw new FormattedException(sessionError);
        }

        StringBuffer url = new StringBuffer();
        url.append(obj);
        url.append(";jsessionid=").append(sessionId);
        url.append("?client=av").append(MainApplet.getVersion());
        if (userId != null) {
			url.append("&userid=").append(userId);
		}
        if (loginId != null) {
			url.append("&loginid=").append(loginId);
		}
		url.append(this.page.getQueryParams(!force));
        if (extraParam != null) {
            url.append("&").append(extraParam);
        }

        if (DebugLog.debugEnabled) {
            DebugLog.log(url.toString());
        }

        // Open document
        Reader inputReader = PilotServer.openReader(url.toString());

        // Parse the response; when forced, every page is updated in turn
        updatingPage = force;
        // The finally block resets updatingPage even when parsing throws, so a later unforced
        // fetch does not walk the page list.
        try {
			MarkupReader reader = new MarkupReader(inputReader);
            parseResponse(reader);
			this.page.setLoaded(true);
        }
        finally {
            updatingPage = false;
        }
        if (DebugLog.debugEnabled) {
			boolean uptodate = !this.page.isOutdated(false);
            DebugLog.log("ImageId " + this.page + " updated; up-to-date = " + uptodate);
        }
    }

    /**
     * The two flags map to opt-out parameters. For example, false/true sends "extendedinfo=0", and
     * true/true sends no extra parameter.
     */
    private void loadDocumentInfo(boolean retrieveDetails, boolean retrieveViewerInfo, boolean force)
        throws Exception
    {
        String url = baseUrl + "/getdocumentinfo.jsp";
        String extraParams;
        if (!retrieveDetails && !retrieveViewerInfo) {
            extraParams = "extendedinfo=0&viewerinfo=0";
        }
        else if (!retrieveDetails) {
            extraParams = "extendedinfo=0";
        }
        else if (!retrieveViewerInfo) {
            extraParams = "viewerinfo=0";
        }
        else {
            extraParams = null;
        }
        fetchXml(url, extraParams, force);
        this.page.setDocumentInfoLoaded(true);
    }

    public final void loadFullDocumentInfo() throws Exception {
        loadDocumentInfo(true, true, false);
    }

    public final void loadDocumentInfoNoExtended() throws Exception {
        // This variant forces the fetch, so each page of the document is updated from the reply.
        loadDocumentInfo(false, true, true);
    }

    public final void loadMinimalDocumentInfo() throws Exception {
        loadDocumentInfo(false, false, false);
    }
    
    public final void loadDocumentHistory() throws Exception {
        String url = baseUrl + "/GetDocumentHistory.jsp";
        String extraParams =
              "approvalinfo=1"
            + "&annotationinfo=0"
            + "&fulluserinfo=0"
			+ "&dateformat=1";
        fetchXml(url, extraParams, false);
    }
    
    /**
     * Only builds the URL, with no request made. It uses the given image's query parameters rather
     * than those of the current page.
     */
    public final String getThumbnailUrl(IconFactory image)
    {
        // URL for thumbnail fetching
        StringBuffer url = new StringBuffer();
        url.append(baseUrl).append("/docgetthumbdata.jsp");
        url.append(";jsessionid=").append(sessionId); // Session handling for JSP
        url.append("?client=av").append(MainApplet.getVersion());
        if (userId != null) {
            url.append("&userid=").append(userId);
        }
        if (loginId != null) {
            url.append("&loginid=").append(loginId);
        }
        url.append(image.getQueryParams(true));
        return url.toString();
    }

    /**
     * Mark session as stopped and interrupt sessionAliveThread.
     */
    public final void cancel()
    {
        // sessionStopped is set before the interrupt, so the loop ends after the current pass even
        // if the interrupt arrives outside sleep.
        if (sessionThread != null) {
            sessionError = Messages.getString("WCStopped");
            sessionStopped = true;
            sessionThread.interrupt();
        }
    }
    
    public final String getDocumentName()
    {
        return page.getDocumentName();
    }

    public final String getReturnUrl()
    {
        return returnUrl;
    }

    public final String getQueryString()
    {
        return queryString;
    }

   public final boolean isApprovalEnabled()
    {
        // Returns false only when approvalEnabled is true and multiPage is false; every other
        // combination returns true.
        return (approvalEnabled && !multiPage) ? false : true;
    }

	public final boolean isApprovalLocked()
	{
        // Returns false only when not multiPage and either approvalEnabled or noApprovalPending
        // holds.
        return ((approvalEnabled || noApprovalPending) && !multiPage) ? false : true;
    }

	public final boolean isMarkupAllowed()
	{
		return markupAllowed;
	}

	public final boolean isRestrictedState()
    {
        return (hasState("00001_0000000006") || hasState("00001_0000000007"));
    }
    
    public final int getPageCount()
    {
        return pageCount;
    }

    public final boolean canSubmit()
    {
        // True only when neither of the first two keys is present and at least one of the last two
        // is.
        return (!hasState("00001_0000000003") && !hasState("00001_0000000006")
			&& (hasState("00001_0000000005") || hasState("00001_0000000007")));
    }

    public final boolean isBusy()
    {
        return busy;
    }
    
    public final void setBusy(boolean status)
    {
        this.busy = status;
    }

    public final boolean isPaused()
    {
        return paused;
    }
    
    public final void setPaused(boolean paused)
    {
        this.paused = paused;
    }
    
    public final boolean isLocked()
    {
        return locked;
    }
    
    public final void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public final boolean isReadOnly()
    {
        return readOnly;
    }
    
    public final boolean isMultiPage()
    {
        return multiPage;
    }
    
    public final boolean isPrintAllowed()
    {
        return canPrint;
    }

    public final boolean isDownloadAllowed()
    {
        return canDownload;
    }

	public final boolean isInitialized()
	{
		return initialized;
	}

	public final void markInitialized()
	{
		this.initialized = true;
	}

    /**
     * Checks that every state is one of the standard approval states.
     */
    public final boolean hasNoApprovalStates()
    {
        // Returns true for an empty list. A null or "-1" key passes only when it is not the sole
        // entry, so a lone placeholder state returns false.
        for (int i = 0; i < states.size(); ++i) {
			LabeledKey stateInfo = (LabeledKey)states.get(i);
            if (!("00001_0000000002".equals(stateInfo.key)
                || "00001_0000000003".equals(stateInfo.key)
                || "00001_0000000005".equals(stateInfo.key)
                || "00001_0000000001".equals(stateInfo.key)
                || "00001_0000000004".equals(stateInfo.key)
                || "00001_0000000006".equals(stateInfo.key)
                || "00001_0000000007".equals(stateInfo.key)
				|| ((stateInfo.key == null || "-1".equals(stateInfo.key)) && states.size() != 1))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Entries with a null key never match, so passing null always returns false.
     */
    public final boolean hasState(String stateKey) {
        for (int i = 0; i < states.size(); i++) {
			LabeledKey st = (LabeledKey)states.get(i);
            if (st.key != null && st.key.equals(stateKey)) {
                return true;
            }
        }
        return false;
    }
    
    public final LabeledKey findState(String stateKey) {
        for (int i = 0; i < states.size(); i++) {
			LabeledKey st = (LabeledKey)states.get(i);
            if (st.key != null && st.key.equals(stateKey)) {
                return st;
            }
        }
        return null;
    }
    
	/**
	 * Returns the first page in document order, other than the current one, whose primary approval
	 * status is the 00001_0000000002 key.
	 */
	public final IconFactory findSiblingPage()
	{
		if (this.page == null || !this.page.hasPages()) {
			return null;
		}
		Vector pages = this.page.getDocument().pages;
		for (Enumeration e = pages.elements(); e.hasMoreElements();) {
			Object pg = e.nextElement();
			if (!this.page.equals(pg) && (pg instanceof IconFactory) &&
				"00001_0000000002".equals(((IconFactory)pg).getApprovalStatus())) {
				return (IconFactory)pg;
			}
		}
		return null;	// Single frame OR no 2nd page approved
	}

	/**
	 * Only IconFactory entries are checked: the secondary status when preferSecondary is set,
	 * otherwise the primary status. A document with no IconFactory pages returns true.
	 */
	public final boolean allPagesApproved(boolean preferSecondary)
	{
		if (this.page == null || !this.page.hasPages()) {
			return false;
		}
		Vector pages = this.page.getDocument().pages;
		for (Enumeration e = pages.elements(); e.hasMoreElements();) {
			Object pg = e.nextElement();
			if (!(pg instanceof IconFactory)) {
				continue;
			}
			if (preferSecondary) {
				if (!"00001_0000000002".equals(((IconFactory)pg).getSecondaryApprovalStatus())) {
					return false;
				}
			}
			else if (!"00001_0000000002".equals(((IconFactory)pg).getApprovalStatus())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only selected pages count. A primary match always qualifies, and a secondary match qualifies
	 * only when preferSecondary is set.
	 */
	public final boolean hasApprovedPage(boolean preferSecondary)
	{
		if (this.page == null || !this.page.hasPages()) {
			return false;
		}
		Vector pages = this.page.getDocument().pages;
		for (Enumeration e = pages.elements(); e.hasMoreElements();) {
			Object pg = e.nextElement();
            if (((pg instanceof IconFactory) && ((IconFactory)pg).isSelected())) {
				if ("00001_0000000002".equals(((IconFactory)pg).getApprovalStatus())) {
					return true;
				}
				else if (preferSecondary && "00001_0000000002".equals(((IconFactory)pg).getSecondaryApprovalStatus())) {
					return true;
				}
            }
		}
		return false;
	}

	/**
	 * Each part has 1 subtracted from its start and, for a range, its end. Non-numeric parts throw
	 * NumberFormatException, so input should pass isValidPageList first.
	 */
	private static String convertPageRange(String pageRangeInput)
	{
		pageRangeInput = pageRangeInput.trim();
		if (pageRangeInput.length() == 0) {
			return "";
		}
		StringBuffer pageRange = new StringBuffer();
		String[] parts = pageRangeInput.split(",");
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			String[] range = part.split("-");
			int rangeStart = Integer.parseInt(range[0]);
			pageRange.append("" + (rangeStart-1));
			if (range.length > 1) {
				int rangeEnd = Integer.parseInt(range[1]);
				pageRange.append("-" + (rangeEnd-1));
			}
			if (i < parts.length-1) {
				pageRange.append(",");
			}
		}
		return pageRange.toString();
	}

	/**
	 * Parts are joined with ", ". A single page (end not above start) is written as just its
	 * number, so (3,3) gives "3" and (1,4) gives "1-4".
	 */
	private static void appendRange(StringBuffer pageRange, int rangeStart, int rangeEnd)
	{
		if (pageRange.length() > 0) {
			pageRange.append(", ");
		}
		if (rangeEnd > rangeStart) {
			pageRange.append(rangeStart + "-" + rangeEnd);
		}
		else {
			pageRange.append(rangeEnd);
		}
	}

	/**
	 * Collects the numbers of approved pages, or only selected ones when reqUnapprovedFirst is
	 * set, into ranges. For example, pages 1, 2, 3 and 5 give "1-3, 5". Returns an empty string
	 * when none match and null when there are no pages.
	 */
	public final String getPageRangeString(boolean reqUnapprovedFirst, boolean verifySecondary)
	{
		if (this.page == null || !this.page.hasPages()) {
			return null;
		}
		Vector pages = this.page.getDocument().pages;
		int currentPage = 0;
		int rangeStart = 0;
		int rangeEnd = 0;
		StringBuffer pageRange = new StringBuffer();
		for (Enumeration e = pages.elements(); e.hasMoreElements();) {
			Object pg = e.nextElement();
			if (!(pg instanceof IconFactory)) {
				continue;
			}
			IconFactory iconFactory = (IconFactory)pg;
			if (reqUnapprovedFirst && !iconFactory.isSelected()) {
				continue;
			}
			if (!"00001_0000000002".equals(iconFactory.getApprovalStatus())
				&& !(verifySecondary
					&& "00001_0000000002".equals(iconFactory.getSecondaryApprovalStatus()))) {
				continue;
			}
			currentPage = iconFactory.getPageNumber();
			// A gap starts a new range. Otherwise the page extends the current one. A rangeEnd of
			// 0 means no range has started yet.
			if (currentPage > rangeEnd + 1 && rangeEnd != 0) {
				appendRange(pageRange, rangeStart, rangeEnd);
				rangeStart = currentPage;
				rangeEnd = currentPage;
			}
			else {
				rangeEnd = currentPage;
				if (rangeStart == 0) {
					rangeStart = rangeEnd;
				}
			}
		}
		// Flushes the last open range, which the loop itself never appends.
		if (rangeEnd != 0) {
			appendRange(pageRange, rangeStart, rangeEnd);
		}
		return pageRange.toString();
	}

	/**
	 * Works on 1-based values as written. For example, for "2-4, 7" and pg 3, 2 is below 3 and 3
	 * is at most 4, so the result is true. Non-numeric parts throw NumberFormatException.
	 */
	public final static boolean containsPage(String pageRange, int pg)
		throws NumberFormatException
	{
		pageRange = pageRange.trim();
		String[] parts = pageRange.split(",");
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			String[] range = part.split("-");
			int rangeStart = Integer.parseInt(range[0]);
			if (rangeStart == pg) {
				return true;
			}
			if (rangeStart < pg && range.length > 1) {
				int rangeEnd = Integer.parseInt(range[1]);
				if (pg <= rangeEnd) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Rejects empty input, stray commas, dangling dashes, non-digit pieces and any range whose
	 * start is not below its end. So "1-3,5" is valid but "3-3" and "1,,2" are not.
	 */
	public final static boolean isValidPageList(String pageRange)
		throws NumberFormatException
	{
		pageRange = pageRange.trim();
		if (pageRange.length() == 0) {
			return false;
		}
		if (pageRange.startsWith(",") || pageRange.endsWith(",")) {
			return false;
		}
		String[] parts = pageRange.split(",");
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			if (part.startsWith("-") || part.endsWith("-")) {
				return false;
			}
			String[] range = part.split("-");
			if (range.length < 1 || range.length > 2) {
				return false;
			}
			for (int j = 0; j < range.length; j++) {
				String rangePart = range[j].trim();
				if (rangePart.length() == 0) {
					return false;
				}
				if (!rangePart.matches("\\d+")) {
					return false;
				}
			}
			if (range.length == 2) {
				if (Integer.parseInt(range[0]) >= Integer.parseInt(range[1])) {
					return false;
				}
			}
		}
		return true;
	}

	public final void saveCadAlignment() throws Exception
	{
		StringBuilder url = new StringBuilder();
		url.append(baseUrl).append("/setcadalignment.jsp");
		url.append(";jsessionid=").append(sessionId);	// Session handling for JSP
		url.append("?client=av").append(MainApplet.getVersion());

		// Create parameter string
		String cadVersionId;
        if ((cadVersionId = this.page.getCadVersionId()) != null
			&& cadVersionId.length() > 0) {
			url.append("&cadversionid=").append(cadVersionId);
			url.append("&cadorgx=").append(this.page.getCadOrigin().getX());
			url.append("&cadorgy=").append(this.page.getCadOrigin().getY());
			url.append("&cadorientation=").append(this.page.getCadOrientation());
			url.append(this.page.getCadSettingsParams());	// CadSettings
		}
        if (userId != null) {
			url.append("&userid=").append(userId);
		}
        if (loginId != null) {
			url.append("&loginid=").append(loginId);
		}

        url.append(this.page.getQueryParams(true));

        if (DebugLog.debugEnabled) {
            DebugLog.log(url.toString());
        }

        // Open document
        Reader inputReader = PilotServer.openReader(url.toString());
		
		MarkupReader reader = new MarkupReader(inputReader);
		parseResponse(reader);
		this.page.setLoaded(true);
	}

	/**
	 * Reads top-level elements until end of document. Type 3 is a tag and type 1 is end of
	 * document, as the case comments say.
	 */
	private void parseResponse(MarkupReader reader) throws Exception
	{
		reader.next();
        loop:
        while (true) {
            switch (reader.type) {
            case 3:         // <TagName>
                if (!reader.closing)    // not </tag>
                {
                    String tagName = reader.name;
                    reader.next();
                    if (tagName.equals("status")) {
                        parseStatus(reader);
                    }
                    else if (tagName.equals("document_info")) {
						this.page.parseDocumentInfo(reader);
                    }
					else if (tagName.equals("cadref")) {
						IconFactory.parseCadReference(reader);
					}
                    else if (tagName.equals("error")) {
                        parseError(reader);
                    }
                    // skipToEndTag leaves the reader past the element whatever the handler
                    // consumed, so the next loop pass starts on the following sibling.
                    reader.skipToEndTag(tagName);
                }
                else
                {
                    reader.next();
                }
                break;
            case 1:      // End Of Document
                break loop;
            default:
                break;
            }
            reader.next();
        }
	}

    /**
     * Walks the children of <status> until its own closing tag. Child end tags are consumed by
     * skipToEndTag, so the first closing tag seen here is </status>.
     */
    private void parseStatus(MarkupReader reader) throws Exception
    {
        IconFactory page = this.page;
        int pageIndex = 0;
        // Starts non-zero, so a <message> is thrown as an error unless a <value> of 0 comes before
        // it.
        int statusValue = 1;
        loop:
            while (true)
            {
                switch (reader.type)
                {
                    case 3:            // <TagName>
                    {
                        if (!reader.closing)
                        {
                            String tagName = reader.name;
                            reader.next();
                            if (tagName.equals("value"))
							{
                                statusValue = reader.readInt();
							}
                            else if (tagName.equals("message"))
                            {
                                // If a non-zero status is given, this is an error
                                if (statusValue != 0) {
                                    throw new FormattedException(reader.readText());
                                }
                            }
                            else if (tagName.equals("page"))
                            {
								// In a forced update, each <page> element moves to the next
								// IconFactory in the document's page list, skipping other entries,
								// so the nth element fills the nth such page.
								if (updatingPage && page.hasPages()) {
									final java.util.Vector pages = page.getDocument().pages;
									Pilot pg;
									do {
										pg = (Pilot)pages.get(pageIndex++);
									} while (!(pg instanceof IconFactory));
									page = (IconFactory)pg;
									if (DebugLog.debugEnabled) {
										DebugLog.log("Updated page " + pageIndex);
									}
								}
                                page.parsePage(reader);
                            }
                            else if (tagName.equals("document_info"))
                            {
                                page.parseDocumentInfo(reader);
                            }
                            reader.skipToEndTag(tagName);
                        }
                        else  // end tag
                        {
                            break loop;
                        }
                        break;
                    }
                    case 1:      // End Of Document
                        break loop;
                    default:
                        break;
                }
                reader.next();
            }
    }

    /**
     * Only the first child element is read. A non-empty message is thrown before the code is
     * checked. A code left at -1 returns normally, and every other code throws a fixed text.
     */
    private static void parseError(MarkupReader reader) throws Exception
    {
        String message = null;
        int code = -1;
        loop:
            while (true)
            {
                switch (reader.type)
                {
                    case 3:            // <TagName>
                    {
                        if (reader.closing)
                        {
                            break loop;
                        }
                        else {
                            String tagName = reader.name;
                            reader.next();
                            if (tagName.equals("code"))
							{
                                code = reader.readInt();
							}
                            else if (tagName.equals("message"))
                            {
                                message = reader.readText();
                            }
                            reader.skipToEndTag(tagName);
                        }
                        // Only the first child element is evaluated
                        break loop;
                    }
                    case 1:      // End Of Document
                        break loop;
                    default:
                        reader.next();
                        break;
                }
            }
		if (message != null && message.length() > 0) {
			throw new FormattedException(message);
		}
		switch (code) {
		case -1:
			break;
		case 1:
			throw new FormattedException("GetDocumentHistory: User login failed");
		case 2:
			throw new FormattedException("GetDocumentHistory: One or more required parameters not specified");
		case 5:
			throw new FormattedException("GetDocumentHistory: Insufficient privileges");
		case 11:
			throw new FormattedException("GetDocumentHistory: Specified project cannot be found");
		case 21:
			throw new FormattedException("GetDocumentHistory: Specified document cannot be found");
		default:
			throw new FormattedException("GetDocumentHistory: Unknown error: " + code);
		}
    }
}
