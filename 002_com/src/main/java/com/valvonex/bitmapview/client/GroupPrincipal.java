/*
 * A group principal keyed as "group-" plus its id, whose HTML summary shows the label and name
 * only when a name is set. RolePrincipal extends it and overrides the type and label.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.core.Messages;
import com.valvonex.core.TextNode;

public class GroupPrincipal implements Principal {
  String id = null;

  String name = null;
  private DocumentPage context;

  public GroupPrincipal(DocumentPage loader) {
  }

  public String toString() {
      return getName();
  }

  public String getType() {
    return "group";
  }
  
  public final String getName() {
    // A null name yields placeholder text, so callers never receive null.
    return this.name != null?this.name:"Group/Role not defined";
  }

  public final String getKey() {
    // A null id still concatenates, giving "group-null".
    return "group-" + this.id;
  }

  public final void setId(String id) {
    this.id = id;
  }

  public final String getHtmlDescription() {
    StringBuffer buffer;
    (buffer = new StringBuffer()).append("<html>");
    // A null or empty name leaves only the surrounding html tags.
    if(this.name != null && this.name.length() > 0) {
      buffer.append("<b>" + TextNode.escape(this.getLabel()) + " </b>" + TextNode.escape(this.getName()) + "<br>");
    }

    buffer.append("</html>");
    return buffer.toString();
  }

  public String getLabel() {
    return Messages.getMessage("WCHistGroup");
  }
}
