/*
 * Wraps another annotation filter record under a display name and writes both as XML child
 * elements. Matching, validity and emptiness defer to the inner record; without one, the filter
 * matches every annotation and counts as valid and empty. The reader constructor rebuilds an
 * instance from the elements getDetail writes.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.TextNode;
import com.valvonex.libndy.MarkupReader;

import java.io.IOException;

public final class NamedFilter extends XmlRecord {

  static final String NAME_TAG = "name";
  static final String FILTER_TAG = "f";

  private XmlRecord inner = null;
  private String name = null;

  private NamedFilter(String name) {
    this(name, null);
  }

  public NamedFilter(String name, XmlRecord filter) {
    super();
    this.name = name;
    inner = filter;
  }

  /**
   * For each child start tag, the reader reads the content as the name text or as a nested record
   * and then moves past that tag's end tag; other node types are skipped.
   */
  public NamedFilter(MarkupReader rdr) throws IOException {
    inner = null;
    name = null;
    // read child elements until the input or the enclosing element ends
    done: while (true) {
      switch (rdr.type) {
        case 1:
         break done;
        case 3:
          if (rdr.closing) break done;
          String tag = rdr.name;
          rdr.next();
          if (tag.equals(NAME_TAG)) name = rdr.readText();
          else if (tag.equals(FILTER_TAG)) inner = XmlRecord.readRecord(rdr);
          rdr.skipToEndTag(tag);
          break;
        default:
          break;
      }
      rdr.next();
    }
  }

  public final void setInner(XmlRecord cur) {
    inner = cur;
  }

  public final XmlRecord getInner() {
    return inner;
  }

  public final boolean	matches(Annotation ann) {
    if (inner == null) return true;
    return inner.matches(ann);
  }

  /**
   * Returns the bare name, so list displays show it; this is null when no name element was read.
   */
  public final String toString() {
    return name;
  }

  public final String getValue() {
    if (inner != null) return inner.getValue();
    else               return "?";
  }

  public final boolean isValid() {
    if (inner == null) return true;
    return inner.isValid();
  }

  public final boolean isEmpty() {
    if (inner == null) return true;
    return inner.isEmpty();
  }

  public final boolean isContainer() {
    return true;
  }

  public final boolean isSelectable() {
    if (inner != null) return true;
    else               return false;
  }

  /**
   * E.g. the name Urgent without an inner record gives "Urgent ?".
   */
  public final String getLabel() {
    return name + " " + getValue();
  }

  public final AnnFilterType getType() {
    return AnnFilterType.NAMED;
  }

  /**
   * Writes the escaped name and the inner record's XML under f; no f element is written when there
   * is no inner record.
   */
  public final String getDetail() {
    StringBuffer sb = new StringBuffer();
    sb.append("<").append(NAME_TAG).append(">").append(TextNode.escape(name)).append("</").append(NAME_TAG).append(">");
    if (inner != null)
      sb.append("<").append(FILTER_TAG).append(">").append(inner.toXml()).append("</").append(FILTER_TAG).append(">");
    return sb.toString();
  }

}
