/*
 * Drives an applet's document approval workflow against a web server: it builds session-bound
 * request URLs from a base URL, the session id, the build number, optional user and login ids and
 * the current page's query string, sends them through ServerConnection, and folds the replies back
 * into its own flags and into DocumentPage objects. Approval state comes in through
 * fetchApprovalState, which replaces the list of selectable states and the current Approval, and
 * goes out through updateApprovalState or saveApprovalState. Document info, history and CAD
 * alignment replies are parsed as markup by parseResponse, which writes page and approval details
 * into the current page or, during a page update, into successive pages of its sequence.
 * setCurrentImage must be called before the approval, document-info or CAD requests, since they
 * read the current page. The static helpers validate, test and convert comma-separated page lists.
 */
package com.valvonex.bitmapview.client;

import java.awt.Container;
import java.awt.Frame;
import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JApplet;

import com.valvonex.core.Log;
import com.valvonex.core.Messages;
import com.valvonex.core.MarkupReader;
import com.valvonex.core.MessageException;
import com.valvonex.core.UiUtils;

/**
 * The request methods share one guard: nothing is sent while disabled is set, and once worker is
 * null a non-empty errorMessage is thrown instead of making a request.
 */
public final class ApprovalController {
   /**
    * Names of the applet parameters read in the constructor; returnUrlParam is the only public
    * one.
    */
   private static String loginIdParam = "loginid";
   private static String userIdParam = "userid";
   public static String returnUrlParam = "returnurl";
   private static String queryStringParam = "querystring";
   /**
    * Both ids come from applet parameters and may be null; each request adds userid and loginid
    * only when the value is non-null.
    */
   private final String userId;
   private final String loginId;
   private final String returnUrl;
   private final String queryString;
   /**
    * Scheme, host, optional port and context path with no trailing slash, so each endpoint is
    * appended with a leading slash.
    */
   private final String baseUrl;
   /**
    * Sent as a ;jsessionid= path parameter ahead of the query string on every URL built here.
    */
   private String sessionId;
   /**
    * Selectable approval states as KeyValueItem entries, where the entry with a null key carries
    * the AppStateNone label. fetchApprovalState replaces the contents, and the lookup helpers scan
    * it in order.
    */
   public Vector states = new Vector();
   /**
    * Set from the reply's approvalEnabled flag only when the reply lists states; otherwise
    * fetchApprovalState sets it to false.
    */
   private boolean stateFlag = false;
   private boolean editable = true;
   private boolean annotatable = false;
   private boolean pagesChanged = false;
   private boolean pendingChange = false;
   private boolean forced = false;
   private boolean passwordRequired = false;
   public boolean locked = false;
   public boolean readOnly = false;
   private boolean noStates = false;
   /**
    * Keep-alive thread started by the constructor; cancel interrupts it.
    */
   Thread worker;
   boolean stopped;
   public boolean disabled;
   Approval currentState;
   /**
    * Consumed by the next password-checked submission, which sends it once and then clears it.
    */
   String pendingPassword;
   /**
    * Thrown by the request guards once worker is null; cancel fills it with the WCStopped message.
    */
   String errorMessage = "";
   private ServerConnection connection;
   DocumentPage currentImage = null;
   Frame frame;
   private boolean finished = false;
   /**
    * True only while sendRequestAndParse parses a page-update reply; it tells parseResponse to
    * spread page elements over the page sequence.
    */
   private boolean inPageUpdate = false;
   /**
    * Copied from the reply's requireReview value by fetchApprovalState.
    */
   private int statusCode = 0;

   /**
    * Finds the hosting frame, reads the applet parameters, seeds the state list and starts the
    * keep-alive thread last, after every field it may use has been set.
    */
   public ApprovalController(ServerConnection connection, String contextPath, String sessionId, String protocol, String host, int port, JApplet applet) {
      this.sessionId = sessionId;
      this.connection = connection;

      // walk up to the top-level frame that hosts the applet
      Container container;
      Container parent;
      // The loop body is empty: the header climbs getParent until it returns null, leaving the
      // outermost container, which the next line casts to Frame and would fail with a
      // ClassCastException if it were not one.
      for(container = applet; (parent = container.getParent()) != null; container = parent) {
         ;
      }

      this.frame = (Frame)container;
      this.baseUrl = protocol + "://" + host + (port > 0?":" + port:"") + "/" + contextPath;
      this.userId = applet.getParameter(userIdParam);
      this.loginId = applet.getParameter(loginIdParam);
      this.returnUrl = applet.getParameter(returnUrlParam);
      this.queryString = applet.getParameter(queryStringParam);
      // Seeding the none entry gives currentState an approver before the first fetch.
      this.states.add(new KeyValueItem(null, Messages.getMessage("AppStateNone")));
      this.currentState = new Approval((KeyValueItem)this.states.get(0), "", false, null);
      this.stopped = false;
      this.disabled = false;
      connection.isSecure();
      this.worker = new SessionAliveThread(this);
      this.worker.start();
   }

