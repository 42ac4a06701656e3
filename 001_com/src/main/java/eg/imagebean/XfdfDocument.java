/*
 * Loads an XFDF annotation file into a Xerces DOM held by one parser, then edits and writes the
 * annotations under the root's annots element. Every read goes through the parser's current
 * document, so a parse call must come before merging, numbering, removing or writing, and each new
 * parse replaces that document. Merging imports annotation elements from a second instance,
 * resolves replies and links by their name attribute, and uses the number at the start of each
 * title as a sequence index. Output goes either through the Xerces serializer to a file path or
 * through a hand-written recursive writer that filters by tag set and page.
 */
package eg.imagebean;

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
import org.xml.sax.SAXException;

public final class XfdfDocument {
	/**
	 * Document element name used when an empty document has to be built.
	 */
	private static final String rootTag = "xfdf";
	/**
	 * Tags the hand-written writer emits outside rich-text contents; the first entry also serves
	 * as the container element that holds the annotations.
	 */
	private static final String[] annotNames = 
		{"annots", "square", "circle", "highlight", "line", "text", "ink", 
		"polygon", "polyline", "freetext", "strikeout", "underline", "stamp",
		"caret", "sound", "fileattachment", "contents-richtext", "contents",
		"popup", "inklist", "gesture", "vertices" };
	/**
	 * Membership set built from annotNames so writeNode can test a tag with contains.
	 */
	private static final NameVector annotSet = new NameVector(annotNames);
	/**
	 * Path read by parseFile, overwritten by save, and stamped as the source attribute on
	 * annotations that another instance imports from this one.
	 */
	private final String filePath;
	/**
	 * One parser per instance; its last parsed document is the state every other method reads and
	 * edits.
	 */
	private final DOMParser parser = new DOMParser();

	public XfdfDocument(String filePath) {
		this.filePath = filePath;
		// keep external entities and DTDs from being loaded
		try {
			// If the parser rejects one of these features, the exception is swallowed and the
			// settings after it in this block are not applied.
			parser.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			parser.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			parser.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
		} catch (SAXException e) {
		}
	}

	public final void parseStream(InputSource source)
			throws SAXException, IOException {
		System.out.println("parsing xfdf stream");
		// Replaces any document parsed earlier; the caller supplies the source, including its
		// encoding.
		parser.parse(source);
		System.out.println("done");
	}

	public final void parseFile() throws SAXException, IOException {
		System.out.println("parsing xfdf file: "+filePath);
		FileInputStream stream = new FileInputStream(filePath);
		InputSource source = new InputSource(stream);
		// Tells the parser to decode the file as UTF-8.
		source.setEncoding("UTF-8");
		parser.parse(source);
		System.out.println("done");
	}

	private String serializeToString() throws IOException {
		System.out.println("writing xfdf to string");
		// Same layout as saveToFile: CRLF line ends, indentation, 80-column lines and preserved
		// whitespace.
		OutputFormat format = new OutputFormat(getDocument());
		format.setLineSeparator("\r\n");
		format.setIndenting(true);
		format.setLineWidth(80);
		format.setPreserveSpace(true);
		
		StringWriter writer = new StringWriter(1024);
		XMLSerializer serializer = new XMLSerializer(writer, format);
		serializer.asDOMSerializer();
		serializer.serialize(getDocument());
		System.out.println("done");
		return writer.toString();
	}

	public final void save() throws IOException {
		// Writes back over the file this instance was constructed with.
		saveToFile(filePath);
	}
		
	private Document getDocument() {
		// Null until a parse has succeeded; findAnnots and findOrCreateAnnots test for that.
		return parser.getDocument();
	}
	
	private void saveToFile(String filePath) throws IOException {
		System.out.println("writing xfdf file: "+filePath);
		OutputFormat format = new OutputFormat(getDocument());
		format.setLineSeparator("\r\n");
		format.setIndenting(true);
		format.setLineWidth(80);
		format.setPreserveSpace(true);
		// Encodes explicitly as UTF-8; the finally block closes the file even when serialization
		// throws.
		Writer writer = new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8");
		try {
			XMLSerializer serializer = new XMLSerializer(writer, format);
			serializer.asDOMSerializer();
			serializer.serialize(getDocument());
		}
		finally {
			writer.close();
		}
		System.out.println("done");
	}

