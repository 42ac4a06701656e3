/*
 * Pairs a principal with a vector of members; the constructor sets neither field.
 */
package com.valvonex.bitmapview.client;

import java.util.Vector;

public final class PrincipalList {
  Principal principal = null;
  Vector members = null;
  private DocumentPage context;

  public PrincipalList(DocumentPage loader) {
  }
}