   public final void setCurrentImage(DocumentPage image) {
      this.currentImage = image;
   }

   /**
    * Sends one approval change to updateapprovalstate.jsp. Comments, optional status, all-pages
    * flag, ids, the current page's query string and an optional page range are assembled into the
    * query; the request is a POST with the password when one is required, else a plain fetch.
    */
   private void submitApprovalState(String status, String comments, boolean allPages, String pageRange) throws MessageException, IOException, InterruptedException, URISyntaxException {
      if(!this.disabled) {
         if(this.worker == null && this.errorMessage != null && this.errorMessage.length() > 0) {
            throw new MessageException(this.errorMessage);
         } else {
            StringBuffer url;
            (url = new StringBuffer()).append(this.baseUrl).append("/updateapprovalstate.jsp");
            url.append(";jsessionid=").append(this.sessionId);
            url.append("?client=av").append(MainApplet.getBuildNumber());
            StringBuffer params;
            (params = new StringBuffer()).append("approvalcomments=").append(ImageSource.urlEncode(comments != null && comments.equals(Messages.getMessage("AppPromptForComment"))?"":comments));
            if(status != null) {
               params.append("&approvalstatus=").append(ImageSource.urlEncode(status));
            }

            if(allPages) {
               params.append("&allpages=1");
            }

            if(this.userId != null) {
               params.append("&userid=").append(this.userId);
            }

            if(this.loginId != null) {
               params.append("&loginid=").append(this.loginId);
            }

            // The current page's own query string follows; it may already hold a page index
            // parameter, which the block below swaps out.
            params.append(this.currentImage.buildQueryString(true));
            // A range typed as 1-3,5 is sent as pageindex=0-2,4 (URL-encoded); when allPages is
            // set any range is ignored and allpages=1 covers the document.
            if(!allPages && pageRange != null && pageRange.length() > 0) {
               pageRange = toZeroBasedPages(pageRange);
               String pageIndexParam = "&pageindex=" + ImageSource.urlEncode(pageRange);
               String existingParam;
               // replace the image's own page index parameter if present
               if((existingParam = this.currentImage.getPageIndexParam()) != null && existingParam.length() > 0) {
                  // The image's parameter text is located in the assembled string and replaced in
                  // place, so the request carries a single page index.
                  int start = params.indexOf(existingParam);
                  params.replace(start, start + existingParam.length(), pageIndexParam);
               } else {
                  params.append(pageIndexParam);
               }
            }

            url.append("&").append(params);
            if(Log.enabled) {
               Log.log(url.toString());
            }

            try {
               // Only state changes (non-null status) carry the password when the last fetch asked
               // for it, and the password travels in the POST body rather than the URL.
               if(this.passwordRequired && status != null) {
                  StringBuffer body;
                  (body = new StringBuffer()).append("validatepassword=1&password=");
                  if(this.pendingPassword != null) {
                     body.append(ImageSource.urlEncode(this.pendingPassword));
                     this.pendingPassword = null;
                  }

                  new CollaborationResponse(ServerConnection.postForm(url.toString(), null, null, body.toString()));
               } else {
                  this.connection.openStream(url.toString());
               }
            } catch (MessageException e) {
               // A reply naming [INVALID_IDENTITY_TAG] is reported with the localized logged-out
               // message; any other MessageException is rethrown unchanged.
               if(e.getMessage() != null && e.getMessage().indexOf("[INVALID_IDENTITY_TAG]") != -1) {
                  throw new MessageException(Messages.getMessage("WCSessionLoggedOutAnnotations"));
               }

               throw e;
            }
            // The current page's approval details are cleared only after the request returned
            // without an exception.
            this.currentImage.setApprovalDetails(null);
         }
      }
   }

   /**
    * Submits the given status and comments with no page range, then clears the modified flag of
    * currentState; an exception from the request leaves the flag set.
    */
   public final void updateApprovalState(String status, String comments, boolean allPages) throws MessageException, IOException, InterruptedException, URISyntaxException {
      this.submitApprovalState(status, comments, allPages, null);
      this.currentState.resetModified(false);
   }

