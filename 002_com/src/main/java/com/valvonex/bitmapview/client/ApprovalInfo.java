package com.valvonex.bitmapview.client;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * The approval details of a document: its description, the principals taking
 * part in the approval, the document versions with their approvals and the
 * approval types known to the server.
 */
public final class ApprovalInfo {
  String description = null;
  Vector participants = null;
  Vector versions = null;
  Vector approvalTypes = null;
  private DocumentPage context;

  public ApprovalInfo(DocumentPage loader) {
    this.context = loader;
  }

  /**
   * Replaces the principals known only by their id with the full entries read
   * from the users and groups lists.
   */
  final void setUsers(HashMap principals) {
    if (principals == null) {
      return;
    }
    if (this.participants != null) {
      for (int i = 0; i < this.participants.size(); i++) {
        Principal principal = (Principal)this.participants.get(i);
        if (principals.containsKey(principal.getKey())) {
          this.participants.set(i, principals.get(principal.getKey()));
        }
      }
    }
    if (this.versions != null) {
      Enumeration elements = this.versions.elements();
      while (elements.hasMoreElements()) {
        ((TopicNode)elements.nextElement()).resolveReferences(principals);
      }
    }
  }
}
