/*
 * A named item with an optional scope that sorts by its display text.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.core.Messages;

public final class SortableItem implements Comparable {
  public String id;
  public String name;
  public String scope = null;
  public String displayText;
  private DocumentPage context;

  public SortableItem(DocumentPage loader) {
  }

  public final String toString() {
    // Without a name, the text is one message lookup, so all unnamed items compare as equal.
    return this.name != null?DocumentPage.appendNote(this.name, this.scope):Messages.getMessage("WCCompareOff");
  }

  public final int compareTo(Object other) {
    // Compares via other.toString(), so a null argument throws NullPointerException.
    return this.toString().compareTo(other.toString());
  }
}
