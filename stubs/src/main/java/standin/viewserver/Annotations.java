/*
 * Part of the stand-in for the view server (see ViewServer): annotation storage.
 */
package standin.viewserver;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The annotations of each document, kept as an XFDF file beside it (a.png: a.xfdf; folder book:
 * book.xfdf). Annotations are matched by their name attribute; the page attribute is the 0-based
 * page index. The review sources' annotations (reports of automatic checks, other editors' and
 * Acrobat's comments) are read from files beside it named for their source (a-barcode.xfdf,
 * a-editor.xfdf, ...), each annotation marked with its file as source.
 */
final class Annotations {

	private static final String[] SOURCES = { "barcode", "braille", "spelling", "artwork", "text", "editor", "acrobat", "ext" };

	private static final String EMPTY = "<xfdf xmlns=\"http://ns.adobe.com/xfdf/\" xml:space=\"preserve\"><annots/></xfdf>";

	static Path file(Path doc) {
		return Documents.sibling(doc, ".xfdf");
	}

	/** The document's annotations as XFDF, only those of one page when page >= 0. */
	synchronized String read(Path doc, int page) throws IOException {
		return write(load(file(doc)), page);
	}

	synchronized boolean exist(Path doc, int page) throws IOException {
		return Files.exists(file(doc)) && onPage(load(file(doc)), page);
	}

	/** The annotations of the document's review sources, only those of one page when page >= 0. */
	synchronized String readReviews(Path doc, int page) throws IOException {
		Document merged = parse(EMPTY);
		for (String source : SOURCES) {
			Path f = Documents.sibling(doc, "-" + source + ".xfdf");
			if (Files.exists(f))
				for (Element annot : children(annots(load(f)))) {
					Element copy = (Element) merged.importNode(annot, true);
					if (!copy.hasAttribute("source"))
						copy.setAttribute("source", f.getFileName().toString());
					annots(merged).appendChild(copy);
				}
		}
		return write(merged, page);
	}

	synchronized boolean reviewsExist(Path doc, int page) throws IOException {
		return onPage(parse(readReviews(doc, page)), page);
	}

	private static boolean onPage(Document doc, int page) {
		for (Element annot : children(annots(doc)))
			if (onPage(annot, page))
				return true;
		return false;
	}

	/**
	 * Removes the named annotations with their replies, then adds the annotations of the posted XFDF,
	 * replacing those of the same name, and saves the file.
	 */
	synchronized void change(Path doc, Collection<String> remove, String xfdf) throws IOException {
		if (remove.isEmpty() && (xfdf == null || xfdf.trim().isEmpty()))
			return;
		Path f = file(doc);
		Document stored = load(f);
		Element annots = annots(stored);
		for (String name : remove) {
			Element annot = find(annots, name);
			if (annot != null)
				removeWithReplies(annots, annot);
		}
		if (xfdf != null && !xfdf.trim().isEmpty()) {
			for (Element annot : children(annots(parse(xfdf)))) {
				Node copy = stored.importNode(annot, true);
				Element old = find(annots, annot.getAttribute("name"));
				if (old != null)
					annots.replaceChild(copy, old);
				else
					annots.appendChild(copy);
			}
		}
		Files.writeString(f, write(stored, -1));
	}

	private static void removeWithReplies(Element annots, Element annot) {
		String name = annot.getAttribute("name");
		annots.removeChild(annot);
		if (name.isEmpty())
			return;
		for (Element other : children(annots))
			if (name.equals(other.getAttribute("inreplyto")) && other.getParentNode() == annots)
				removeWithReplies(annots, other);
	}

	private static boolean onPage(Element annot, int page) {
		return page < 0 || !annot.hasAttribute("page") || annot.getAttribute("page").equals(Integer.toString(page));
	}

	private static Element find(Element annots, String name) {
		if (name == null || name.isEmpty())
			return null;
		for (Element annot : children(annots))
			if (name.equals(annot.getAttribute("name")))
				return annot;
		return null;
	}

	private static List<Element> children(Element parent) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				list.add((Element) n);
		return list;
	}

	private static Element annots(Document doc) {
		Node n = doc.getDocumentElement().getElementsByTagName("annots").item(0);
		if (n != null)
			return (Element) n;
		Element annots = doc.createElement("annots");
		doc.getDocumentElement().appendChild(annots);
		return annots;
	}

	private static Document load(Path f) throws IOException {
		return parse(Files.exists(f) ? Files.readString(f) : EMPTY);
	}

	static Document parse(String xml) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new IOException("Malformed XML: " + e.getMessage(), e);
		}
	}

	private static String write(Document doc, int page) throws IOException {
		Document out = doc;
		if (page >= 0) {
			out = (Document) doc.cloneNode(true);
			Element annots = annots(out);
			for (Element annot : children(annots))
				if (!onPage(annot, page))
					annots.removeChild(annot);
		}
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			Transformer t = factory.newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(out), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			throw new IOException("Cannot write XFDF: " + e.getMessage(), e);
		}
	}
}
