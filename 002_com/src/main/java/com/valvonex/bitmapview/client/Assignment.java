/*
 * Holds an assignment's principal, name, description, priority and linked values in
 * package-visible fields; the constructor assigns none of them.
 */
package com.valvonex.bitmapview.client;

public final class Assignment {
  Principal principal = null;
  String name;
  String description;
  DateValue owner;
  Integer priority;
  private DateValue parent;
  CommentEntry target;
  private DocumentPage context;

  public Assignment(DocumentPage loader) {
  }
}
