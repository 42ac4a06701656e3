/*
 * Opens URLs and reads them as text or bytes, optionally adding an HTTP Basic credential and extra
 * request headers. openConnection2 retries SocketExceptions with a fixed delay. getReader turns
 * whatever getContent returns into a Reader, unwrapping gzip and decoding as UTF-8. The text
 * readers join lines with carriage returns. readBytes collects a whole stream into one array
 * through readAll's chunk list.
 */
package com.valvonex.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.xml.bind.DatatypeConverter;

/**
 * Methods for accessing URLs
 */

public final class NetworkUtil {
	
	/* 
	 * URL error handling
	 * 
	 * Opening a URL is retried when a SocketException occurs.
	 * Use the maxRetries variable to adjust how many times a URL should be tried.
	 */

	 private static int retryDelayMs = 1000;
	 
	 /**
	  * Total number of connection attempts: with 50, a persistent SocketException is thrown on the
	  * 50th failure after 49 delays.
	  */
	 public static int maxRetries = 50;


	 public static void limitRetries(int limit) {
		 NetworkUtil.maxRetries = 1;
	 }
	 
	 private static void setAuthHeader(URLConnection connection, PasswordAuthentication auth) {
		
		if (auth != null) {
			String encoded;
			byte[] bytes;
			// Builds the Basic scheme value: "user:pass" encoded as UTF-8 bytes, then Base64.
			String key = auth.getUserName() + ":" + String.valueOf(auth.getPassword());
			
			try {
				bytes = key.getBytes("UTF-8");
				
				encoded = DatatypeConverter.printBase64Binary(bytes);
				connection.setRequestProperty("Authorization", "Basic " + encoded); 
				
			} catch (UnsupportedEncodingException ex) {
				Log.log("Unexpected encoding error " + ex.getMessage());
			}
		}	
	 }

