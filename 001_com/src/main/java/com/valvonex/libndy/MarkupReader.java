package com.valvonex.libndy;

import java.awt.geom.Point2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;

import javax.swing.text.SimpleAttributeSet;

public final class MarkupReader {

	Reader reader;
	private int state = 2;
	public static final int TOKEN_END = 1;
	public static final int TOKEN_TEXT = 2;
	public static final int TOKEN_TAG = 3;
	public static final int TOKEN_NEWLINE = 4;
	public static final int TOKEN_SPACE = 5;
	public static final int TOKEN_COMMENT = 6;
	public static final int KIND_PI = 1;
	public static final int KIND_TAG = 2;
	public static final int KIND_ERROR = 3;
	public static final String COMMENT_START = "<!--";
	public static final String COMMENT_END = "-->";
	private int peek;
	public int type = 0;
	public int kind;
	public boolean closing;
	public boolean empty;
	public StringBuffer buffer = new StringBuffer(64);
	public String name;
	private int pos;

	public MarkupReader(Reader reader) throws IOException {
		this.reader = reader;

		peek = reader.read();
	}

	private void skipQuotedValue() {
		label47:
		while (true) {
			switch (buffer.charAt(pos)) {
			case '"':
			case '\u0000':
				break label47;
			default:
				pos ++;
			}
		}
	}

	private void skipToken() {
		// A '/' is only part of the token when it is the first character
		boolean breakNow = false;
		label81:
		while (true) {
			switch(buffer.charAt(pos)) {
			case '\u0000':
			case ' ':
			case '\t':
			case '\r':
			case '\n':
					break label81;
					case '"':
						pos ++;
						skipQuotedValue();
						if (buffer.charAt(pos) != '\u0000') {
							pos ++;
						};
						break;
					case '\'':
						{
							// a quoted value only right after '=', and only if it is closed
							int close = buffer.indexOf("'", pos + 1);
							pos = buffer.charAt(pos - 1) == '=' && close > 0 ? close + 1 : pos + 1;
						}
						break;
					case '/':
			if (breakNow) {
				break label81;
			}
						pos ++;
						break;
					case '>':
							break label81;
						default:
							pos ++;
							}
			breakNow = true;
		}
	}

	private StringBuffer readToken() {
		if (pos >= buffer.length()) {
			return null;
		}
		label99:
		while (true) {
			switch(buffer.charAt(pos)) {
			case ' ':
			case '\t':
			case '\n':
			case '\r':
				pos ++;
				continue;
			default:
				break label99;
			}
		}
		int from = pos;
		skipToken();
		int to = pos;
		return new StringBuffer(buffer.substring(from, to));
	}

	public static String unescapeXml(String s) {
		StringBuffer in = new StringBuffer(s);
		StringBuffer out = new StringBuffer();
		int i = 0;
		do {
			if (i >= in.length()) {
				break;
			}
			char c = in.charAt(i++);
			if (c == '&' && i < in.length()) {
				int j = i;
				while (j < in.length() && in.charAt(j) != ';') {
					j++;
				}
				if (j == in.length()) {
					// No terminating ';': keep the ampersand as plain text
					out.append('&');
					continue;
				}
				String ent = in.substring(i, j);
				i = j + 1;

				if (ent.charAt(0) == '#') {
					if (ent.charAt(1) == 'x') {
						out.append((char) Integer.parseInt(ent.substring(2), 16));
					}
					else {
						out.append((char) Integer.parseInt(ent.substring(1)));
					}
				}
				else if (ent.equals("amp")) {
					out.append('&');
				}
				else if (ent.equals("quot")) {
					out.append('"');
				}
				else if (ent.equals("apos")) {
					out.append('\'');
				}
				else if (ent.equals("lt")) {
					out.append('<');
				}
				else if (ent.equals("gt")) {
					out.append('>');
				}
				else {
					out.append('?');
				}
			}
			else {
				out.append(c);
			}
		} while (true);
		return out.toString();
	}