   /**
    * Unless force is set, two approver keys are refused: the user is told the state cannot be
    * saved and the server state is fetched again. Otherwise the state's approved flag is passed as
    * allPages and its page range is used when that flag is false; both branches clear the modified
    * flag afterwards.
    */
   public final void saveApprovalState(boolean force) throws MessageException, IOException, InterruptedException, URISyntaxException {
      if(force || !"00001_0000000003".equals(this.currentState.getApprover().key) && !"00001_0000000005".equals(this.currentState.getApprover().key)) {
         this.submitApprovalState(this.currentState.getApprover().key, this.currentState.getComment(), this.currentState.getApproved(), this.currentState.getPageRange());
      } else {
         UiUtils.showMessage(this.frame, Messages.getMessage("WCSessionCannotSaveDueToAnnotations"), Messages.getMessage("AppUpdateError"), 0);
         this.fetchApprovalState();
      }

      this.currentState.resetModified(false);
   }

   /**
    * Touches the session endpoint with the session id only; unlike the other requests it skips the
    * disabled and error guards and sends no client, user or page parameters.
    */
   public final void keepSessionAlive() throws MessageException, IOException, InterruptedException, URISyntaxException {
      String url = this.baseUrl + "/sessionalive.jsp";
      String sessionUrl = url + ";jsessionid=" + this.sessionId;
      this.connection.openStream(sessionUrl);
   }

   /**
    * Loads the approval state of the current page and rebuilds the state list, the current
    * Approval and the permission flags from the reply.
    */
   public final void fetchApprovalState() throws MessageException, IOException, InterruptedException, URISyntaxException {
      if(!this.disabled) {
         if(this.worker == null && this.errorMessage != null && this.errorMessage.length() > 0) {
            throw new MessageException(this.errorMessage);
         } else {
            StringBuffer url;
            (url = new StringBuffer()).append(this.baseUrl).append("/getapprovalstate.jsp");
            url.append(";jsessionid=").append(this.sessionId);
            url.append("?client=av").append(MainApplet.getBuildNumber());
            if(this.userId != null) {
               url.append("&userid=").append(this.userId);
            }

            if(this.loginId != null) {
               url.append("&loginid=").append(this.loginId);
            }

            url.append(this.currentImage.buildQueryString(true));
            if(Log.enabled) {
               Log.log(url.toString());
            }

            // From here on the states list and the fields below are overwritten from the parsed
            // reply, and the local comment is discarded.
            CollaborationResponse parser = this.connection.openStream(url.toString());
            this.states.clear();
            this.states.addAll(parser.approvalTypes);
            this.currentState.setComment("");
            this.currentState.resetModified(false);
            // The fields take the reply flags exactly as assigned here: editable gets
            // hideApprovals, passwordRequired gets validatePassword, locked gets isApprover and
            // readOnly gets approvalMaster.
            this.editable = parser.hideApprovals;
            this.passwordRequired = parser.validatePassword;
            this.annotatable = parser.conditionalApproval;
            // Recorded before the none entry may be added below, so it reflects whether the server
            // listed any states.
            this.noStates = this.states.size() == 0;
            this.locked = parser.isApprover;
            this.readOnly = parser.approvalMaster;
            this.statusCode = parser.requireReview;
            if(this.states.size() > 0) {
               this.stateFlag = parser.approvalEnabled;
               boolean found = false;

               // Linear search for the entry whose key equals the reported state; the reported
               // comment, or an empty one, goes with it into the new currentState.
               for(int index = 0; index < this.states.size(); ++index) {
                  if(((KeyValueItem)this.states.get(index)).key.equals(parser.approvalState)) {
                     this.currentState = new Approval((KeyValueItem)this.states.get(index), parser.approvalComment != null?parser.approvalComment:"", false);
                     found = true;
                     break;
                  }
               }

               // A reported key missing from the list still becomes currentState, labelled
               // unnamed, without being added to states.
               if(!found) {
                  this.currentState = new Approval(new KeyValueItem(parser.approvalState, "unnamed"), parser.approvalComment != null?parser.approvalComment:"", false);
               }
            } else if(parser.approvalComment != null && parser.approvalComment.length() > 0) {
               this.stateFlag = false;
               KeyValueItem noneState = new KeyValueItem(null, Messages.getMessage("AppStateNone"));
               this.states.add(noneState);
               this.currentState = new Approval(noneState, parser.approvalComment, false);
            } else {
               this.stateFlag = false;
               // Vector.add always returns true, so editable is true after this branch, and
               // currentState keeps its previous approver with an empty comment.
               this.editable = this.states.add(new KeyValueItem(null, Messages.getMessage("AppStateNone")));
            }

         }
      }
   }

