package com.valvonex.bitmapview.client;

import java.text.DateFormat;
import java.util.Date;

import com.valvonex.core.Messages;

/**
 * A date of the approval history, as sent by the server: milliseconds since
 * 1970 when the client asks for them (dateformat=1), else a text shown as it is.
 */
public final class DateValue implements Comparable {
  private String text;
  private Date date;
  private DocumentPage context;

  public DateValue(DocumentPage loader, String text) {
    this.context = loader;
    this.text = text;
    try {
      this.date = text != null ? new Date(Long.parseLong(text.trim())) : null;
    } catch (NumberFormatException e) {
      this.date = null;
    }
  }

  final boolean matches(DateValue other) {
    if (other == null) {
      return false;
    }
    return this.text == null ? other.text == null : this.text.equals(other.text);
  }

  public final int compareTo(Object obj) {
    DateValue other = (DateValue)obj;
    if (this.date != null && other.date != null) {
      return this.date.compareTo(other.date);
    }
    String otherText = other.text;
    if (this.text == null) {
      return otherText == null ? 0 : -1;
    }
    return otherText == null ? 1 : this.text.compareTo(otherText);
  }

  public final String toString() {
    if (this.date != null) {
      return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Messages.getLocale()).format(this.date);
    }
    return this.text != null ? this.text : "";
  }
}
