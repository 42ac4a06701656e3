/*
 * Talks to a web server through a base URL rebuilt from protocol, host, port and context whenever
 * the host changes. Each request is named by an operation code that buildUrl or
 * openLocalizedReader maps to a page, followed by an optional jsessionid path parameter and the
 * caller's query string. Reads and posts retry on SocketException after a one-second pause, and
 * preview downloads are decoded from a status byte followed by quality and image bytes. openStream
 * and the download in openItem both lock this object, so they never overlap on one connection.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.awt.Frame;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.PasswordAuthentication;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.Vector;

import org.xml.sax.InputSource;

import com.valvonex.core.Log;
import com.valvonex.core.MessageException;
import com.valvonex.core.Messages;
import com.valvonex.core.NetworkUtil;

/**
 * ServerConnection sends requests to the server and reads the data it returns.
 */
public final class ServerConnection extends ResourceLoader {
   /**
    * Ends with a slash, so page names are appended directly.
    */
   private String baseUrl;

   private String host;

   private String protocol;

   private int port;

   private PasswordAuthentication auth;

   private Map headers;

   private String context;

   /**
    * When set, operation 5 gets an extra wc=6 parameter.
    */
   private boolean legacyMode;

   private boolean secure;

   /**
    * Added to every URL as ;jsessionid= when not null.
    */
   private String sessionId = null;

   /**
    * Host given at construction, restored by resetHost.
    */
   private String originalHost = null;

   public final String getName() {
      return this.baseUrl;
   }

   public final String getHost() {
      return this.host;
   }

   public final boolean isSecure() {
      return this.secure;
   }

   public static Reader fetchReader(final String urlString, final PasswordAuthentication auth,
         final Map headers) throws MessageException, IOException, InterruptedException {

      // Each SocketException uses one attempt and the last is rethrown; other exceptions pass
      // straight through. With 3, a failing host is tried three times with two one-second pauses.
      int maxRetries = NetworkUtil.maxRetries;
      while (true) {
         try {
            if (Log.enabled) {
               Log.log(urlString);
            }
            return NetworkUtil.openReader(urlString, auth, headers);
         } catch (SocketException ex) {
            maxRetries--;
            if (maxRetries == 0)
               throw ex;
            if (Log.enabled) {
               Log.log("SocketException catched in getRespond on " + urlString
                     + "; will retry " + maxRetries + " more times: " + ex.toString());
            }
            Thread.sleep(1000L);
         }
      }
   }

   public final CollaborationResponse openStream(final String s)
         throws MessageException, IOException, InterruptedException, URISyntaxException {
      synchronized (this) {
         return new CollaborationResponse(fetchReader(s, this.auth, this.headers));
      }
   }

   /**
    * Gives base URL + page + optional session id + "?" + query as given: op 9, session "abc" and
    * "x=1" give baseUrl + "info.jsp;jsessionid=abc?x=1". Unknown codes throw MessageException
    * naming the code.
    */
   private String buildUrl(final int n, final String s) throws MessageException {
      final StringBuilder sb = new StringBuilder();
      final String baseUrl = this.baseUrl;
      switch (n) {
      case 5:
         sb.append(baseUrl + "parameters.jsp");
         break;
      case 6:
         sb.append(baseUrl + "userid.jsp");
         break;
      case 1:
         sb.append(baseUrl + "getimageview.jsp");
         break;
      case 7:
         sb.append(baseUrl + "getsettings.jsp");
         break;
      case 11:
         sb.append(baseUrl + "getannotations.jsp");
         break;
      case 17:
         sb.append(baseUrl + "getcaddata.jsp");
         break;
      case 15:
         sb.append(baseUrl + "viewsettings.jsp");
         break;
      case 3:
         sb.append(baseUrl + "getcollaboration.jsp");
         break;
      case 9:
         sb.append(baseUrl + "info.jsp");
         break;
      case 18:
         sb.append(baseUrl + "getserverinfo.jsp");
         break;
      case 16:
         sb.append(baseUrl + "previewdata.jsp");
         break;
      case 14:
         sb.append(baseUrl + "closefile.jsp");
         break;
      case 10:
         sb.append(baseUrl + "preview.jsp");
         break;
      case 4:
         sb.append(baseUrl + "previewdelete.jsp");
         break;
      case 2:
         sb.append(baseUrl + "setimageview.jsp");
         break;
      default:
         throw new MessageException(Messages.getMessage("ServerGetOpError") + " " + n);
      }
      if (this.sessionId != null) {
         sb.append(";jsessionid=" + this.sessionId);
      }
      sb.append("?");
      if (this.legacyMode && n == 5) {
         sb.append("wc=6&");
      }
      sb.append(s);
      return sb.toString();
   }