   /**
    * Shared path for document info and history: builds the session URL, adds the current page's
    * query string and an optional extra query, fetches a reader and parses the markup into the
    * pages. For a page update buildQueryString receives false.
    */
   private void sendRequestAndParse(String url, String query, boolean pageUpdate) throws MessageException, IOException, InterruptedException {
      if(!this.disabled) {
         if(this.worker == null && this.errorMessage != null && this.errorMessage.length() > 0) {
            throw new MessageException(this.errorMessage);
         } else {
            StringBuffer request;
            (request = new StringBuffer()).append(url);
            request.append(";jsessionid=").append(this.sessionId);
            request.append("?client=av").append(MainApplet.getBuildNumber());
            if(this.userId != null) {
               request.append("&userid=").append(this.userId);
            }

            if(this.loginId != null) {
               request.append("&loginid=").append(this.loginId);
            }

            request.append(this.currentImage.buildQueryString(!pageUpdate));
            if(query != null) {
               request.append("&").append(query);
            }

            if(Log.enabled) {
               Log.log(request.toString());
            }

            Reader reader = ServerConnection.fetchReader(request.toString(), null, null);
            // Set only after the fetch succeeded, and the finally clears it even when parsing
            // throws, so later parses never see a stale page-update mode.
            this.inPageUpdate = pageUpdate;

            try {
               this.parseResponse(new MarkupReader(reader));
               // The page is marked dirty only after the whole reply parsed without an exception.
               this.currentImage.setDirty(true);
            } finally {
               this.inPageUpdate = false;
            }

            if(Log.enabled) {
               boolean upToDate = !this.currentImage.needsReload(false);
               StringBuilder message;
               (message = new StringBuilder()).append("ImageId ").append(this.currentImage).append(" updated; up-to-date = ").append(upToDate);
               Log.log(message.toString());
            }

         }
      }
   }

   /**
    * Flags map to the query as follows: (true, true) sends no extra query, (false, true) sends
    * extendedinfo=0, (true, false) sends viewerinfo=0 and (false, false) sends both as 0. After a
    * successful parse the current page is marked approval-enabled.
    */
   private void fetchDocumentInfo(boolean extendedInfo, boolean viewerInfo, boolean fromInPageUpdate) throws MessageException, IOException, InterruptedException {
      String url = this.baseUrl + "/getdocumentinfo.jsp";
      String query = null;
      if(!extendedInfo && !viewerInfo) {
         query = "extendedinfo=0&viewerinfo=0";
      } else if(!extendedInfo) {
         query = "extendedinfo=0";
      } else if(!viewerInfo) {
         query = "viewerinfo=0";
      }

      this.sendRequestAndParse(url, query, fromInPageUpdate);
      this.currentImage.setApprovalEnabled(true);
   }

   /**
    * Sends no limiting parameter, so neither extended nor viewer info is switched off.
    */
   public final void fetchBasicDocumentInfo() throws MessageException, IOException, InterruptedException {
      this.fetchDocumentInfo(true, true, false);
   }

   /**
    * Sends extendedinfo=0 and parses as a page update, so page elements in the reply go to
    * successive pages of the sequence.
    */
   public final void fetchExtendedDocumentInfo() throws MessageException, IOException, InterruptedException {
      this.fetchDocumentInfo(false, true, true);
   }

   /**
    * Sends extendedinfo=0&viewerinfo=0 and parses as a normal reply.
    */
   public final void fetchFullDocumentInfo() throws MessageException, IOException, InterruptedException {
      this.fetchDocumentInfo(false, false, false);
   }

   /**
    * History is requested with approval info only and parsed by the same markup path, so an error
    * element ends in parseErrorResponse.
    */
   public final void fetchDocumentHistory() throws MessageException, IOException, InterruptedException {
      this.sendRequestAndParse(this.baseUrl + "/GetDocumentHistory.jsp", "approvalinfo=1&annotationinfo=0&fulluserinfo=0&dateformat=1", false);
   }

   /**
    * Builds the thumbnail URL from the given page's query string rather than the current page; no
    * request is made.
    */
   public final String getThumbnailUrl(DocumentPage page) {
      StringBuffer url;
      (url = new StringBuffer()).append(this.baseUrl);
      url.append("/docgetthumbdata.jsp");
      url.append(";jsessionid=").append(this.sessionId);
      url.append("?client=av").append(MainApplet.getBuildNumber());
      if(this.userId != null) {
         url.append("&userid=").append(this.userId);
      }

      if(this.loginId != null) {
         url.append("&loginid=").append(this.loginId);
      }

      url.append(page.buildQueryString(true));
      return url.toString();
   }

   /**
    * Acts only when a worker exists: stores the WCStopped message, sets stopped and interrupts the
    * thread. The request guards throw that message only once worker is null.
    */
   public final void cancel() {
      if(this.worker != null) {
         this.errorMessage = Messages.getMessage("WCStopped");
         this.stopped = true;
         this.worker.interrupt();
      }

   }

   public final String getDocumentTitle() {
      return this.currentImage.getVersionKey();
   }

   public final String getReturnUrl() {
      return this.returnUrl;
   }

   public final String getQueryString() {
      return this.queryString;
   }

   /**
    * Navigable when editable is false or an approval state is open.
    */
   public final boolean isPageNavigable() {
      return !this.editable || this.stateFlag;
   }

