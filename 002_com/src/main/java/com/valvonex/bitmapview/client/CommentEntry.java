package com.valvonex.bitmapview.client;

/**
 * A comment of an approval, with its author, date and the status it was given with.
 */
public final class CommentEntry {
  String text = null;
  DateValue date = null;
  UserPrincipal author = null;
  String status = null;
  String statusId = null;
  private DocumentPage context;

  public CommentEntry(DocumentPage loader) {
    this.context = loader;
  }

  public final String toString() {
    return this.text != null ? this.text : "";
  }
}
