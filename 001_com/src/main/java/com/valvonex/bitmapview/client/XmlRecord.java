/*
 * Base for annotation filter records that serialize to a small XML form and are read back from it.
 * toXml writes a root element holding a type element with the type key and a detail element with
 * getDetail. parse and readRecord find the root element, and readBody picks up the type. readBody
 * then hands the reader, positioned inside the detail element, to createByType, which builds the
 * matching subclass.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.MarkupReader;

import java.io.IOException;
import java.io.StringReader;

public abstract class XmlRecord {
    abstract public boolean matches(Annotation other);
    abstract public String getValue();
    abstract public AnnFilterType getType();

    /**
     * Defaults to the value; equals compares labels, so a subclass that overrides this also
     * changes equality.
     */
    public String getLabel() {
        return getValue();
    }

    /**
     * Two records are equal when their types and labels match, whatever their concrete classes.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof XmlRecord) {
            return (((XmlRecord)obj).getType().equals(getType()) && 
                    ((XmlRecord)obj).getLabel().equals(getLabel()));
        } else {
            return false;
        }
    }

    abstract public boolean isValid();
    abstract public boolean isEmpty();

    public boolean isContainer() {return false;}

    public boolean isSelectable() {return true;}

    final public String toXml() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<" + ROOT_TAG + ">");
        buffer.append("<" + TYPE_TAG + ">" + getType().getKey() + "</" + TYPE_TAG + ">");
        buffer.append("<" + DETAIL_TAG + ">" + getDetail() + "</" + DETAIL_TAG + ">");
        buffer.append("</" + ROOT_TAG + ">");
        return buffer.toString();
    }

    public String getDetail() {
        return "";
    }

    /**
     * Unknown types give null. Text and status filters take the element text; the other kinds read
     * their own content from the reader.
     */
    private static XmlRecord createByType(AnnFilterType type, MarkupReader reader) throws IOException {
        if (AnnFilterType.TEXT.equals(type)) {
            return new TextFilter(reader.readText());
        } else if (AnnFilterType.STATUS.equals(type)) {
            return new StatusFilter(reader.readText());
        } else if (AnnFilterType.INK_REF.equals(type)) {
            return new InkRef(reader);
        } else if (AnnFilterType.COMPOSITE.equals(type)) {
            return new CompositeFilter(reader);
        } else if (AnnFilterType.NAMED.equals(type)) {
            return new NamedFilter(reader);
        } else {
            return null;
        }
    }

    /**
     * Reads the children of the root element until the end of the document or a closing tag. The
     * type element must come before the detail element; otherwise typeKey is still null, the
     * detail is skipped and the result stays null.
     */
    private static XmlRecord readBody(MarkupReader reader) throws IOException {
        String typeKey = null;
        XmlRecord record = null;
        String name;
        boolean more = true;
        while (more) {
            switch (reader.type) {
                case 1: // end of document
                    more = false;
                    break;
                case 3: // tag
                    if (reader.closing) {
                        more = false;
                        break;
                    } else {
                        name = reader.name;
                        reader.next();
                        if (name.equals(TYPE_TAG)) {
                            typeKey = reader.readText();
                        } else if (name.equals(DETAIL_TAG)) {
                            if (typeKey != null) {
                                record = createByType(AnnFilterType.fromKey(typeKey), reader);
                            }
                        }
                        // Each child element is skipped to its end tag, whatever was read from it,
                        // and the fall-through next() then moves past that end tag.
                        reader.skipToEndTag(name);
                    }
                    // fall through
                default:
                    reader.next();
            }
        }
        return record; 
    }

    /**
     * Element names that toXml writes and that readRecord and readBody expect.
     */
    final static String ROOT_TAG = "af";
    final static String TYPE_TAG = "typ";
    final static String DETAIL_TAG = "det";

    static public XmlRecord parse(String record) throws IOException {
        return readRecord(new MarkupReader(new StringReader(record)));
    }

    /**
     * Scans until the end of the document or a closing tag. Only a root element is parsed; other
     * elements are skipped whole. Returns null when no root element is seen, and a later root
     * element replaces the earlier record.
     */
    static public XmlRecord readRecord(MarkupReader reader) throws IOException {
        XmlRecord record = null;
        String name;
        boolean more = true;
        while (more) {
            switch (reader.type) {
                case 1: // end of document
                    more = false;
                    break;
                case 3: // tag
                    if (reader.closing) {
                        more = false;
                        break;
                    } else {
                        name = reader.name;
                        reader.next();
                        if (name.equals(ROOT_TAG)) {
                            record = readBody(reader);
                        }
                        reader.skipToEndTag(name);
                    }
                    // fall through
                default:
                    reader.next();
            }
        }
        return record; 
    }
}
