package com.valvonex.bitmapview.client;

/**
 * A date of the approval history, as sent by the server.
 */
public final class DateValue implements Comparable {
  private String text;
  private DocumentPage context;

  public DateValue(DocumentPage loader, String text) {
    this.context = loader;
    this.text = text;
  }

  final boolean matches(DateValue other) {
    if (other == null) {
      return false;
    }
    return this.text == null ? other.text == null : this.text.equals(other.text);
  }

  public final int compareTo(Object obj) {
    String otherText = ((DateValue)obj).text;
    if (this.text == null) {
      return otherText == null ? 0 : -1;
    }
    return otherText == null ? 1 : this.text.compareTo(otherText);
  }

  public final String toString() {
    return this.text != null ? this.text : "";
  }
}
