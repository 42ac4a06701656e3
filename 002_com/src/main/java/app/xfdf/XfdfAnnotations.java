package app.xfdf;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 
 * this class can be used to extract annotations from an XFDF source stream or file,
 * and to merge the annotations from the XFDF stream to the XFDF output XFDF stream or file. 
 * The merge method supports adding new annotations to the output XFDF and replacing existing ones.
 */
public final class XfdfAnnotations 
{
	private static final String ROOT_TAG = "xfdf";
	/**
	 * The first entry must stay "annots": index 0 is used as the container tag name when searching
	 * for, creating and writing the annotation list.
	 */
	private final static String[] ANNOTATION_TYPES = { "annots", "square", "circle", "highlight", "line", "text", "ink", "polygon", "polyline", "freetext", "strikeout", "underline", "stamp", "caret", "sound", "fileattachment",
		"contents-richtext", "contents", "popup", "inklist", "gesture", "vertices"};
	
	/**
	 * writeNode writes an element outside contents-richtext only when its tag name is in this
	 * list; any other element is dropped together with its subtree.
	 */
	private final static AnnotationNameList KNOWN_TAGS = new AnnotationNameList(ANNOTATION_TYPES);
	
	private final String filePath;
	/**
	 * Each instance owns one parser, and getDocument returns the parser's most recent document, so
	 * every parse replaces what this instance holds.
	 */
	private final DOMParser parser = createParser();

	public XfdfAnnotations(String filePath) {
		this.filePath = filePath;
	}