   public final Reader openReader(final int n, final String s)
         throws MessageException, IOException, InterruptedException {
      switch (n) {
      default:
         return fetchReader(this.buildUrl(n, s), this.auth, this.headers);
      // Operation 13 is answered locally with a fixed status document and never reaches the
      // server.
      case 13:
         return new StringReader("<status><value>0<value><status>");
      }
   }

   private static Reader sendData(final String urlString, final PasswordAuthentication auth,
         final Map headers, final String s, final String s2)
               throws MessageException, IOException, InterruptedException {

      int maxRetries = NetworkUtil.maxRetries;
      while (true) {
         try {
            if (Log.enabled) {
               Log.log(urlString);
            }
            final URLConnection connection = NetworkUtil.openConnection2(urlString,
                  auth, headers);
            // With a body the request sends output under the given content type; without one it is
            // a plain read. writeBytes keeps only the low byte of each char.
            if (s2 != null) {
               connection.setDoOutput(true);
               connection.setRequestProperty("Content-Type", s);
               connection.connect();
               final DataOutputStream out = new DataOutputStream(
                     connection.getOutputStream());
               out.writeBytes(s2);
               out.close();
            }
            return NetworkUtil.getReader(connection);
         } catch (SocketException ex) {
            // A retry reopens the connection and resends the body, counting attempts as
            // fetchReader does.
            maxRetries--;
            if (maxRetries == 0)
               throw ex;
            if (Log.enabled) {
               Log.log("SocketException catched in sendData on " + urlString
                     + "; will retry " + maxRetries + " more times: " + ex.toString());
            }
            Thread.sleep(1000L);
         }
      }
   }

   public static Reader postForm(final String s, final PasswordAuthentication passwordAuthentication,
         final Map map, final String s2)
               throws MessageException, IOException, InterruptedException {
      // The request carries null credentials and headers whatever is passed in.
      return sendData(s, (PasswordAuthentication) null, (Map) null,
            "application/x-www-form-urlencoded", s2);
   }

   public final Reader openLocalizedReader(final int n, final String s, final String s2)
         throws MessageException, IOException, InterruptedException {
      final StringBuilder sb = new StringBuilder();
      final String baseUrl = this.baseUrl;
      // Only operations 2, 8 and 12 send a body, always as text/html, and the legacy parameter is
      // never added here.
      switch (n) {
      case 2:
         sb.append(baseUrl + "setimageview.jsp");
         break;
      case 8:
         sb.append(baseUrl + "setsettings.jsp");
         break;
      case 12:
         sb.append(baseUrl + "changeannotations.jsp");
         break;
      default:
         throw new MessageException(Messages.getMessage("ServerSendOpError") + " " + n);
      }
      if (this.sessionId != null) {
         sb.append(";jsessionid=" + this.sessionId);
      }
      sb.append("?");
      sb.append(s);
      return sendData(sb.toString(), this.auth, this.headers, "text/html", s2);
   }