	private String getFilePath() {
		return filePath;
	}

	// return named attribute under DOM node; null if node has no attributes or
	// no such attribute
	private static String getAttribute(Node node, String name)
			throws DOMException {
		// Non-element nodes such as text have no attribute map, so they read as having no
		// attributes.
		NamedNodeMap attrs = node.getAttributes();
		if (attrs == null)
			return null;
		Node attrNode = attrs.getNamedItem(name);
		if (attrNode != null)
			return attrNode.getNodeValue();
		return null;
	}

	// return name attribute under DOM node; null if node has no attributes
	private static String getName(Node node) throws DOMException {
		return getAttribute(node, "name");
	}

	// return title attribute (holds the sequence index); null if absent
	private static String getTitle(Node node) throws DOMException {
		return getAttribute(node, "title");
	}

	// return subject attribute; null if absent
	private static String getSubject(Node node) throws DOMException {
		return getAttribute(node, "subject");
	}

	/**
	 * Reads the positive integer before the first space of a title: "3 note" gives 3, while
	 * "note", "0 note", "x note" or a null title give -1. A title that is only a number with no
	 * space also gives -1.
	 */
	private static int parseSequence(String index) throws DOMException {
		int seq = -1;
		if (index != null && index.indexOf(' ') != -1) {
			try {
				int seqTmp = Integer.parseInt(index.substring(0, index
						.indexOf(' ')));
				if (seqTmp > 0)
					seq = seqTmp;
			} catch (NumberFormatException e) {
			}
		}
		return seq;
	}

	private static int getSequence(Node node) throws DOMException {
		String title = getTitle(node);
		return parseSequence(title);
	}

	/**
	 * Creates or overwrites the attribute; a node that is not an element is left unchanged without
	 * error.
	 */
	private static void setAttribute2(Node node, String name, String value) {
		if (node instanceof Element) {
			Element elem = (Element) node;
			elem.setAttribute(name, value);
		}
	}

	// set source filepath
	private void setSource(Node toNode, String source) throws DOMException {
		setAttribute2(toNode, "source", source);
	}	