	private static DOMParser createParser() {
		final DOMParser p = new DOMParser();
		try {
			// Turns off external general and parameter entities and external DTD loading, so a
			// parse reads only the given input.
			p.setFeature("http://xml.org/sax/features/external-general-entities", false);
			p.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			p.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (Throwable ex) {
			// Rethrows a checked parser exception unchanged rather than wrapping it.
			throw sneakyThrow(ex);
		}
		return p;
	}

	public final void parseStream(InputSource source) {
		try {
			System.out.println("parsing xfdf stream");
			parser.parse(source);
			System.out.println("done");
		}
		catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	public final void loadFile() throws IOException {
		try {
			System.out.println("parsing xfdf file: " + filePath);
			InputSource source = new InputSource(new FileInputStream(filePath));
			// Tells the parser to decode the byte stream as UTF-8.
			source.setEncoding("UTF-8");
			parser.parse(source);
			System.out.println("done");
		}
		catch (Throwable ex) {
			// Parse failures such as SAXException leave this method unwrapped, even though only
			// IOException is declared.
			throw sneakyThrow(ex);
		}
	}

	
	/**
	 * converts the DOMParser document to its XML string representation.
	 *
	 * @return document in xml string format
	 */
	private String toXfdfString() {
		try {
			System.out.println("writing xfdf to string");
			// Uses the same format settings as writeFile and serializeTo: CRLF line ends,
			// indenting, 80-column lines and preserved whitespace.
			final OutputFormat format = new OutputFormat(getDocument());
			format.setLineSeparator("\r\n");
			format.setIndenting(true);
			format.setLineWidth(80);
			format.setPreserveSpace(true);
			final StringWriter stringWriter = new StringWriter(1024);
			final XMLSerializer serial = new XMLSerializer(stringWriter, format);
			serial.asDOMSerializer();
			serial.serialize(getDocument());
			System.out.println("done");
			return stringWriter.toString();
		}
		catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	/**
	 * Save the document to file
	 */
	public final void saveFile() {
		writeFile(filePath);
	}

	private Document getDocument() {
		return parser.getDocument();
	}

	private void writeFile(String path) {
		try {
			System.out.println("writing xfdf file: " + path);
			final OutputFormat format = new OutputFormat(getDocument());
			format.setLineSeparator("\r\n");
			format.setIndenting(true);
			format.setLineWidth(80);
			format.setPreserveSpace(true);

			XMLSerializer serial = null;
			// The file is written as UTF-8, and the writer is closed in the finally block even
			// when serialization fails.
			final OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
			try {
				serial = new XMLSerializer(writer, format);
				serial.asDOMSerializer();
				serial.serialize(getDocument());
			}
			finally {
				writer.close();
			}
			System.out.println("done");
		}
		catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	private String getFilePath() {
		return filePath;
	}

	/**
	 * @param node
	 *            a node
	 * @param attributeName
	 *            the attribute
	 * @return the attribute value
	 */
	private static String getAttribute(final Node node, final String attributeName) {
		final NamedNodeMap nnm = node.getAttributes();
		if (nnm == null)
			return null;
		final Node av = nnm.getNamedItem(attributeName);
		return (av != null) ? av.getNodeValue() : null;
	}

	private static String getName(final Node node) {
		return getAttribute(node, "name");
	}

	private static String getTitle(final Node node) {
		return getAttribute(node, "title");
	}

	private static String getSubject(final Node node) {
		return getAttribute(node, "subject");
	}

	/**
	 * A title carries a sequence number only when the text before its first space parses to a
	 * positive int; otherwise this returns -1. For example, "12 Note" gives 12, while "0 Note",
	 * "-3 Note", "12" (no space) and "abc def" all give -1.
	 */
	private static int parseSequenceNumber(final String s) {
		int n = -1;
		if (s != null && s.indexOf(' ') != -1) {
			try {
				int x = Integer.parseInt(s.substring(0, s.indexOf(' ')));
				if (x > 0)
					n = x;
			}
			catch (NumberFormatException ex) {
			}
		}
		return n;
	}

	private static int getSequenceNumber(final Node node) {
		final String title = getAttribute(node, "title");
		return parseSequenceNumber(title);
	}

	/**
	 * Creates or overwrites the attribute, and only on Element nodes; other node types are left
	 * unchanged.
	 */
	private static void setAttribute2(final Node node, String name, String value) {
		if (node instanceof Element) {
			final Element elem = (Element) node;
			elem.setAttribute(name, value);
		}
	}

	private void setSource(final Node node, String value) {
		setAttribute2(node, "source", value);
	}

	/**
	 * Changes only an attribute that already exists; if the node has no attributes, or none with
	 * this name, it throws DOMException.
	 */
	private static void setAnnotAttribute(Node node, String name, String value) {
		final NamedNodeMap nnm = node.getAttributes();
		if (nnm == null) {
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setAnnotAttribute: unexpected error: no attributes found");
		}
		final Node av = nnm.getNamedItem(name);
		if (av == null) {
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setAnnotAttribute: unexpected error: no " + name + " attibute");
		}
		av.setNodeValue(value);
	}

	private void setTitle(Node node, String value) {
		setAttribute2(node, "title", value);
	}

	private void setSubject(Node node, String value) {
		setAnnotAttribute(node, "subject", value);
	}

	/**
	 * test whether this node is a reply to another node
	 * 
	 * @param node
	 *            the node to test
	 * @return get the name of annot to which this replies or null
	 */
	private static String getInReplyTo(final Node node) {
		return getAttribute(node, "inreplyto");
	}

	/**
	 * test whether this node is linked to another node
	 * 
	 * @param node
	 *            the node to test
	 * @return get the name of annot to which this is linked or null
	 */
	private static String getLinkedTo(final Node node) {
		return getAttribute(node, "linkedto");
	}

	/**
	 * get the set of replies to an annotation, always following the whole reply hierarchy.
	 * 
	 * @param n2
	 *            parent annots node
	 * @param name
	 *            parent annot name
	 * @param recurse
	 *            unused
	 * @return replies
	 */
	private static Collection getReplies(final Node n2, final String name, final boolean recurse) {
		// Collects every direct child of n2 that replies to name, placing each one's own replies
		// right after it (depth first). Returns null when n2 or name is null.
		if (n2 == null || name == null)
			return null;
		final Vector replies = new Vector(1);
		for (Node child = n2.getFirstChild(); child != null; child = child.getNextSibling()) {
			final NamedNodeMap nnm = child.getAttributes();
			if (name != null && name.equals(getAttribute(child, "inreplyto"))) {
				replies.add(child);
				replies.addAll(getReplies(n2, getAttribute(child, "name"), true));
			}
		}
		return replies;
	}

	/**
	 * find an annotation node by name
	 * @param n2 the parent node
	 * @param name the annot name
	 * @return the node or null if not found
	 */
	private static Node findAnnotationByName(final Node n2, final String name) {
		// Searches only the direct children of n2 and returns the first match in document order.
		if (n2 == null || name == null)
			return null;
		for (Node child = n2.getFirstChild(); child != null; child = child.getNextSibling()) {
			final NamedNodeMap nnm = child.getAttributes();
			if (name != null && name.equals(getAttribute(child, "name"))) {
				return child;
			}
		}
		return null;
	}

	private static String openTag(final String tag) {
		return '<' + tag + '>';
	}

	private static String closeTag(final String tag) {
		return "</" + tag + '>';
	}

	private static String emptyTag(final String tag) {
		return '<' + tag + "/>";
	}

	/**
	 * gets the first 'annots' element in the document tree, and if not exist or no document yet, create one
	 * @return the annots node
	 */
	private Node getOrCreateAnnots() {
		// Without a document, this parses the minimal "<xfdf><annots/></xfdf>" and returns its
		// annots element. With a document, it always appends a new annots element, so callers use
		// it only after findAnnotsElement has returned null.
		final Document document = getDocument();
		if (document == null) {
			final String xml = 
				openTag(ROOT_TAG)
				+ emptyTag(ANNOTATION_TYPES[0])
				+ closeTag(ROOT_TAG);
			final InputSource source = new InputSource(new StringReader(xml));
			try {
				parser.parse(source);
			}
			catch (Throwable ex) {
				throw sneakyThrow(ex);
			}
			return findAnnotsElement();
		}
		else {
			// attach the new element so that annotations added to it end up in the document
			final Element annots = document.createElement(ANNOTATION_TYPES[0]);
			document.getDocumentElement().appendChild(annots);
			return annots;
		}
	}

	/**
	 * find 'annots' element under the root node
	 * @return the first annots element or null if not found
	 */
	private Node findAnnotsElement() {
		Document document = getDocument();
		if (document == null)
			return null;
		Element root = document.getDocumentElement();
		Node child = root.getFirstChild();
		// Only direct children of the root are examined, and the first annots element found wins.
		while (child != null && ! child.getNodeName().equals(ANNOTATION_TYPES[0])) {
			child = child.getNextSibling();
		}
		return child;
	}

	/**
	 * merge annotations from the stream into this stream
	 * attempts to locate existing annots (using name) and  if the inputs matches by name,
	 * replaces the outputs annots with the corresponding input annots.
	 * 
	 * @param fdf2 other xfdf stream
	 * @param numberSequentially prefixes the titles of added annotations that are neither replies nor linked with a sequence number
	 */
	public final void addAnnotations(final XfdfAnnotations fdf2, boolean numberSequentially) {
		mergeAnnotations(fdf2, numberSequentially, null);
	}

	/**
	 * merge annotations from the stream into this stream
	 * attempts to locate existing annots of the same title (using name) and  if the inputs matches by name,
	 * replaces the outputs annots with the corresponding input annots.
	 * 
	 * @param fdf2
	 * @param numberSequentially
	 *            sequences the annotations in title so that they get the
	 *            correct order after merge
	 */
	private void mergeAnnotations(final XfdfAnnotations fdf2, boolean numberSequentially, String fdflPath) {
		// get or create the output annots node
		Node outputAnnots = findAnnotsElement();
		if (outputAnnots == null) {
			// probably the output XFDF is completely empty
			outputAnnots = getOrCreateAnnots();
		}

		// find max sequence number to increment
		int seqn = 0;
		for (Node child = outputAnnots.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				String title = getTitle(child);
				if (title != null) {
					int n2 = parseSequenceNumber(title);
					if (n2 > seqn)
						seqn = n2;
				}
			}
		}

		// find input annots
		Node inputAnnots = fdf2.findAnnotsElement();
		if (inputAnnots == null) {
			System.out.println("addAnnotations: No annots tag found in stream");
			return;
		}

		// walk through the input annots
		for (Node annot = inputAnnots.getFirstChild(); annot != null; annot = annot.getNextSibling()) {
			int nodeType = annot.getNodeType();
			if (nodeType == Node.ELEMENT_NODE) {
				String tag = annot.getNodeName();
				String name = getName(annot);
				String replyTo = getInReplyTo(annot);
				String linkedTo = getLinkedTo(annot);
				if (replyTo != null) {
					// if in reply tag is set, validate reference
					Node replyAnnot = findAnnotationByName(outputAnnots, replyTo);
					if (replyAnnot == null) {
						// A reference may also point to another annotation in the same input,
						// including one that comes later in input order; an annotation whose
						// target is found in neither is skipped.
						replyAnnot = findAnnotationByName(inputAnnots, replyTo);
						if (replyAnnot == null) {
							System.out.println("addAnnotations: ignoring " + tag + " annotation \"" + name + "\" with reference (reply) to unknown annotation \"" + replyTo + "\".");
							continue;
						}
					}
				}
				if (linkedTo != null) {
					// if linked tag is set, validate reference
					Node linkedAnnot = findAnnotationByName(outputAnnots, linkedTo);
					if (linkedAnnot == null) {
						linkedAnnot = findAnnotationByName(inputAnnots, linkedTo);
						if (linkedAnnot == null) {
							System.out.println("addAnnotations: ignoring " + tag + " annotation \"" + name + "\" with reference (linked) to unknown annotation \"" + linkedTo + "\".");
							continue;
						}
					}
				}

				// determine whether to add or replace
				Node duplicate = findAnnotationByName(outputAnnots, name);
				if (duplicate != null) {
					System.out.println("addAnnotations: replacing " + tag + " annotation \"" + name + "\"");
					// importNode makes a deep copy owned by this document, because fdf2's nodes
					// belong to a different document. A replacement keeps the old node's position
					// and gets no source attribute and no renumbering.
					Node x = getDocument().importNode(annot, true);
					outputAnnots.replaceChild(x, duplicate);
					System.out.println("done");
				}
				else {
					Node x = getDocument().importNode(annot, true);
					// Records which file an added annotation came from.
					setSource(x, fdf2.filePath);
					String title2 = getTitle(x);
					if (replyTo != null || linkedTo != null) {
						String ref = (replyTo != null) ? replyTo : linkedTo;
						// An unnumbered reply or linked annotation takes the number of the
						// annotation it references, so it sorts with its target. For example, a
						// reference titled "4 Review" turns a reply titled "ok" into "4 ok".
						int n = parseSequenceNumber(title2);
						if (n == -1) {
							// The reference is looked up only in the output, so a target that
							// appears later in the input is not there yet and the title stays
							// unnumbered.
							Node reference = findAnnotationByName(outputAnnots, ref);
							if (reference != null) {
								int n3 = getSequenceNumber(reference);
								if (n3 != -1) {
									String msg = Integer.toString(n3);
									if (title2 != null)
										msg += " " + title2;
									setTitle(x, msg);
									n = n3;
								}
							}
							else {
								System.out.println("addAnnotations: failed to locate annotation: \"" + ref + "\" needed for sequence lookup");
							}
						}
						if (n == -1) {
							System.out.println("addAnnotations: adding reply " + tag + " annotation \"" + name + "\" (unknown sequence!)");
						}
						else {
							System.out.println("addAnnotations: adding reply " + tag + " annotation \"" + name + "\" (" + n + ")");
						}
					}
					else if (numberSequentially) {
						// Only top-level annotations (neither replies nor linked) use the running
						// counter.
						++seqn;
						System.out.println("addAnnotations: adding " + tag + " annotation \"" + name + "\" (" + seqn + ")");
						String pfx = ((Integer) seqn).toString();
						if (title2 != null)
							pfx += " " + title2;
						setTitle(x, pfx);
					}
					else {
						System.out.println("addAnnotations: merging " + tag + " annotation \"" + name + "\"");
					}
					outputAnnots.appendChild(x);
					System.out.println("done");
				}
			}
		}
	}

	/**
	 * enumerate all annotations that are neither replies nor linked and prefix their titles
	 * with a sequence number so that they can be re-ordered.
	 * 
	 * @param seqn
	 *            unused
	 */
	public final void enumerateAnnotations(final int seqn) {
		// walk through the annots
		int n = 0;
		Node outputAnnots = findAnnotsElement();
		for (Node child = outputAnnots.getFirstChild(); child != null; child = child.getNextSibling()) {
			int nodeType = child.getNodeType();
			if (nodeType == Node.ELEMENT_NODE) {
				String tag = child.getNodeName();
				String replyTo = getInReplyTo(child);
				String linkedTo = getLinkedTo(child);
				// Only top-level annotations are numbered, from 1 upward in document order. The
				// prefix is added even when the title already starts with a number.
				if (replyTo == null && linkedTo == null) {
					String title = getTitle(child);
					String name = getName(child);
					++n;
					System.out.println("enumerate: adding " + tag + " annotation \"" + name + "\" (" + n + ")");
					String pfx = Integer.toString(n);
					if (title != null)
						pfx += " " + title;
					setTitle(child, pfx);
				}
			}
		}
	}

	/**
	 * writes this XFDF stream's' annotations portion to the writer in xml.
	 * @param pageIndex page index filter or -1 for whole document
	 * @param writer output
	 * @throws IOException
	 */
	public final void writeAnnotations(int pageIndex, Writer writer) throws IOException {
		Node outputAnnots = findAnnotsElement();
		// The header and root element are written by hand; writeNode supplies only the annots
		// subtree.
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		writer.write('<' + ROOT_TAG + '>');
		if (outputAnnots != null) {
			writeNode(pageIndex, writer, outputAnnots, false);
		}
		writer.write( "</" + ROOT_TAG + '>');
		writer.flush();
	}
	
	
	/**
	 * @param output output
	 */
	private void serializeTo(final OutputStreamWriter output) {
		try {
			final OutputFormat defaultFormat = new OutputFormat(getDocument());
			defaultFormat.setLineSeparator("\r\n");
			defaultFormat.setIndenting(true);
			defaultFormat.setLineWidth(80);
			defaultFormat.setPreserveSpace(true);
			final XMLSerializer xmlSerializer = new XMLSerializer(output, defaultFormat);
			xmlSerializer.asDOMSerializer();
			xmlSerializer.serialize(getDocument());
		}
		catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}		
	
	/**
	 * remove the named annotations together with their replies.
	 */
	public final void removeAnnotations(Collection names) {
		Node outputAnnots = findAnnotsElement();
		if (outputAnnots == null) {
			System.out.println("removeAnnotations: No annots tag found");
			return;
		}
		else {
			for (Iterator itor = names.iterator(); itor.hasNext();) {
				final String name = (String) itor.next();
				final Node annot = findAnnotationByName(outputAnnots, name);
				if (annot == null) {
					System.out.println("removeAnnotations: failed to remove annotation: \"" + name + "\"");
					continue;
				}
				String tag = annot.getNodeName();
				// Replies are collected before the parent is removed, because they are found by
				// searching outputAnnots for the parent's name.
				final Collection replies = getReplies(outputAnnots, getAttribute(annot, "name"), true);
				System.out.println("removeAnnotations: removing " + tag + " annotation: \"" + getAttribute(annot, "name") + "\"");
				outputAnnots.removeChild(annot);
				if(replies != null){					
					for (Iterator i2 = replies.iterator(); i2.hasNext();) {					
						final Node child = (Node) i2.next();					
						// A reply that is also listed in names is left for its own iteration.
						if(names.contains(getAttribute(child, "name")))
							continue;						
						tag = child.getNodeName();
						System.out.println("removeAnnotations: removing " + tag + " annotation: \"" + getAttribute(child, "name") + "\" referencing \""+getAttribute(child, "inreplyto")+"\"");
						outputAnnots.removeChild(child);						
					}					
				}
			}
		}
	}

	

	/**
	 * reconstitute an xml node from the tree, eliminating all non-annotation content.
	 * Allows selective inclusion of annotations by page number
	 * 
	 * @param pageIndex
	 *            page index filter or -1 for whole document
	 * @param writer
	 *            output
	 * @param node
	 *            node to serialize
	 * @param inAnnotationObjectTree
	 *            inside a 'contents-richtext' element, where every tag is written
	 * @throws IOException
	 */
	private static void writeNode(int pageIndex, Writer writer, Node node, boolean inAnnotationObjectTree) throws IOException {
		int nodeType = node.getNodeType();
		switch (nodeType) {
		case Node.ELEMENT_NODE:
			String tagName = node.getNodeName();
			if (inAnnotationObjectTree || KNOWN_TAGS.contains(tagName)) {
				NamedNodeMap nnm = node.getAttributes();
				// An element whose page attribute differs from pageIndex is skipped along with its
				// subtree. Elements without a page attribute are always kept, and a non-numeric
				// page value throws NumberFormatException.
				if (pageIndex >= 0) {
					Node page = nnm.getNamedItem("page");
					if (page != null) {
						int ipage = new Integer(page.getNodeValue()).intValue();
						if (ipage != pageIndex)
							break;
					}
				}
				writer.write('<' + node.getNodeName());
				int len = nnm.getLength();
				for (int i = 0; i < len; i++) {
					Attr attr = (Attr) nnm.item(i);
					String attrName = attr.getNodeName();
					writer.write(' ' + attrName + "=\"" + escapeXml(attr.getNodeValue()) + '"');
				}
				writer.write('>');
				NodeList children = node.getChildNodes();
				int len2 = children.getLength();
				for (int i = 0; i < len2; i++) {
					Node c = children.item(i);
					// Once inside contents-richtext, every descendant element is written whether
					// or not it is a known tag.
					writeNode(pageIndex, writer, c, inAnnotationObjectTree || node.getNodeName().equals("contents-richtext"));
				}
				writer.write("</" + node.getNodeName() + '>');
			}
			break;
		case Node.ENTITY_REFERENCE_NODE:
			// Entity references are written back as references rather than expanded.
			writer.write('&' + node.getNodeName() + ';');
			break;
		case Node.CDATA_SECTION_NODE:
			// CDATA content is written raw, without escaping.
			writer.write("<![CDATA[" + node.getNodeValue() + "]]>");
			break;
		case Node.TEXT_NODE:
			String text = node.getNodeValue();
			writer.write(escapeXml(text));
			break;
		// Comments and all node types not listed here produce no output.
		case Node.PROCESSING_INSTRUCTION_NODE:
			writer.write("<?" + node.getNodeName());
			String data = node.getNodeValue();
			if (data != null && data.length() > 0)
				writer.write(' ' + data);
			writer.write("?>");
			break;
		}
	}

	/**
	 * null gives an empty string. Any char above 0x7F becomes a hex character reference, so
	 * escaped text is pure ASCII whatever encoding the writer uses; for example, 'é' (0xE9)
	 * becomes "&#xe9;". Apostrophes pass through unchanged, since attribute values are written in
	 * double quotes.
	 */
	private static String escapeXml(String string) {
		StringBuffer sb = new StringBuffer();
		int length = string != null ? string.length() : 0;
		for (int i = 0; i < length; i++) {
			char c = string.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				if (c > 0x7f) {
					sb.append("&#x").append(Integer.toHexString(c)).append(';');
				}
				else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	private static void runDemo() {
		OutputStreamWriter output = new OutputStreamWriter(System.out);
		try {
			final XfdfAnnotations x0 = new XfdfAnnotations("c:\\test0.xfdf");
			final XfdfAnnotations x2 = new XfdfAnnotations("c:\\test2.xfdf");

			x2.loadFile();
			x2.writeAnnotations(-1, output);
			output.write("\r\n");
			output.flush();
			
			x0.loadFile();

			x2.addAnnotations(x0, false);
			x2.writeAnnotations(-1, output);
			output.write("\r\n");
			output.flush();
			
			Vector v = new Vector(1);
			v.add(new String("UKWXUB1aPv4PefzMmYh7ID"));
			x2.writeFile("c:\\testout.xfdf");
		}
		catch (Exception x) {
			x.printStackTrace();
		}

	}

	/**
	 * rethrows any throwable unchanged without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so checked exceptions pass through without being
		// declared. The RuntimeException return type lets callers write "throw sneakyThrow(ex)"
		// and satisfy the compiler's return checks.
		throw (T) thrown;
	}
}