	private Attribute readAttribute() {
		StringBuffer name;
		if((name = readToken()) == null) {
			return null;
		}
		int length;
		if((length = name.length()) == 0) {
			return null;
		}
		int i = 0;
		do {
			if (i >= length) {
				break;
			}
			if (name.charAt(i) == '=') {
				String value;
				if(name.charAt(i + 1) == 34 || name.charAt(i + 1) == 39)
					value = name.substring(i + 2, length - 1).toString();
				else
					value = name.substring(i + 1, length).toString();

				return new Attribute(this, name.substring(0, i).toString(), unescapeXml(value));
			}
			i++;
		} while (true);
		return new Attribute(this, name.toString(), "");
	}

	public final SimpleAttributeSet readAttributes() {
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		Attribute attr;
		while((attr = readAttribute()) != null) {
			if(attr.name.equals("/")) {
				empty = true;
				break;
			}

			attributes.addAttribute(attr.name, attr.value);
		}
		return attributes;
	}

	public final void skipToEndTag(String endName) throws IOException {
		if(empty) {
			return;
		}
		if(endName == null)
		{
			endName = name;
			next();
		}
		do {
			switch(type) {
				case TOKEN_END: 
					return;
				case TOKEN_TAG:
					if(closing) {
						if(name.equals(endName)) {
							return;
						}
					}
					else {
						skipToEndTag(null);
					}
					break;
			}
		} while(next());
	}

	public final String readText() throws IOException {
		StringBuffer value = new StringBuffer();
		do {
			switch(type) {
				case TOKEN_END: 
					return value.toString();
				case TOKEN_TEXT:
				case TOKEN_NEWLINE:
				case TOKEN_SPACE:
					value.append(buffer.toString());
					break;
				case TOKEN_TAG:
					if(closing) {
						return value.toString();
					}
					skipToEndTag(null);
					break;
			}
		} while(next());
		return value.toString();
	}

	public final int readInt() throws IOException {
		return Integer.parseInt(readText());
	}

	public final long readLong() throws IOException {
		return Long.parseLong(readText());
	}

	public final double readDouble() throws IOException {
		String text = readText();
		try {
			return Double.parseDouble(text);
		}
		catch(NumberFormatException ex) {
			return Double.parseDouble(text.replace(',', '.'));
		}
	}

	public final Point2D.Double readPoint() throws IOException {
		Point2D.Double result = new Point2D.Double(0.0, 0.0);
		do {
			switch(type) {
				case TOKEN_END: 
					return result;
				case TOKEN_TAG:
					if(closing) {
						return result;
					}
					String ct = name;
					next();
					if(ct.equals("x")) {
						result.setLocation(readDouble(), result.getY());
					}
					else if(ct.equals("y")) {
						result.setLocation(result.getX(), readDouble());
					}
					skipToEndTag(ct);
					break;
			}
		} while(next());
		return result;
	}

	public final Bounds readBounds() throws IOException {
		Bounds result = new Bounds();
		do {
			switch(type) {
				case TOKEN_END: 
					return result;
				case TOKEN_TAG:
					if(closing) {
						return result;
					}
					String s = name;
					next();
					if(s.equals("min")) {
						result.min = readPoint();
					}
					else if(s.equals("max")) {
						result.max = readPoint();
					}
					skipToEndTag(s);
					break;
			}
		} while(next());
		return result;
	}

	private static boolean isXmlSpace(int digit) {
		return (digit == 0) || (digit == 9) || (digit == 10) || (digit == 12) || (digit == 13) || (digit == 32);
	}

	private static int hexDigitValue(int digit) {
		if((digit >= 48) && (digit <= 57)) {
			return digit - 48;
		}
		if((digit >= 65) && (digit <= 70)) {
			return (digit - 65) + 10;
		}
		if((digit >= 97) && (digit <= 102)) {
			return (digit - 97) + 10;
		}
		return -1;
	}

	public final byte[] readAsciiHexBytes() throws IOException {
		String text = readText();
		byte[] data = text.getBytes("US-ASCII");
		boolean more = true;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		int b = 0;
		for(int i = 0; i < data.length; i++) {
			int c = data[i] & 255;
			if(c == 62) {
				break;
			}
			if(!isXmlSpace(c)) {
				int digit = hexDigitValue(c);
				if(digit == -1) {
					throw new IOException("Illegal character in readAsciiHexData.");
				}
				if(more) {
					b = digit;
				}
				else {
					os.write((byte)((b << 4) + digit));
				}
				more = !more;
			}
		}
		if(!more) {
			os.write((byte)(b << 4));
		}
		return os.toByteArray();
	}