   /**
    * && binds tighter than ||, so this is true when stateFlag is set, or when editable is false
    * and the last fetch listed states.
    */
   public final boolean isReadOnlyView() {
      return !this.editable && !this.noStates || this.stateFlag;
   }

   public final boolean hasPermission() {
      return this.annotatable;
   }

   /**
    * True when either of two fixed state keys is among the fetched states.
    */
   public final boolean isPrivileged() {
      return this.hasState("00001_0000000006") || this.hasState("00001_0000000007");
   }

   public final int getStatusCode() {
      return this.statusCode;
   }

   /**
    * Requires that two fixed keys are absent from the state list and at least one of two others is
    * present.
    */
   public final boolean canRequestApproval() {
      return !this.hasState("00001_0000000003") && !this.hasState("00001_0000000006") && (this.hasState("00001_0000000005") || this.hasState("00001_0000000007"));
   }

   public final boolean isPagesChanged() {
      return this.pagesChanged;
   }

   public final void setPagesChanged(boolean pagesChanged) {
      this.pagesChanged = pagesChanged;
   }

   public final boolean hasPendingChange() {
      return this.pendingChange;
   }

   public final void markPendingChange(boolean pendingChange) {
      this.pendingChange = true;
   }

   public final boolean isForced() {
      return this.forced;
   }

   public final void setForced(boolean forced) {
      this.forced = forced;
   }

   public final boolean isPasswordRequired() {
      return this.passwordRequired;
   }

   public final boolean hasOpenState() {
      return this.stateFlag;
   }

   public final boolean isLocked() {
      return this.locked;
   }

   public final boolean isExclusive() {
      return this.readOnly;
   }

   public final boolean isFinished() {
      return this.finished;
   }

   public final void markFinished() {
      this.finished = true;
   }

