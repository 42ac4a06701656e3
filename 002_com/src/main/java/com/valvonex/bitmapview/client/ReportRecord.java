/*
 * Holds a report's name, title, sort order, page, row and column counts, prefix, suffix, format
 * and items.
 */
package com.valvonex.bitmapview.client;

import java.util.Vector;

public final class ReportRecord {
  String name;
  String title;
  Integer sortOrder;
  Integer pageCount;
  Integer rowCount;
  Integer columnCount;
  String prefix;
  String suffix;
  String format;
  Vector items;
  private DocumentPage context;

  public ReportRecord(DocumentPage loader) {
  }
}