	private void parseTagHeader() {
		closing = false;
		empty = false;
		if(buffer.length() < 3) {
			kind = KIND_ERROR;
			return;
		}
		pos = 1;
		switch(buffer.charAt(pos)) {
		case '?':
			kind = KIND_PI;
			return;
		case '/':
			closing = true;
			pos++;
			break;
		}
		if(buffer.charAt(buffer.length() - 2) == '/') {
			empty = true;
		}
		name = readToken().toString().toLowerCase();
		kind = KIND_TAG;
	}

	private char readEntity() throws IOException {
		StringBuffer e = new StringBuffer();
		boolean terminated = false;
		while(true) {
			peek = reader.read();
			if(peek != -1) {
				if(peek == 59) {
					terminated = true;
					peek = reader.read();
					break;
				}
				if(!Character.isLetterOrDigit((char)peek) && peek != 35) {
					break;
				}
				e.append((char)peek);
				continue;
			}
			break;
		}
		String name = e.toString().toLowerCase();
		if(name.equals("amp")) {
			return 38;
		}
		if(name.equals("gt")) {
			return 62;
		}
		if(name.equals("lt")) {
			return 60;
		}
		if(name.equals("quot")) {
			return 34;
		}
		if(name.equals("apos")) {
			return 39;
		}
		if(name.length() > 1 && name.charAt(0) == '#') {
			if(name.charAt(1) == 'x') {
				return (char)Integer.parseInt(name.substring(2), 16);
			}
			return (char)Integer.parseInt(name.substring(1));
		}
		// A lone ampersand keeps its text; an unknown entity becomes '?', as in unescapeXml.
		String raw = terminated ? "?" : "&" + e;
		buffer.append(raw, 0, raw.length() - 1);
		return raw.charAt(raw.length() - 1);
	}

	public final boolean next() throws IOException {
		buffer.delete(0, buffer.length());
		switch (peek) {
			case -1: type = TOKEN_END;
				return false;
			case 10:
			case 13:
				type = TOKEN_NEWLINE;
				buffer.append((char) peek);
				peek = reader.read();
				if (buffer.charAt(0) == '\r' && peek == 10) {
					buffer.append((char) peek);
					peek = reader.read();
				}
				break;
			case ' ':
				type = TOKEN_SPACE;
				do {
					buffer.append(' ');
					peek = reader.read();
				} while(peek == ' ');
				break;
			case 60:
				type = TOKEN_TAG;
				buffer.append((char) peek);
				boolean quoted = false;
				do {
					peek = reader.read();
					if (peek == -1) {
						break;
					}
					
					buffer.append((char) peek);
					// Switch to comment mode once the opening "<!--" is complete
					if (buffer.length() == COMMENT_START.length() && buffer.indexOf(COMMENT_START) == 0) {
						type = TOKEN_COMMENT;
					} else {
						if (peek == '"' && type != TOKEN_COMMENT) {
							quoted = !quoted;
						}
						if (peek == '>') {
							if (type == TOKEN_COMMENT) {
								if (! (buffer.length() > COMMENT_END.length() && buffer.lastIndexOf(COMMENT_END) == buffer.length() - COMMENT_END.length())) {
									continue;
								}
								closing = true;
							} else {
								if (quoted) {
									continue;
								}
							}
							break;
						}
					}
				} while(peek != -1);
				peek = reader.read();
				if (type != TOKEN_COMMENT) {
					parseTagHeader();
				}
				break;
			default:
				type = TOKEN_TEXT;
				do {
					char c;
					if ((c = (char) peek) == '&' && state > 1) {
						c = readEntity();
					} else {
						peek = reader.read();
					}
					buffer.append(c);
				} while(peek != -1 && peek != 60 && peek != 32);
				break;
		}


		return true;
	}
}