	 private static void setRequestHeaders(URLConnection connection, Map headers) {
		 
		 if (headers != null) {
			Iterator iterator = headers.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				// Keys and values are cast to String, so any other entry type fails with
				// ClassCastException.
				connection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
			}
		 }
	 }
	 
	 private static String fetchString(String urlString,
			 PasswordAuthentication auth, Map headers) 
			 		throws MessageException, IOException, InterruptedException {

		 String tempLine;
		 BufferedReader reader;
		 StringBuffer response;
		 
		 boolean firstLine = true;
		 
		 URLConnection connection = 
			 NetworkUtil.openConnection2(urlString, auth, headers);
		 
		 Object content = connection.getContent();
		 // When the content handler already returns a String, it is used as is and no reader is
		 // opened.
		 if (content instanceof String) {
			 return (String) content;
		 }
		 
		 // The cast holds because the String case returned above and every other branch of
		 // getReader yields a BufferedReader.
		 reader = (BufferedReader) NetworkUtil.getReader(connection);
			
		response = new StringBuffer(400);
		
		// Obtain the lines
		while (((tempLine = reader.readLine()) != null) || firstLine) {
			
			// The separator is added only once something has been appended, so lines "a" and "b"
			// give "a\rb", and leading empty lines leave no separator.
			if (response.length() > 0) {
				response.append("\r");
			}
				
			response.append(tempLine);
			firstLine = false;
		}
		
		reader.close();

		return response.toString();
	}

	public static Reader openReader(String urlString,
			 PasswordAuthentication auth, Map headers) 
			 		throws MessageException, IOException, InterruptedException {
			
		URLConnection connection; 
		
		connection = openConnection2(urlString, auth, headers);
		return getReader(connection);
    }
	
	public static URLConnection openConnection2(String urlString,
				PasswordAuthentication auth, Map headers) 
						throws IOException, InterruptedException {
		
		URL url;
		URLConnection	connection;
		
		// Counts down one per failure. Only SocketException is retried; other IOExceptions,
		// including a malformed URL, escape at once.
		int retriesLeft = NetworkUtil.maxRetries;
		
		while (true) {
			
			try {
				url = 
					new URL(urlString);
				
				connection = url.openConnection();
				
				// Setup authentication credentials
				setAuthHeader(connection, auth);
				setRequestHeaders(connection, headers);
				
				return connection;
			}
			catch (SocketException socketException) {
				retriesLeft--;
				
				// Reaching zero rethrows the last exception. With maxRetries 1 the first failure
				// is thrown without sleeping.
				if (retriesLeft == 0) {
					throw socketException;
				}
				
				if (Log.enabled) {
					Log.log("SocketException catched in getURLConnection on " + 
						urlString + "; will retry " + retriesLeft + " more times: " + socketException.toString());
				}
				
				// Waits retryDelayMs (1000 ms) before the next attempt, so 50 attempts can take
				// about 49 seconds. An interrupt ends the loop with InterruptedException.
				Thread.sleep(retryDelayMs);
			}
		}
	}

	public static Reader getReader(URLConnection connection)
					throws MessageException, IOException {
	
		if (Log.enabled) {
			
			if (connection instanceof HttpURLConnection) {
				Log.log("getURLReader HttpURLConnection response " + 
					((HttpURLConnection) connection).getResponseCode() + " " + 
					((HttpURLConnection) connection).getResponseMessage());
			}
		}
		
		// The branches cover String, InputStream, BufferedReader and other Reader content. Any
		// other type becomes a MessageException whose text comes from the message bundle.
		Object content = connection.getContent();
		
		if (content instanceof String) {
			return new StringReader((String) content);
		}
		else if (content instanceof InputStream) { 
			
			InputStream contentStream = (InputStream) content;
			String encoding = connection.getContentEncoding();
			// Only an exact "gzip" Content-Encoding is unwrapped. If the gzip header cannot be
			// read, the raw stream is closed before the error is passed on.
			if (encoding != null && encoding.equals("gzip")) {

				try {
					return 
						new BufferedReader(new InputStreamReader(new GZIPInputStream(contentStream), "UTF-8"));
				}
				catch (IOException ex) {
					contentStream.close();
					throw ex;
				}
                					
			}
			else {				
				return 
					new BufferedReader(new InputStreamReader((InputStream) content, "UTF-8"));
			}
		}
		else if (content instanceof BufferedReader) {
			return (BufferedReader) content;
		}
		else if (content instanceof Reader) {
			return new BufferedReader((Reader) content);
		}
		else {
			
			throw new MessageException(Messages.format("NdyURLError",new Object[] { content } ));
		}
	}

	private static String readText(URLConnection connection) 
		 		throws MessageException, IOException {
		
		String tempLine;
		BufferedReader reader;
		StringBuffer response;
		
		boolean firstLine = true;
		
		Object content = connection.getContent();
		
		if (content instanceof String) {
			return (String) content;
		}
		
		// Same line-joining logic as fetchString, but for a connection the caller has already
		// opened.
		reader = (BufferedReader) getReader(connection);
		
		response = new StringBuffer(400);
		
		// Obtain the lines
		while (((tempLine = reader.readLine()) != null) || firstLine) {
			
			if (response.length() > 0) {
				response.append("\r");
			}
				
			response.append(tempLine);
			firstLine = false;
		}
		
		reader.close();
		
		return response.toString();
	}

	public static byte[] readBytes(URL url, PasswordAuthentication auth, Map headers) throws IOException {
		
		InputStream stream;
		
		// With no logging, credentials or headers, the URL is opened directly. Otherwise a
		// connection is set up so headers can be added and the response logged.
		if (!Log.enabled && auth == null && headers == null) {
			
			
			stream = url.openStream();
		}
		else {
			
			URLConnection connection = url.openConnection();
			
			// Set up authentication credentials
			setAuthHeader(connection, auth);
			setRequestHeaders(connection, headers);
        
			if (connection instanceof HttpURLConnection) {
				Log.log("readURL HttpURLConnection response " + 
					((HttpURLConnection) connection).getResponseCode() + " " + 
					((HttpURLConnection) connection).getResponseMessage());
			}
			
			stream = connection.getInputStream();
		}

		try {
			return readAll(stream);
		}
		finally {
			
			// Closed in finally so the stream is released even when reading fails.
			stream.close();
		}
    }

	/**
	 * Reads the stream to its end into 30000-byte chunks, then copies them into one array of the
	 * exact size. For 70000 bytes the chunks hold 30000, 30000 and 10000, and the last copy takes
	 * min(30000, 10000).
	 */
	private static byte[] readAll(InputStream stream) throws IOException {
		
		Vector buffers = new Vector();		
		byte[] buffer;
		
		int bytesRead;
		int bufferPos;
		int bufferSize = 30000;

		int totalBytesRead = 0;

		while (true) {
			buffer = new byte[bufferSize];
			buffers.add(buffer);
			
			bytesRead = 0;
			bufferPos = 0;
			
			// Keeps reading into the current chunk until it is full or the stream ends, since one
			// read may return fewer bytes than asked.
			while (-1 != (bytesRead = stream.read(buffer, bufferPos, buffer.length - bufferPos))) {
				
				bufferPos += bytesRead;
				totalBytesRead += bytesRead;
				
				if (bufferPos == bufferSize) {
					break;
				}
			}
			
			// A full chunk leaves the inner loop without -1, so another chunk is allocated. At the
			// end of the stream the outer loop stops. If the data ends exactly on a chunk
			// boundary, the extra chunk stays empty and copies nothing.
			if (bytesRead == -1) {
				break;
			}
		}
		
		byte[] 	result = new byte[totalBytesRead];
		int	resultPos = 0;
		int	lengthToCopy;
		
		Iterator iter = buffers.iterator();
		while (iter.hasNext()) {
			buffer = (byte[]) iter.next();
			
			// The running remainder limits the last chunk's copy to the bytes actually read.
			lengthToCopy = Math.min(buffer.length, totalBytesRead); 
			System.arraycopy(buffer, 0, result, resultPos, lengthToCopy );
			
			resultPos += lengthToCopy;
			totalBytesRead -= lengthToCopy;
		}
		
		return result;
	}
}
