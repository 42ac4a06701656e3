/*
 * Opens URLs and reads their content as text or bytes. openConnection2 retries creating a
 * connection after socket errors; getReader turns whatever getContent returns into a Reader,
 * decoding UTF-8 and unpacking gzip; readAllText joins the lines of that reader, and readBytes
 * collects a whole stream into one array.
 */
package com.valvonex.libndy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

public final class UrlUtils {
    public static final int RETRY_DELAY_MS = 1000;

    /**
     * Total attempts including the first before a SocketException is rethrown, so 1 means no
     * retry; a count of 0 or less never reaches zero on decrement, so attempts continue until one
     * succeeds.
     */
    public static int retryCount = 50;

    public static void setRetryCount(int n) {
        retryCount = n;
    }

    private static String readText(String urlName) throws Exception {
        final URLConnection conn = openConnection2(urlName);
        return readAllText(conn);
    }

    public static Reader openReader(String urlName) throws Exception {
        final URLConnection conn = openConnection2(urlName);
        return getReader(conn);
    }

    public static URLConnection openConnection2(String urlName) throws Exception {
        int retries = retryCount;
        while (true) {
            try {
                // Only creating the connection object is retried; connecting and reading happen
                // later, in getContent or getInputStream, outside this loop.
                return new URL(urlName).openConnection();
            } catch (SocketException e) {
                if (--retries == 0)
                    throw e;
                if (DebugLog.debugEnabled)
                    DebugLog.log("SocketException catched in getURLConnection on " + urlName +
                            "; will retry " + retries + " more times: " + e.toString());
                // One second between attempts, so the default 50 attempts can block the caller for
                // about 49 seconds.
                Thread.sleep(RETRY_DELAY_MS);
            }
        }
    }

    public static Reader getReader(URLConnection conn) throws Exception {
        if (DebugLog.debugEnabled && conn instanceof HttpURLConnection)
            DebugLog.log("getURLReader HttpURLConnection response "
                    + ((HttpURLConnection) conn).getResponseCode()
                    + " " + ((HttpURLConnection) conn).getResponseMessage());

        // The object type depends on the connection's content handler, so each possible shape is
        // handled in turn below.
        Object content = conn.getContent();
        if (content instanceof String)
            return new StringReader((String) content);
        if (content instanceof InputStream) {
            InputStream is = (InputStream) content;
            String enc = conn.getContentEncoding();
            // Only the exact lowercase value gzip triggers decompression, and stream content is
            // read as UTF-8 whatever charset the server declares.
            if (enc != null && enc.equals("gzip")) {
                try {
                    is = new GZIPInputStream(is);
                    return new BufferedReader(new InputStreamReader(is, "UTF-8"));
                } catch (IOException e) {
                    // Building the gzip stream reads its header; if that fails, the raw stream is
                    // closed before the error propagates.
                    is.close();
                    throw e;
                }

            } else {
                return new BufferedReader(new InputStreamReader((InputStream) content, "UTF-8"));
            }
        } else if (content instanceof BufferedReader)
            return (BufferedReader) content;
        else if (content instanceof Reader)
            return new BufferedReader((Reader) content);
        else
            throw new FormattedException(Messages.format("NdyURLError", new Object[]{content}));
    }

    private static String readAllText(URLConnection conn) throws Exception {
        final Object content = conn.getContent();
        // String content is returned directly, skipping line handling.
        if (content instanceof String)
            return (String) content;

        // The cast relies on getReader returning a BufferedReader for non-String content.
        final BufferedReader in = (BufferedReader) getReader(conn);
        final StringBuffer sb = new StringBuffer(400);
        String line;
        boolean firstLine = true;

        // Lines are joined with a carriage return and their terminators dropped, so "a\nb\n" reads
        // as "a\rb".
        while (((line = in.readLine()) != null) || firstLine) {
            firstLine = false;
            if (sb.length() > 0) sb.append("\r");
            sb.append(line);
        }

        in.close();

        return sb.toString();
    }

    public static byte[] readBytes(final URL url) throws IOException {
        InputStream is = null;
        // With debugging on, the connection is opened explicitly so the HTTP status can be logged
        // before reading; otherwise openStream reads the same data without logging.
        if (DebugLog.debugEnabled) {
            URLConnection conn = url.openConnection();
            if (conn instanceof HttpURLConnection)
                DebugLog.log("readURL HttpURLConnection response " + ((HttpURLConnection) conn).getResponseCode()
                        + " " + ((HttpURLConnection) conn).getResponseMessage());
            is = conn.getInputStream();
        } else
            is = url.openStream();

        try {
            return readAllBytes(is);
        } finally {
            // The stream is closed even when reading fails.
            is.close();
        }
    }

    private static byte[] readAllBytes(final InputStream is) throws IOException {
        int total = 0;
        Vector bufs = new Vector();
        while (true) {
            // Data goes into 30000-byte chunks kept in order, a new chunk starting only when the
            // current one is full; end of stream stops both loops.
            final byte[] buf = new byte[30000];
            bufs.add(buf);
            int n, read = 0;

            while ((n = is.read(buf, read, buf.length - read)) != -1) {
                read += n;
                total += n;
                if (read == buf.length) {
                    break;
                }
            }
            if (n == -1)
                break;
        }
        // Each chunk is copied up to the bytes still owed, so the last partly filled chunk gives
        // only its used part: 65000 bytes copy as 30000, 30000 and 5000.
        final byte[] resultBytes = new byte[total];
        int offset = 0;
        for (Enumeration e = bufs.elements(); e.hasMoreElements(); ) {
            final byte[] srcBytes = (byte[]) e.nextElement();
            final int n = Math.min(srcBytes.length, total);
            System.arraycopy(srcBytes, 0, resultBytes, offset, n);
            offset += n;
            total -= n;
        }
        return resultBytes;
    }
}