	/**
	 * Unlike setAttribute2, this only changes an attribute that already exists, and throws
	 * NOT_SUPPORTED_ERR when the node has no attributes or lacks this one.
	 */
	private static void setAnnotAttribute(Node node, String attr, String value)
			throws DOMException {
		NamedNodeMap attrs = node.getAttributes();
		if (attrs == null)
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR,
					"setAnnotAttribute: unexpected error: no attributes found");
		Node attrNode = attrs.getNamedItem(attr);
		if (attrNode == null)
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR,
					"setAnnotAttribute: unexpected error: no "+attr+" attibute");
		attrNode.setNodeValue(value);
	}

	private void setTitle(Node toNode, String title) throws DOMException {
		setAttribute2(toNode, "title", title);
	}
	
	private void setSubject(Node toNode, String subject) throws DOMException {
		// Fails unless the node already carries a subject attribute.
		setAnnotAttribute(toNode, "subject", subject);
	}
	
	private static String getInReplyTo(Node node) throws DOMException {
		return getAttribute(node, "inreplyto");
	}
	
	private static String getLinkedTo(Node node) throws DOMException {
		return getAttribute(node, "linkedto");
	}

	/**
	 * Scans only the direct children of node for elements whose inreplyto equals name. With
	 * recurse, each match's own name is searched again under the same parent, so replies to
	 * replies are gathered: if B replies to A and C replies to B, asking for A gives [B, C].
	 * Returns null for a null node or name, and an empty vector when nothing matches.
	 */
	private static Collection collectReplies(Node node, String name,
			boolean recurse) throws DOMException {
		if (node == null || name == null)
			return null;
		Vector replies = new Vector(1);
		for (Node child = node.getFirstChild(); child != null;) {
			NamedNodeMap attrs = child.getAttributes();
			final String inReplyTo = getInReplyTo(child);
			if (name != null && name.equals(inReplyTo)) {
				replies.add(child);
				if (recurse) {
					final String nameChild = getName(child);
					Collection deeperReplies = collectReplies(node, nameChild,
							true);
					replies.addAll(deeperReplies);
				}
			}
			child = child.getNextSibling();
		}
		return replies;
	}

	/**
	 * Returns the first direct child whose name attribute matches; children without attributes,
	 * such as whitespace text, never match.
	 */
	private static Node findAnnotation(Node node, String name)
			throws DOMException {
		if (node == null || name == null)
			return null;
		for (Node child = node.getFirstChild(); child != null;) {
			NamedNodeMap attrs = child.getAttributes();
			final String nameAnnot = getName(child);
			if (name != null && name.equals(nameAnnot))
				return child;
			child = child.getNextSibling();
		}
		return null;
	}

	private static String openTag(String tag) {
		return "<" + tag + ">";
	}

	private static String closeTag(String tag) {
		return "</" + tag + ">";
	}

	private static String emptyTag(String tag) {
		return "<" + tag + "/>";
	}

	/**
	 * Called only after findAnnots returned null. Without a document it parses a minimal xfdf root
	 * with an empty annots child into the parser, making that the current document; otherwise it
	 * appends a new annots element under the existing root.
	 */
	private Node findOrCreateAnnots() throws SAXException, IOException {
		Document doc = getDocument();
		if (doc == null) {
			// could not locate DOM, so parse an empty one
			String xml = openTag(rootTag) + emptyTag(annotNames[0])
					+ closeTag(rootTag);
			InputSource source = new InputSource(new StringReader(xml));
			parser.parse(source);
			return findAnnots();
		} else {
			Node annots = doc.createElement(annotNames[0]);
			doc.getDocumentElement().appendChild(annots);
			return annots;
		}
	}

	/**
	 * Looks only at the document element's direct children and returns the first one named annots,
	 * or null when there is none or nothing has been parsed.
	 */
	private Node findAnnots() {
		Document doc = getDocument();
		if (doc == null)
			return null;
		Element root = doc.getDocumentElement();
		Node child = root.getFirstChild();
		for (; child != null;) {
			final String nodeName = child.getNodeName();
			if (nodeName.equals(annotNames[0]))
				break;
			child = child.getNextSibling();
		}
		return child;
	}

	/**
	 * Add all the annotations in xfdf to this structure. The added annotations
	 * will have their "source" attribute set to xfdf.getFilePath() (the
	 * filepath of the imported xfdf). If an annotation with the same "name"
	 * attribute exists, that annotation will be replaced. Replies and linked
	 * annotations are skipped if the annotation they refer to is found in
	 * neither document. If renumber is true, the added annotations will be
	 * sequentially numbered, starting from the maximum number that found in
	 * existing annotations. If an imported annotation is not a reply, but
	 * contains text in its "title" attribute, that text is preserved.
	 */
	public final void addAnnotations(XfdfDocument xfdf, boolean renumber)
			throws DOMException, SAXException, IOException {
		addAnnotationsWithPrefix(xfdf, renumber, null);
	}

	private void addAnnotationsWithPrefix(XfdfDocument xfdf, boolean renumber,
			String filePrefix) throws DOMException, SAXException, IOException {
		// Ensures this document has an annots container before anything is imported into it.
		Node root = findAnnots();
		if (root == null)
			root = findOrCreateAnnots();
		// prescan for max index
		int seq = 0;
		// Keeps the largest leading number among existing titles, so with titles "4 note" and "7
		// note" seq ends at 7 and the first renumbered import becomes 8; titles without a positive
		// leading number are ignored.
		for (Node child = root.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			short nodeType = child.getNodeType();
			if (nodeType == Node.ELEMENT_NODE) {
				String title = getTitle(child);
				if (title != null && title.indexOf(' ') != -1) {
					try {
						int seqTmp = Integer.parseInt(title
								.substring(0, title.indexOf(' ')));
						if (seqTmp > seq)
							seq = seqTmp;
					} catch (NumberFormatException e) {
					}
				}
			}
		}

		// Nothing is imported when the other instance has no annots element.
		Node fromNode = xfdf.findAnnots();
		if (fromNode == null) {
			System.out.println("addAnnotations: No annots tag found in stream");
			return;
		}

		for (Node fromChild = fromNode.getFirstChild(); fromChild != null; fromChild = fromChild
				.getNextSibling()) {
			short nodeType = fromChild.getNodeType();
			if (nodeType != Node.ELEMENT_NODE)
				continue;
			final String nodeName = fromChild.getNodeName();
			final String name = getName(fromChild);
			final String inReplyTo = getInReplyTo(fromChild);
			Node replyNode = null;
			// A reply is kept if its target exists either in this document or among the imported
			// annotations, so a reply can arrive together with its parent.
			if (inReplyTo != null) {
				replyNode = findAnnotation(root, inReplyTo);
				if (replyNode == null) {
					replyNode = findAnnotation(fromNode, inReplyTo);
					if (replyNode == null) {
						System.out.println("addAnnotations: ignoring "
								+ nodeName + " annotation \"" + name
								+ "\" with reference (reply) to unknown"
								+ " annotation \"" + inReplyTo + "\".");
						continue;
					}
				}
			}
			final String linkedTo = getLinkedTo(fromChild);
			Node linkedNode = null;
			// Linked annotations follow the same two-document rule as replies.
			if (linkedTo != null) {
				linkedNode = findAnnotation(root, linkedTo);
				if (linkedNode == null) {
					linkedNode = findAnnotation(fromNode, linkedTo);
					if (linkedNode == null) {
						System.out.println("addAnnotations: ignoring "
								+ nodeName + " annotation \"" + name
								+ "\" with reference (linked) to unknown"
								+ " annotation \"" + linkedTo + "\".");
						continue;
					}
				}

			}

			// see if there's already an annot w/this name
			Node fromExisting = findAnnotation(root, name);
			// A replacement is imported as it is: it gets no source attribute and its title is not
			// renumbered.
			if (fromExisting != null) {
				// replace annot with this one
				System.out.println("addAnnotations: replacing " + nodeName
						+ " annotation \"" + name + "\"");
				root.replaceChild(getDocument().importNode(fromChild, true),
						fromExisting);
			} else {
				// deep-copy and append annotation
				Document rootDoc = getDocument();
				Node toChild = rootDoc.importNode(fromChild, true);
				setSource(toChild, xfdf.getFilePath());
				String title = getTitle(toChild);
				// Replies and linked annotations never take a new sequence number; they take their
				// target's number instead.
				if (inReplyTo != null || linkedTo != null) {
					String ref = (inReplyTo != null) ? inReplyTo : linkedTo;
					// adds a reply - update the title (sequence number)
					int refSeq = parseSequence(title);
					if (refSeq == -1) {
						Node refNode = findAnnotation(root, ref);
						if (refNode != null) {
							int refSeqTmp = getSequence(refNode);
							if (refSeqTmp != -1) {
								refSeq = refSeqTmp;
								String newTitle = "" + refSeq;
								if (title != null)
									newTitle += " " + title;
								setTitle(toChild, newTitle);
							}
						} else {
							System.out
									.println("addAnnotations: failed to locate annotation: \""
											+ ref
											+ "\" needed for sequence lookup");
						}
					}
					System.out.println("addAnnotations: adding reply "
							+ nodeName + " annotation \"" + name + "\""
							+ ((refSeq != -1) ? (" (" + refSeq + ")") // reply
									// index
									: " (unknown sequence!)"));
				} else {
					// Only annotations that are neither replies nor links consume sequence
					// numbers. With seq at 7 and title "note" the new title is "8 note"; a
					// non-null prefix takes the place of the old title text, giving "8 A" for
					// prefix A.
					if (renumber) {
						// assign a sequential index
						seq += 1;
						System.out.println("addAnnotations: adding "
								+ nodeName + " annotation \"" + name + "\""
								+ " (" + seq + ")"); // masterdoc index
						String newTitle = "" + seq;
						if (filePrefix != null)
							newTitle += " " + filePrefix;
						else if (title != null)
							newTitle += " " + title;
						setTitle(toChild, newTitle);
					} else {
						System.out.println("addAnnotations: merging "
								+ nodeName + " annotation \"" + name + "\"");
					}
				}
				// New annotations go after existing ones, so later replies in the same import can
				// find them by name in this document.
				root.appendChild(toChild);
			}
			System.out.println("done");
		}
	}

	/**
	 * The argument is the count already used, so the first top-level annotation gets seq + 1.
	 * Titles are prefixed, not replaced: "note" becomes "1 note" when seq is 0. An annots element
	 * must already exist.
	 */
	public final void numberAnnotations(int seq) {
		// enumerate annotations sequentially
		Node root = findAnnots();
		for (Node child = root.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			short nodeType = child.getNodeType();
			if (nodeType != Node.ELEMENT_NODE)
				continue;
			final String inReplyTo = getInReplyTo(child);
			final String linkedTo = getLinkedTo(child);
			if (inReplyTo == null && linkedTo == null) {
				// update index on originals only; replies keep their original
				// numbers
				String title = getTitle(child);
				final String nodeName = child.getNodeName();
				final String name = getName(child);
				// assign a sequential index
				seq += 1;
				System.out.println("enumerate: adding " + nodeName
						+ " annotation \"" + name + "\"" + " (" + seq + ")"); // masterdoc
																				// index
				String newTitle = "" + seq;
				if (title != null)
					newTitle += " " + title;
				setTitle(child, newTitle);
			}
		}
	}

	/**
	 * Writes a standalone xfdf document through writeNode rather than the serializer. A negative
	 * pageNum writes every page; otherwise elements whose page attribute names another page are
	 * left out, and those without a page attribute are kept. The writer is flushed but not closed.
	 */
	public final void writeAnnotations(int pageNum, Writer writer)
			throws IOException {
		Node root = findAnnots();
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		writer.write("<xfdf>");
		if (root != null)
			writeNode(pageNum, writer, root, false);
		writer.write("</xfdf>");
		writer.flush();
	}

	/**
	 * Writes the whole document, not only the annots element, onto the caller's writer and leaves
	 * it open.
	 */
	private void serializeTo(OutputStreamWriter writer) throws IOException {
		XMLSerializer out;
		OutputFormat format = new OutputFormat(getDocument());
		format.setLineSeparator("\r\n");
		format.setIndenting(true);
		format.setLineWidth(80);
		format.setPreserveSpace(true);
		out = new XMLSerializer(writer, format);
		out.asDOMSerializer();
		out.serialize(getDocument());
	}

	/**
	 * Each entry in names must be a String. The named annotation and its reply chain are removed
	 * together; a reply that is also listed in names is skipped here and removed on its own turn.
	 * Linked annotations stay in place. A name that is not found, including a repeat already
	 * removed, is only reported.
	 */
	public final void removeAnnotations(Collection names) {
		Node root = findAnnots();
		if (root == null) {
			System.out.println("removeAnnotations: No annots tag found");
			return;
		}

		for (Iterator i = names.iterator(); i.hasNext();) {
			final String name = (String) i.next();
			Node child = findAnnotation(root, name);
			if (child == null) {
				System.out.println("removeAnnotations: failed to remove"
						+ " annotation: \"" + name + "\"");
				continue;
			}
			final String nodeName = child.getNodeName();
			final String childName = getName(child);
			Collection replies = collectReplies(root, childName, true);
			System.out.println("removeAnnotations: removing " + nodeName
					+ " annotation: \"" + getName(child) + "\"");
			root.removeChild(child);
			if (replies == null)
				continue;
			for (Iterator ii = replies.iterator(); ii.hasNext();) {
				Node reply = (Node) ii.next();
				String replyName = getName(reply);
				if (names.contains(replyName))
					continue;
				final String replyNodeName = reply.getNodeName();
				final String replyInReplyTo = getInReplyTo(reply);
				System.out.println("removeAnnotations: removing "
						+ replyNodeName + " annotation: \"" + getName(reply)
						+ "\" referencing \"" + replyInReplyTo + "\"");
				root.removeChild(reply);
			}
		}
	}

	// recurse output of subtree to output stream
	private static void writeNode(int page, Writer writer, Node node,
			boolean inContents) throws IOException {
		final String contentsRichText = "contents-richtext";
		short type = node.getNodeType();
		// Node types without a case, such as comments, produce no output.
		switch (type) {
		case Node.ELEMENT_NODE: {
			final String tagName = node.getNodeName();
			// Elements outside annotSet are dropped along with their whole subtree unless they sit
			// under contents-richtext, so rich-text markup is still written.
			if (!inContents && !annotSet.contains(tagName))
				return;
			NamedNodeMap attrs;
			Node attrNode;

			final String pageString = "page";
			attrs = node.getAttributes();
			// The page filter applies at every level, including nested elements that carry a page
			// attribute.
			if (page >= 0 && (attrNode = attrs.getNamedItem(pageString)) != null) {
			    int nodePage=Integer.valueOf(attrNode.getNodeValue()).intValue();
			    if (nodePage != page) return;
			}

			writer.write("<" + node.getNodeName());
			int attrcnt = attrs.getLength();
			for (int childloop = 0; childloop < attrcnt; childloop++) {
				Attr childNode = (Attr) attrs.item(childloop);
				String name = childNode.getNodeName();
				String value = childNode.getNodeValue();
				// Attribute values are escaped, so a quote inside a value becomes &quot; and
				// cannot end the attribute early.
				writer.write(" " + name + "=\"" + escapeXml(value) + "\"");
			}
			writer.write('>');
			NodeList children = node.getChildNodes();
			int lenChildren = children.getLength();
			for (int childLoop = 0; childLoop < lenChildren; childLoop++) {
				Node child = children.item(childLoop);
				// Once an ancestor is contents-richtext, the flag stays true for the rest of that
				// subtree.
				writeNode(page, writer, child, (inContents || node.getNodeName()
						.equals(contentsRichText)));
			}
			writer.write("</" + node.getNodeName() + ">");
			break;
		}

		case Node.CDATA_SECTION_NODE: {
			// CDATA content is copied without escaping.
			writer.write("<![CDATA[" + node.getNodeValue() + "]]>");
			break;
		}
		case Node.TEXT_NODE: {
			writer.write(escapeXml(node.getNodeValue()));
			break;
		}
		case Node.PROCESSING_INSTRUCTION_NODE: {
			writer.write("<?" + node.getNodeName());
			String data = node.getNodeValue();
			if (data != null && data.length() > 0) {
				writer.write(" " + data);
			}
			writer.write("?>");
			break;
		}
		case Node.ENTITY_REFERENCE_NODE: {
			writer.write("&" + node.getNodeName() + ";");
			break;
		}
		}
	}

	/**
	 * Escapes the four markup characters and writes every character above 127 as a hexadecimal
	 * reference: "a<b" gives "a&lt;b" and U+00E9 gives "&#xe9;". A null input gives an empty
	 * string.
	 */
	private static String escapeXml(String str) {
		StringBuffer buffer = new StringBuffer();
		final int len = (str != null) ? str.length() : 0;
		for (int i = 0; i < len; i++) {
			char ch = str.charAt(i);
			switch (ch) {
			case '<': {
				buffer.append("&lt;");
				break;
			}
			case '>': {
				buffer.append("&gt;");
				break;
			}
			case '&': {
				buffer.append("&amp;");
				break;
			}
			case '"': {
				buffer.append("&quot;");
				break;
			}
			default: {
				if (ch <= 127)
					buffer.append(ch);
				else
					buffer.append("&#x" + Integer.toHexString(ch) + ";");
			}
			}
		}
		return buffer.toString();
	}

	/**
	 * Demonstration run: parses one file, prints its annotations, merges a second file without
	 * renumbering, prints again and saves the result to a third path; any failure is printed as a
	 * stack trace.
	 */
	private static void runExample() {
		Vector v;
		OutputStreamWriter console = new OutputStreamWriter(System.out);
		try {
			XfdfDocument master = new XfdfDocument("c:\\test2.xfdf");
			master.parseFile();
			master.writeAnnotations(-1, console);
			console.write("\r\n");
			console.flush();
			XfdfDocument adds = new XfdfDocument("c:\\test0.xfdf");
			adds.parseFile();
			master.addAnnotations(adds, false);
			master.writeAnnotations(-1, console);
			console.write("\r\n");
			console.flush();
			v = new Vector(1);
			v.add(new String("UKWXUB1aPv4PefzMmYh7ID"));
			master.saveToFile("c:\\testout.xfdf");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