   public final CollaborationResponse openItem(final PageState imageregion, final String s)
         throws MessageException, IOException {

      CollaborationResponse colorPreview;
      (colorPreview = new CollaborationResponse()).fileName = null;
      colorPreview.canceled = false;
      final String buildUrl = this.buildUrl(16, s);
      if (Log.enabled) {
         Log.log(buildUrl);
      }
      final byte[] contents;
      synchronized (this) {
         contents = NetworkUtil.readBytes(new URL(buildUrl), this.auth, this.headers);
      }

      if (contents == null)
         throw new MessageException(Messages.getMessage("ServerPreviewNullError"));
      if (contents.length <= 0)
         throw new MessageException(Messages.format("ServerPreviewDataError",
               new Object[] { new Integer(contents.length) }));
      final byte b;
      // First byte 0 means success: byte 1 is the quality and bytes from index 2 are image data,
      // so [0, 80, d...] gives quality 80; under 3 bytes is a data error. A non-zero first byte is
      // an error, followed by a UTF-8 message or, when alone, shown as a code.
      if ((b = contents[0]) == 0) {
         if (contents.length < 3)
            throw new MessageException(Messages.format("ServerPreviewDataError",
                  new Object[] { new Integer(contents.length) }));
         colorPreview.quality = contents[1];
         final byte[] array = new byte[contents.length - 2];
         System.arraycopy(contents, 2, array, 0, array.length);
         colorPreview.extraInfo = new ImageView(imageregion, array, colorPreview.quality);
         return colorPreview;
      } else if (contents.length > 1) {
         final String s2 = new String(contents, 1, contents.length - 1, "UTF-8");
         throw new MessageException(Messages.getMessage("ServerPreviewError") + ": " + s2);
      } else
         throw new MessageException(
               Messages.getMessage("ServerPreviewError") + " (" + contents[0] + ")");
   }

   public final InputSource openInputSource(final String s)
         throws MessageException, IOException, InterruptedException {
      // The value follows url= as given, and the read retries on SocketException like fetchReader.
      final String buildUrl = this.buildUrl(17, "url=" + s);
      int maxRetries = NetworkUtil.maxRetries;
      while (true) {
         try {
            if (Log.enabled) {
               Log.log(buildUrl);
            }
            return new InputSource(NetworkUtil.openReader(buildUrl, this.auth, this.headers));
         } catch (SocketException ex) {
            maxRetries--;
            if (maxRetries == 0)
               throw ex;
            if (Log.enabled) {
               Log.log("SocketException catched in getCadInputSource on " + buildUrl
                     + "; will retry " + maxRetries + " more times: " + ex.toString());
            }
            Thread.sleep(1000L);
         }
      }
   }

   private void setSessionId(final String sessionId) {
      this.sessionId = sessionId;
   }

   /**
    * A host containing ':' leaves the port out of the rebuilt base URL.
    */
   public final void setHost(final String host) {
      this.host = host;
      updateBaseUrl();
   }

   public final void resetHost() {
      this.host = originalHost;
      updateBaseUrl();
   }

   /**
    * Constructs a ServerConnection object with the specified host and port.
    */
   public ServerConnection(final String s, final String s2, final String s3, final int n,
         final PasswordAuthentication pwdAuth, final Map head, final boolean wc) {
      // Arguments are context, protocol, host, port, credentials, headers and the legacy flag.
      this.host = s3;
      this.protocol = s2;
      this.port = n;
      this.auth = pwdAuth;
      this.headers = head;
      this.context = s;
      this.legacyMode = wc;
      this.originalHost = s3;
      updateBaseUrl();
   }

   public final Vector listItems() {
      return null;
   }

   public final int showDialog(final Vector vector, final Frame frame, final Component component,
         final boolean b, final boolean b2, final boolean b3) {
      return 0;
   }

   public final void setHandler(final PreferenceStore userSettings) {
   }

   private void updateBaseUrl() {
      this.baseUrl = this.protocol + "://" + this.host
            + ((this.port > 0 && this.host.indexOf(':') == -1) ? (":" + this.port) : "")
            + "/" + this.context + "/";
      // Secure means the protocol is https in any letter case.
      this.secure = this.protocol.equalsIgnoreCase("https");
   }
}
