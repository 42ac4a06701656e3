/*
 * Builds the SvgDocument tree from SAX events. currentElement is the innermost open container.
 * Layer, TextGroup, Text, Tspan, Oneup and OneupLayer tags create a node, attach it to the current
 * one and make it current, and their end tags step back to the parent. Path and Nicks tags add
 * leaf children without moving, while Color, Name and Style tags only fill the document's tables.
 * Character data is kept only inside a Tspan, and any exception while handling a start tag is
 * printed and the tag skipped.
 */
package com.valvonex.bitmapview.client.xml;

import java.awt.Color;
import java.awt.Shape;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public final class SvgHandler extends DefaultHandler
{
    Element2 currentElement = null;
    public SvgDocument document = new SvgDocument();

    private static final int TAG_ESVG        = 1;
    private static final int TAG_LAYER       = 2;
    private static final int TAG_TEXT_GROUP  = 3;
    private static final int TAG_TEXT        = 4;
    private static final int TAG_TSPAN       = 5;
    private static final int TAG_PATH        = 6;
    private static final int TAG_COLOR       = 7;
    private static final int TAG_NAME        = 8;
    private static final int TAG_STYLE       = 9;
    private static final int TAG_ONEUP       = 10;
    private static final int TAG_ONEUP_LAYER = 11;
    private static final int TAG_NICKS       = 12;

    /**
     * Maps tag names to the TAG_ ids; the names are case-sensitive.
     */
    private HashMap tagIds =    new HashMap();

    public SvgHandler()
    {
        tagIds.put("ESVG",        new Integer(TAG_ESVG));
        tagIds.put("Layer",       new Integer(TAG_LAYER));
        tagIds.put("TextGroup",   new Integer(TAG_TEXT_GROUP));
        tagIds.put("Text",        new Integer(TAG_TEXT));
        tagIds.put("Tspan",       new Integer(TAG_TSPAN));
        tagIds.put("Path",        new Integer(TAG_PATH));
        tagIds.put("Style",       new Integer(TAG_STYLE));
        tagIds.put("Name",        new Integer(TAG_NAME));
        tagIds.put("Color",       new Integer(TAG_COLOR));
        tagIds.put("Oneup",       new Integer(TAG_ONEUP));
        tagIds.put("OneupLayer",  new Integer(TAG_ONEUP_LAYER));
        tagIds.put("Nicks",       new Integer(TAG_NICKS));
    } // SvgHandler

    
    private int tagId(String tag) {
        Integer id;
        // Unknown tags give 0, which both switches ignore.
        return (int) (((id = (Integer) tagIds.get(tag)) == null) ? 0 : id.intValue());
    }

    private static String stripControlChars(String text) {
        StringBuffer sb = new StringBuffer(text);
        // Walks backwards so that a deletion never shifts characters still to be checked. Tabs and
        // line breaks are removed too, so "a", newline, "b" yields "ab".
        for (int i = sb.length() - 1; i >= 0; i--) {
            if (sb.charAt(i) < 0x20) {
                sb.deleteCharAt(i);
            }
        }
        return sb.toString();
    } // stripControlChars

    public final void characters(char[] ch, int start, int length) {

        // Text outside a Tspan is dropped, and a lone control character is skipped before any
        // string is built. SAX may split one text node over several calls, and each part is added
        // as its own child.
        if (length == 0 || !(currentElement instanceof TextRun)) return;
        if ((length == 1) && (ch[start] < ' ')) return;
        String value;
        ((Element2) currentElement).addChild(stripControlChars(value = new String(ch, start, length)));
    } // characters



    public final void endDocument() {}



    public final void endElement(String namespaceURI, String name, String qualifiedName) {

        Layer layer;
        TextRun run;

        // End tags seen before ESVG opens or after it closes are ignored.
        if (currentElement == null) return;

        switch (tagId(qualifiedName)) {
        case TAG_ESVG:
        case TAG_LAYER:
        case TAG_TEXT:
        case TAG_TSPAN:
        case TAG_ONEUP_LAYER:
            // These tags pushed a node in startElement, so their end pops back to its parent.
            currentElement = ((Element2) currentElement).parent;
            break;

        case TAG_TEXT_GROUP: {

            // Find the horizontal extent of all runs in the group.
            double xmin = 0.0;
            // Example: runs at x 10 with length 20 and at x 40 with length 5 give xmin 10 and xmax
            // 45, so their baseLength values are 35 and -25. An empty group leaves both at 0.
            double xmax = 0.0;
            // first seeds both limits from the first run instead of the 0.0 start values.
            boolean first = true;
            Enumeration textGroups = ((Element2) currentElement).children.elements();

            while (textGroups.hasMoreElements()) {
                TextStyle tg = (TextStyle) textGroups.nextElement();
                Enumeration textRuns = tg.children.elements();

                while (textRuns.hasMoreElements()) {
                    double f = (run = (TextRun) textRuns.nextElement()).origin.getX();
                    if (first || f < xmin) xmin = f;
                    f += run.length;
                    if (first || f > xmax) xmax = f;
                    first = false;
                }
            }
            // Give each run its mirrored offset within that extent, move the text
            // up to the parent and drop the group itself.
            textGroups = ((Element2) currentElement).children.elements();
            while (textGroups.hasMoreElements()) {
                TextStyle tg = (TextStyle) textGroups.nextElement();
                Enumeration textRuns = tg.children.elements();
                while (textRuns.hasMoreElements()) {
                    (run = (TextRun) textRuns.nextElement()).baseLength = xmax + xmin - 2.0 * run.origin.getX();
                }
                ((Element2) currentElement).parent.addChild(tg);
            }
            ((Element2) currentElement).parent.children.remove(currentElement);
            // The group's TextStyles now sit at the end of the parent's children, and this pop
            // passes over the removed group.
            currentElement = ((Element2) currentElement).parent;
        } break;

        case TAG_ONEUP:
            (layer = (Layer) currentElement).computeBounds();
            // Pop first so the removal below works on the parent's child list; a layer whose
            // bounds stay null is dropped.
            currentElement = ((Element2) currentElement).parent;
            if (layer.bounds == null)
                ((Element2) currentElement).children.removeElement(layer);
            break;
        } // switch
    } // endElement



    public final void endPrefixMapping(String prefix) {}
    /**
     * Parse errors reported to the handler are ignored.
     */
    public final void error(SAXParseException e) {}
    public final void fatalError(SAXParseException e) {}
    public final void ignorableWhitespace(char[] ch, int start, int length) {}
    public final void notationDecl(String name, String publicId, String systemId) {}
    public final void processingInstruction(String target, String data) {}
    /**
     * Returning null lets the parser open the entity from its system id as usual.
     */
    public final InputSource resolveEntity(String publicId, String systemId) {return null;}
    public final void setDocumentLocator(Locator locator) {}
    public final void skippedEntity(String name) {}
    public final void startDocument() {}



    public final void startElement(String namespaceURI, String name, String qualifiedName, Attributes atts)
    {

        try {
        PathElement pathElement;
        Color color;
        Element2 element;
        int id;
        Integer colorId;
        StyleDef styleDef;
        Object obj;
        String styleType;

        // ESVG fills in the view box and makes the document the current element, so later tags
        // attach to it.
        if ((id = tagId(qualifiedName)) == TAG_ESVG) {
            (document).readViewBox(atts);
            currentElement = document;
            return;
        }

        if (document == null) return;
        element = null;

        switch (id) {
        case TAG_LAYER:
            element = new Feature(atts);
            break;

        case TAG_TEXT_GROUP:
            element = new Group();
            break;

        case TAG_TEXT:
            element = new TextStyle(atts);
            break;

        case TAG_TSPAN:
            // The Tspan must sit directly inside a Text, since the current element is cast to
            // TextStyle.
            element = new TextRun(atts, (TextStyle) currentElement);
            break;

        case TAG_PATH:
            pathElement = new PathElement(atts);
            // Only zero-by-zero paths have width 0 after computeBounds, so only those are skipped;
            // a path is never pushed.
            if (pathElement.bounds.getWidth() != 0.0)
                ((Element2) currentElement).addChild(pathElement);
            return;

        case TAG_COLOR: {
            colorId = new Integer(id = Element2.getIntAttribute(atts, "color"));
            int red   = Element2.getIntAttribute(atts, "red");
            int green = Element2.getIntAttribute(atts, "green");
            int blue  = Element2.getIntAttribute(atts, "blue");
            // Components outside 0 to 255 make Color throw, and the catch below prints the
            // exception.
            color = new Color(red, green, blue);
            document.colors.put(colorId, color);
            return;
        }

        case TAG_NAME:
            styleType = atts.getValue("type");
            // Name and Style tags share one StyleDef per type, created by whichever tag comes
            // first.
            if ((obj = document.styles.get(styleType)) == null) {
                document.styles.put(styleType, obj = new StyleDef());
            }
            (styleDef = (StyleDef) obj).readName(atts);
            return;

        case TAG_STYLE:
            styleType = atts.getValue("type");
            if ((obj = document.styles.get(styleType)) == null) {
                document.styles.put(styleType, obj = new StyleDef());
            }
            (styleDef = (StyleDef) obj).readPen(atts);
            return;

        case TAG_ONEUP:
            element = new Layer(atts);
            break;

        case TAG_ONEUP_LAYER:
            element = new OneupLayerElement(atts, document.classes);
            break;

        case TAG_NICKS:
            String path = atts.getValue("d");
            ArrowPathParser pp = new ArrowPathParser(new StringReader(path));
            Shape shape;
            // Each ArrowLabel is built before the next parsePath call because it copies that
            // parser's state. The arrow line is added first, then its text label.
            while ((shape = pp.parsePath()) != null) {
                ArrowLabel label = new ArrowLabel(shape, pp);
                ((Element2) currentElement).addChild(label);
                ((Element2) currentElement).addChild(label.createLabel());
            }
        return;

        default:
            return;
        } // switch (id)

        // With no open container the new node is discarded and nothing is pushed.
        if (currentElement == null) return;
        // Link and push: the new node stays current until its end tag.
        element.parent = currentElement;
        ((Element2) currentElement).addChild(element);
        currentElement = element;
        } catch (Throwable t) { t.printStackTrace(); }
    } // startElement



    public final void startPrefixMapping(String prefix, String uri) {}
    public final void unparsedEntityDecl (String name, String publicId, String systemId, String notationName) {}
    public final void warning(SAXParseException e) {}
} // class SvgHandler
