/*
 * A topic entry with a title, description, author, document id, level and child approval records.
 * resolveReferences replaces the author with the matching principal from a map keyed by getKey(),
 * then passes the map on to each child. toString and getIcon supply its display text and optional
 * document icon.
 */
package com.valvonex.bitmapview.client;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.Icon;

public final class TopicNode {
  String title = null;
  String subtitle = null;
  DateValue type;
  String description = null;
  UserPrincipal author = null;
  String url = null;
  String path = null;
  String source = null;
  String docId = null;
  DateValue status = null;
  Vector children = null;
  Integer level = null;
  Vector entries;
  private static int UNSET_INDEX = -1;
  private static int ZERO_INDEX = 0;
  private static int ONE_INDEX = 1;
  private static int TWO_INDEX = 2;
  private DocumentPage context;

  public TopicNode(DocumentPage loader) {
  }

  final void resolveReferences(HashMap principals) {
    // An author whose key is not in the map is left unchanged.
    if(this.author != null && principals.containsKey(this.author.getKey())) {
      this.author = (UserPrincipal)principals.get(this.author.getKey());
    }

    if(this.children != null) {
      Enumeration elements = this.children.elements();
      while(elements.hasMoreElements()) {
        ((ApprovalRecord)elements.nextElement()).resolveReferences(principals);
      }
    }

  }

  public final String toString() {
    // Falls back from title to description to an empty string.
    return this.title != null?this.title:(this.description != null?this.description:"");
  }

  public final Icon getIcon() {
    // The icon key is "DOC" plus the document id; with no id there is no icon.
    return this.docId == null?null:DocumentPage.loadIconSmall("DOC" + this.docId, this);
  }

  private boolean matchesLevel(Integer other) {
    // A null level counts as 1 on either side, so null matches 1.
    int ownLevel = this.level != null?this.level.intValue():1;
    int otherLevel = other != null?other.intValue():1;
    return ownLevel == otherLevel;
  }
}