   /**
    * Returns false at the first entry whose key is outside the seven fixed keys and is either a
    * real key (not null, not -1) or the list's only entry; an empty list gives true. A list
    * holding just the none entry therefore gives false, while a null-key entry beside others is
    * passed over.
    */
   public final boolean hasOnlyNeutralStates() {
      for(int index = 0; index < this.states.size(); ++index) {
         KeyValueItem state = (KeyValueItem)this.states.get(index);
         if(!"00001_0000000002".equals(state.key) && !"00001_0000000003".equals(state.key) && !"00001_0000000005".equals(state.key) && !"00001_0000000001".equals(state.key) && !"00001_0000000004".equals(state.key) && !"00001_0000000006".equals(state.key) && !"00001_0000000007".equals(state.key) && (state.key != null && !"-1".equals(state.key) || this.states.size() == 1)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Null-safe key match: a null key finds the none entry, any other key is compared with equals,
    * and the first match ends the scan.
    */
   public final boolean hasState(String key) {
      for(int index = 0; index < this.states.size(); ++index) {
         KeyValueItem state = (KeyValueItem)this.states.get(index);
         if(state.key == null ? key == null : state.key.equals(key)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Same match as hasState, returning the first matching entry, or null when none matches.
    */
   public final KeyValueItem findState(String key) {
      for(int index = 0; index < this.states.size(); ++index) {
         KeyValueItem state = (KeyValueItem)this.states.get(index);
         if(state.key == null ? key == null : state.key.equals(key)) {
            return state;
         }
      }

      return null;
   }

   /**
    * Needs a current page with a page index; scans the sequence cache for a different DocumentPage
    * whose user approval code equals a fixed key and returns the first one, else null. Entries
    * that are not DocumentPage are skipped.
    */
   public final DocumentPage findSecondaryImage() {
      if(this.currentImage != null && this.currentImage.hasPageIndex()) {
         PageSequence sequence;
         Vector pages = (sequence = this.currentImage.getPageSequence()).cache;
         Enumeration elements = pages.elements();

         while(elements.hasMoreElements()) {
            Object element;
            if(!this.currentImage.equals(element = elements.nextElement()) && element instanceof DocumentPage && "00001_0000000002".equals(((DocumentPage)element).getUserApprovalCode())) {
               return (DocumentPage)element;
            }
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * True only when every DocumentPage in the sequence cache carries the fixed key, read from the
    * approval code when useApprovalCode is set and from the user approval code otherwise. Non-page
    * entries are skipped, an empty cache gives true and a page without an index gives false.
    */
   public final boolean allPagesApproved(boolean useApprovalCode) {
      if(this.currentImage != null && this.currentImage.hasPageIndex()) {
         PageSequence sequence;
         Vector pages = (sequence = this.currentImage.getPageSequence()).cache;
         Enumeration elements = pages.elements();

         while(elements.hasMoreElements()) {
            Object element;
            if((element = elements.nextElement()) instanceof DocumentPage) {
               if(useApprovalCode) {
                  if(!"00001_0000000002".equals(((DocumentPage)element).getApprovalCode())) {
                     return false;
                  }
               } else if(!"00001_0000000002".equals(((DocumentPage)element).getUserApprovalCode())) {
                  return false;
               }
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Looks only at marked pages and returns true at the first whose user approval code, or with
    * includeApprovalCode also its approval code, equals the fixed key.
    */
   public final boolean hasApprovedPage(boolean includeApprovalCode) {
      if(this.currentImage != null && this.currentImage.hasPageIndex()) {
         PageSequence sequence;
         Vector pages = (sequence = this.currentImage.getPageSequence()).cache;
         Enumeration elements = pages.elements();

         while(elements.hasMoreElements()) {
            Object element;
            if((element = elements.nextElement()) instanceof DocumentPage && ((DocumentPage)element).isMarked()) {
               if("00001_0000000002".equals(((DocumentPage)element).getUserApprovalCode())) {
                  return true;
               }

               if(includeApprovalCode && "00001_0000000002".equals(((DocumentPage)element).getApprovalCode())) {
                  return true;
               }
            }
         }

         return false;
      } else {
         return false;
      }
   }

   // converts a 1-based page list such as "1-3,5" into its 0-based form
   private static String toZeroBasedPages(String pages) {
      // A blank list returns empty. Each part is split on - and only its first two bounds are
      // used, so 1-3,5 becomes 0-2,4; input should pass isValidPageList first, since a non-numeric
      // bound throws NumberFormatException.
      if((pages = pages.trim()).length() == 0) {
         return "";
      } else {
         StringBuffer result;
         result = new StringBuffer();
         String[] parts = pages.split(",");

         for(int index = 0; index < parts.length; ++index) {
            String part = parts[index].trim();
            String[] bounds = part.split("-");
            int page = Integer.parseInt(bounds[0]);
            result.append(page - 1);
            if(bounds.length > 1) {
               page = Integer.parseInt(bounds[1]);
               result.append("-" + (page - 1));
            }

            if(index < parts.length - 1) {
               result.append(",");
            }
         }

         return result.toString();
      }
   }

   /**
    * Entries are separated by a comma and a space; (2, 4) appends 2-4, while (3, 3) appends just
    * 3.
    */
   private static void appendPageRange(StringBuffer buffer, int start, int end) {
      if(buffer.length() > 0) {
         buffer.append(", ");
      }

      if(end > start) {
         buffer.append(start + "-" + end);
      } else {
         buffer.append(end);
      }

   }

   /**
    * Collapses qualifying page numbers into a list of ranges. A page qualifies by its user
    * approval code, or with includeApprovalCode also its approval code, and with inDiffOnly only
    * when marked. Pages 1, 2, 3 and 5 give 1-3, 5; no qualifying page gives an empty string and no
    * page index gives null.
    */
   public final String getApprovedPageRanges(boolean inDiffOnly, boolean includeApprovalCode) {
      if(this.currentImage != null && this.currentImage.hasPageIndex()) {
         PageSequence sequence;
         Vector pages = (sequence = this.currentImage.getPageSequence()).cache;
         int rangeStart = 0;
         int rangeEnd = 0;
         StringBuffer result = new StringBuffer();
         Enumeration elements = pages.elements();

         while(true) {
            while(true) {
               Object element;
               do {
                  do {
                     do {
                        if(!elements.hasMoreElements()) {
                           // A rangeEnd of zero means no range has opened yet, which relies on
                           // page numbers starting at 1; the last open range is flushed here.
                           if(rangeEnd != 0) {
                              appendPageRange(result, rangeStart, rangeEnd);
                           }

                           return result.toString();
                        }
                     } while(!((element = elements.nextElement()) instanceof DocumentPage));
                  } while(inDiffOnly && !((DocumentPage)element).isMarked());
               } while(!"00001_0000000002".equals(((DocumentPage)element).getUserApprovalCode()) && (!includeApprovalCode || !"00001_0000000002".equals(((DocumentPage)element).getApprovalCode())));

               int pageNo;
               // a gap in the numbering closes the current range
               if((pageNo = ((DocumentPage)element).getPageNo()) > rangeEnd + 1 && rangeEnd != 0) {
                  appendPageRange(result, rangeStart, rangeEnd);
                  rangeStart = pageNo;
                  rangeEnd = pageNo;
               } else {
                  rangeEnd = pageNo;
                  if(rangeStart == 0) {
                     rangeStart = rangeEnd;
                  }
               }
            }
         }
      } else {
         return null;
      }
   }

   /**
    * Checks each part against the page without any base shift: for 2-4,7 and page 3 the first
    * part's start 2 is below 3 and its end 4 covers it, so the result is true. A part's first
    * bound is matched exactly; a non-numeric bound throws NumberFormatException.
    */
   public static boolean containsPage(String pages, int page) {
      String[] parts;
      parts = (pages = pages.trim()).split(",");

      for(int index = 0; index < parts.length; ++index) {
         String part = parts[index].trim();
         String[] bounds = part.split("-");
         int bound;
         if((bound = Integer.parseInt(bounds[0])) == page) {
            return true;
         }

         if(bound < page && bounds.length > 1) {
            bound = Integer.parseInt(bounds[1]);
            if(page <= bound) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Accepts non-empty lists of whole numbers and rising ranges such as 1-3,5. Leading or trailing
    * commas or hyphens, empty parts such as 1,,2 and non-digit text are rejected.
    */
   public static boolean isValidPageList(String pages) {
      if((pages = pages.trim()).length() == 0) {
         return false;
      } else if(!pages.startsWith(",") && !pages.endsWith(",")) {
         String[] parts = pages.split(",");

         for(int index = 0; index < parts.length; ++index) {
            String part;
            if((part = parts[index].trim()).startsWith("-") || part.endsWith("-")) {
               return false;
            }

            String[] bounds;
            // A part like 1--2 splits into three bounds and is rejected here.
            if((bounds = part.split("-")).length <= 0 || bounds.length > 2) {
               return false;
            }

            for(int boundIndex = 0; boundIndex < bounds.length; ++boundIndex) {
               if((part = bounds[boundIndex].trim()).length() == 0) {
                  return false;
               }

               if(!part.matches("\\d+")) {
                  return false;
               }
            }

            // Ranges must rise strictly, so 3-3 and 5-2 are invalid; digits too long for an int
            // pass the pattern but make parseInt throw here.
            if(bounds.length == 2 && Integer.parseInt(bounds[0]) >= Integer.parseInt(bounds[1])) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Sends the current page's CAD offset, rotation and margins when it has a CAD version id, then
    * parses the reply into the pages like the document-info requests. It skips the disabled and
    * error guards, and inPageUpdate stays false, so page elements go to the current page.
    */
   public final void setCadAlignment() throws MessageException, IOException, InterruptedException {
      StringBuilder url;
      (url = new StringBuilder()).append(this.baseUrl).append("/setcadalignment.jsp");
      url.append(";jsessionid=").append(this.sessionId);
      url.append("?client=av").append(MainApplet.getBuildNumber());
      String cadVersionId;
      if((cadVersionId = this.currentImage.getCadDocVersionId()) != null && cadVersionId.length() > 0) {
         url.append("&cadversionid=").append(cadVersionId);
         url.append("&cadorgx=").append(this.currentImage.getPageOffset().getX());
         url.append("&cadorgy=").append(this.currentImage.getPageOffset().getY());
         url.append("&cadorientation=").append(this.currentImage.rotationCode());
         url.append(this.currentImage.marginQuery());
      }

      if(this.userId != null) {
         url.append("&userid=").append(this.userId);
      }

      if(this.loginId != null) {
         url.append("&loginid=").append(this.loginId);
      }

      url.append(this.currentImage.buildQueryString(true));
      if(Log.enabled) {
         Log.log(url.toString());
      }

      Reader reader = ServerConnection.fetchReader(url.toString(), null, null);
      this.parseResponse(new MarkupReader(reader));
      this.currentImage.setDirty(true);
   }

   /**
    * Walks the reply token by token until token type 1. For each opening tag of token type 3 the
    * matching handler reads its content, and skipToEndTag then moves past the element so the outer
    * loop resumes after it.
    */
   private void parseResponse(MarkupReader reader) throws MessageException, IOException {
      for(reader.next(); reader.tokenType != 1; reader.next()) {
         if(reader.tokenType == 3) {
            if(reader.isClosing) {
               reader.next();
            } else {
               String tag = reader.tagName;
               reader.next();
               if(tag.equals("status")) {
                  MarkupReader statusReader = reader;
                  ApprovalController owner = this;
                  int statusValue = 1;
                  DocumentPage page = this.currentImage;
                  int pageIndex = 0;

                  statusLoop:
                  while(true) {
                     while(true) {
                        switch(statusReader.tokenType) {
                        case 1:
                           break statusLoop;
                        case 3:
                           if(statusReader.isClosing) {
                              break statusLoop;
                           }

                           String childTag = statusReader.tagName;
                           statusReader.next();
                           if(childTag.equals("value")) {
                              statusValue = Integer.parseInt(statusReader.readText());
                           } else if(childTag.equals("message")) {
                              if(statusValue != 0) {
                                 throw new MessageException(statusReader.readText());
                              }
                           } else if(childTag.equals("page")) {
                              // during a page update each <page> element belongs to the next page of the sequence
                              if(owner.inPageUpdate && page.hasPageIndex()) {
                                 PageSequence sequence;
                                 Vector pages = (sequence = page.getPageSequence()).cache;

                                 // Advances from where the last page element stopped, skipping
                                 // non-page entries, so the nth page element fills the nth
                                 // DocumentPage of the cache.
                                 Object element;
                                 do {
                                    element = pages.get(pageIndex);
                                    ++pageIndex;
                                 } while(!(element instanceof DocumentPage));

                                 page = (DocumentPage)element;
                                 if(Log.enabled) {
                                    Log.log(new StringBuilder("Updated page ").append(pageIndex).toString());
                                 }
                              }

                              page.readPage(statusReader);
                           } else if(childTag.equals("document_info")) {
                              page.readApprovalDetails(statusReader);
                           }

                           // Skipping to the child's end tag keeps the loop aligned whether or not
                           // a handler consumed the child's content.
                           statusReader.skipToEndTag(childTag);
                        }

                        statusReader.next();
                     }
                  }
               } else if(tag.equals("document_info")) {
                  this.currentImage.readApprovalDetails(reader);
               } else if(tag.equals("cadref")) {
                  DocumentPage.readChangeFlag(reader);
               } else if(tag.equals("error")) {
                  // An error element throws unless it carries neither a message nor any code other
                  // than -1.
                  parseErrorResponse(reader);
               }

               reader.skipToEndTag(tag);
            }
         }
      }

   }

   /**
    * Same status handling as the status branch of parseResponse, starting at the reader's current
    * token and stopping at token type 1 or a closing tag. After a child tag, control falls through
    * to the default case, so the token after the skipped end tag is read before the next round.
    */
   private void parsePageResponse(MarkupReader reader) throws MessageException, IOException {
      int statusValue = 1;
      DocumentPage page = this.currentImage;
      int pageIndex = 0;

      while(true) {
         switch(reader.tokenType) {
         case 1:
            return;
         case 3:
            if(reader.isClosing) {
               return;
            }

            String tag = reader.tagName;
            reader.next();
            if(tag.equals("value")) {
               statusValue = Integer.parseInt(reader.readText());
            } else if(tag.equals("message")) {
               if(statusValue != 0) {
                  throw new MessageException(reader.readText());
               }
            } else if(tag.equals("page")) {
               if(this.inPageUpdate && page.hasPageIndex()) {
                  PageSequence sequence;
                  Vector pages = (sequence = page.getPageSequence()).cache;

                  Object element;
                  do {
                     element = pages.get(pageIndex);
                     ++pageIndex;
                  } while(!(element instanceof DocumentPage));

                  page = (DocumentPage)element;
                  if(Log.enabled) {
                     Log.log(new StringBuilder("Updated page ").append(pageIndex).toString());
                  }
               }

               page.readPage(reader);
            } else if(tag.equals("document_info")) {
               page.readApprovalDetails(reader);
            }

            reader.skipToEndTag(tag);
         default:
            reader.next();
         }
      }
   }

   // reads up to the first tag (or the end) of an <error> element and reports it
   private static void parseErrorResponse(MarkupReader reader) throws MessageException, IOException {
      // Tokens that are neither type 1 nor type 3 are skipped; the first type-3 token ends the
      // loop after at most one child is read, and a closing tag reads none.
      int code = -1;
      String message = null;

      while(true) {
         switch(reader.tokenType) {
         case 1:
            break;
         case 3:
            if(!reader.isClosing) {
               String tag = reader.tagName;
               reader.next();
               if(tag.equals("code")) {
                  code = Integer.parseInt(reader.readText());
               } else if(tag.equals("message")) {
                  message = reader.readText();
               }

               reader.skipToEndTag(tag);
            }
            break;
         default:
            reader.next();
            continue;
         }

         // A non-empty message takes precedence over the code.
         if(message != null && message.length() > 0) {
            throw new MessageException(message);
         }

         // Known codes map to fixed texts with the GetDocumentHistory prefix whatever request
         // returned the error; any other code except -1 is reported as unknown, and -1 with no
         // message returns normally.
         switch(code) {
         case 1:
            throw new MessageException("GetDocumentHistory: User login failed");
         case 2:
            throw new MessageException("GetDocumentHistory: One or more required parameters not specified");
         case 5:
            throw new MessageException("GetDocumentHistory: Insufficient privileges");
         case 11:
            throw new MessageException("GetDocumentHistory: Specified project cannot be found");
         case 21:
            throw new MessageException("GetDocumentHistory: Specified document cannot be found");
         default:
            if(code != -1) {
               throw new MessageException(new StringBuilder("GetDocumentHistory: Unknown error: ").append(code).toString());
            }

            return;
         }
      }
   }
}
