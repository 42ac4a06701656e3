/*
 * Sends numbered operations to a web server as requests to named JSP pages and returns readers
 * over the responses. A base URL is assembled from protocol, host, port and path, and is rebuilt
 * whenever the host changes. buildCommandUrl and postCommand map operation numbers to pages and
 * add the session id and query. Reads go through openWithRetry or the loop in getCadInputSource,
 * and posts go through postWithRetry; each retries a SocketException after a one-second pause.
 * fetchPreview reads a whole binary reply and splits it into a quality byte and image data, or
 * into an error message.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DebugLog;
import com.valvonex.libndy.FormattedException;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UrlUtils;

import java.awt.Component;
import java.awt.Frame;
import java.io.DataOutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import org.xml.sax.InputSource;

public final class PilotServer extends ClientConfig {
   private String protocol, host, path;
   private int port;
   private String defaultHost = null, baseUrl, sessionId = null;
   private boolean secure;
   private boolean wcEnabled;

   private void updateBaseUrl() {
      baseUrl = protocol + "://" + host + (port > 0 && host.indexOf(':') == -1 ? ":" + port : "") + "/" + path + "/";
      // Every change to protocol, host, port or path has to be followed by this method, or
      // getBaseUrl and isSecure return old values.
      secure = protocol.equalsIgnoreCase("https");
   }

   @Override
   public final String getBaseUrl() {
      return baseUrl;
   }

   public final String getHost() {
      return host;
   }

   public final boolean isSecure() {
      return secure;
   }

   public static Reader openWithRetry(String urlText) throws Exception {
      // Each SocketException uses up one try, and the exception is rethrown once retryCount tries
      // have failed; any other exception leaves the loop at once.
      int tries = UrlUtils.retryCount;
      while (true) {
         try {
            if (DebugLog.debugEnabled)
               DebugLog.log(urlText);
            Reader reader = UrlUtils.openReader(urlText);
            return reader;
         } catch (SocketException e) {
            --tries;
            if (tries == 0)
               throw e;
            if (DebugLog.debugEnabled)
               DebugLog.log("SocketException catched in getRespond on " + urlText + "; will retry " + tries + " more times: " + e.toString());
            Thread.sleep(1000L);
         }
      }
   }

   public final ServerResponseParser fetchResponse(String urlText) throws Exception {
      // Holding the lock on this makes opening the connection wait for, and block, the preview
      // download in fetchPreview.
      synchronized (this) {
         return new ServerResponseParser(openWithRetry(urlText));
      }
   }

   private String buildCommandUrl(int op, String query) throws Exception {
      String url;
      String base = getBaseUrl();
      switch (op)
      {
         case 1:
            url = base + "getimageview.jsp";
            break;
         case 2:
            url = base + "setimageview.jsp";
            break;
         case 3:
            url = base + "getcollaboration.jsp";
            break;
         case 4:
            url = base + "previewdelete.jsp";
            break;
         case 5:
            url = base + "parameters.jsp";
            break;
         case 6:
            url = base + "userid.jsp";
            break;
         case 7:
            url = base + "getsettings.jsp";
            break;
         case 9:
            url = base + "info.jsp";
            break;
         case 10:
            url = base + "preview.jsp";
            break;
         case 11:
            url = base + "getannotations.jsp";
            break;
         case 14:
            url = base + "closefile.jsp";
            break;
         case 15:
            url = base + "viewsettings.jsp";
            break;
         case 16:
            url = base + "previewdata.jsp";
            break;
         case 17:
            url = base + "getcaddata.jsp";
            break;
         case 18:
            url = base + "getserverinfo.jsp";
            break;
         default:
            throw new FormattedException(Messages.getString("ServerGetOpError") + " " + op);
      }
      // The session id goes into the path as a ;jsessionid parameter, so it has to be appended
      // before the question mark.
      if (sessionId != null)
         url = url + ";jsessionid=" + sessionId;
      url = url + "?";
      // For operation 5 with wcEnabled, session abc and query x=1 the result is base +
      // parameters.jsp;jsessionid=abc?wc=6&x=1; the query is appended as given, with no encoding.
      if (wcEnabled && op == 5)
         url = url + "wc=6&";

      url = url + query;
      return url;
   }

   @Override
   public final Reader getReader(int operation, String s) throws Exception {
      switch (operation) {
         case 13:
            // Operation 13 is answered locally with a fixed status document and never reaches the
            // server.
            return new StringReader("<status><value>0<value><status>");
         default:
            String specificUrl = buildCommandUrl(operation, s);
            return openWithRetry(specificUrl);
      }
   }

   private static Reader postWithRetry(String urlText, String contentType, String data) throws Exception {
      int tries = UrlUtils.retryCount;
      while (true) {
         try {
            if (DebugLog.debugEnabled)
               DebugLog.log(urlText);
            URLConnection conn = UrlUtils.openConnection2(urlText);
            // Without data no body is written and the response is read straight from the
            // connection; with data, output must be enabled before connect.
            if (data != null) {
               conn.setDoOutput(true);
               conn.setRequestProperty("Content-Type", contentType);
               conn.connect();
               DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
               // DataOutputStream.writeBytes sends only the low byte of each char.
               dos.writeBytes(data);
               dos.close();
            }
            Reader reader = UrlUtils.getReader(conn);
            return reader;
         } catch (SocketException e) {
            --tries;
            if (tries == 0)
               throw e;
            if (DebugLog.debugEnabled)
               DebugLog.log("SocketException catched in sendData on " + urlText + "; will retry " + tries + " more times: " + e.toString());
            Thread.sleep(1000L);
         }
      }
   }

   public static Reader post(String urlText, String data) throws Exception {
      // Form-encoded posts go to a full URL supplied by the caller and bypass the operation table.
      return postWithRetry(urlText, "application/x-www-form-urlencoded", data);
   }

   /**
    * Builds its URL the same way as buildCommandUrl but from a separate table of post operations
    * 2, 8 and 12, never adds the wc parameter, and posts the body as text/html.
    */
   @Override
   public final Reader postCommand(int op, String query, String data) throws Exception {
      String url;
      String base = getBaseUrl();
      switch (op)
      {
         case 2:
            url = base + "setimageview.jsp";
            break;
         case 8:
            url = base + "setsettings.jsp";
            break;
         case 12:
            url = base + "changeannotations.jsp";
            break;
         default:
            throw new FormattedException(Messages.getString("ServerSendOpError") + " " + op);
      }
      if (sessionId != null)
         url = url + ";jsessionid=" + sessionId;
      url = url + "?";

      url = url + query;
      return postWithRetry(url, "text/html", data);
   }

   @Override
   public final ServerResponseParser fetchPreview(ViewerContext owner, String query) throws Exception {
      ServerResponseParser result = new ServerResponseParser();
      result.fileName = null;
      result.canceled = false;
      String url = buildCommandUrl(16, query);
      if (DebugLog.debugEnabled)
         DebugLog.log(url);
      byte[] buf;
      // The whole reply is read into memory under the same lock that fetchResponse uses.
      synchronized (this) {
         buf = UrlUtils.readBytes(new URL(url));
      }
      if (buf == null)
         throw new FormattedException(Messages.getString("ServerPreviewNullError"));
      if (buf.length < 1)
         throw new FormattedException(Messages.format("ServerPreviewDataError", new Object[] {
               new Integer(buf.length)
         }));
      // A first byte of 0 means success: byte 1 is the preview quality and the remaining bytes are
      // image data, so at least 3 bytes are required; for example 0, 7, a, b yields quality 7 and
      // two data bytes.
      if (buf[0] == 0) {
         if (buf.length < 3) {
            throw new FormattedException(Messages.format("ServerPreviewDataError", new Object[] {
                  new Integer(buf.length)
            }));
         } else {
            result.previewQuality = buf[1];
            byte[] data = new byte[buf.length - 2];
            System.arraycopy(buf, 2, data, 0, data.length);
            result.imageMetrics = new PageImage(owner, data, result.previewQuality);
            return result;
         }
      }
      // Any other first byte means failure; the rest of the reply is decoded as a UTF-8 message,
      // and when nothing follows, the byte itself is shown.
      if (buf.length > 1) {
         String errMsg = new String(buf, 1, buf.length - 1, "UTF-8");
         throw new FormattedException(Messages.getString("ServerPreviewError") + ": " + errMsg);
      } else {
         throw new FormattedException(Messages.getString("ServerPreviewError") + " (" + buf[0] + ")");
      }
   }

   @Override
   public final InputSource getCadInputSource(String url) throws Exception {
      // The CAD URL is appended as a query value exactly as given.
      String s = buildCommandUrl(17, "url=" + url);
      // Same retry rule as openWithRetry, but the reader is wrapped in a SAX InputSource for
      // parsing.
      int tries = UrlUtils.retryCount;
      while (true) {
         try {
            if (DebugLog.debugEnabled)
               DebugLog.log(s);
            InputSource result = new InputSource(UrlUtils.openReader(s));
            return result;
         } catch (SocketException e) {
            --tries;
            if (tries == 0)
               throw e;
            if (DebugLog.debugEnabled)
               DebugLog.log("SocketException catched in getCadInputSource on " + s + "; will retry " + tries + " more times: " + e.toString());
            Thread.sleep(1000L);
         }
      }
   }

   private void setSessionId(String id) {
      sessionId = id;
   }

   public final void setHost(String host) {
      this.host = host;
      updateBaseUrl();
   }

   public final void resetHost() {
      // Restores the host given to the constructor, which was kept in defaultHost.
      host = defaultHost;
      updateBaseUrl();
   }

   @Override
   public final Vector getDefaultItems() throws Exception {
      return null;
   }

   @Override
   public final int runSave(Vector items, Frame frame, Component panel, boolean suppressDialogs, boolean confirmOverwrite, boolean useTemplate) throws Exception {
      return 0;
   }

   @Override
   public final void setListener(ServerListener serverListener) {
   }

   public PilotServer(String path, String protocol, String host, int port, boolean wcEnabled) {
      this.host = host;
      this.protocol = protocol;
      this.port = port;
      this.path = path;
      this.wcEnabled = wcEnabled;
      // Saved so that resetHost can undo any setHost call.
      defaultHost = host;
      updateBaseUrl();
   }
}
