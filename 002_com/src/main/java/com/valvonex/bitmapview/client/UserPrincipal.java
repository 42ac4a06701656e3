/*
 * A user principal holding a login, names, company, location and email. getName formats "last,
 * first" with fallbacks, toString falls back to the login, and the key is "user-" plus the id.
 * getHtmlDescription builds an escaped HTML summary with localized labels; only the name row is
 * unconditional.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.core.Messages;
import com.valvonex.core.TextNode;

public final class UserPrincipal implements Principal {
  public UserPrincipal(DocumentPage loader) {
  }

  public final String toString() {
    String name;
    return (name = this.getName()) == null?this.login:name;
  }

  public final String getLogin() {
    return this.login;
  }

  public final String getType() {
    return Principal.TYPE_USER;
  }

  public final String getKey() {
    StringBuilder builder = new StringBuilder();
    String key = this.id;
    // A null id still concatenates, giving "user-null".
    return builder.append("user-").append(key).toString();
  }

  public final void setId(String id) {
    this.id = id;
  }

  public final String getHtmlDescription() {
    StringBuffer buffer;
    (buffer = new StringBuffer()).append("<html>");
    // Optional rows are added only when their value is non-null and non-empty.
    if(this.login != null && this.login.length() > 0) {
      buffer.append("<b>" + TextNode.escape(Messages.getMessage("WCHistUserLogin")) + " </b>" + TextNode.escape(this.login) + "<br>");
    }

    // The name row always appears via toString, so an unnamed user shows the placeholder text.
    buffer.append("<b>" + TextNode.escape(Messages.getMessage("WCHistUserName")) + " </b>" + TextNode.escape(this.toString()) + "<br>");
    if(this.company != null && this.company.length() > 0) {
      buffer.append("<b>" + TextNode.escape(Messages.getMessage("WCHistUserCompany")) + " </b>" + TextNode.escape(this.company) + "<br>");
    }

    if(this.location != null && this.location.length() > 0) {
      buffer.append("<b>" + TextNode.escape(Messages.getMessage("WCHistUserLocation")) + " </b>" + TextNode.escape(this.location) + "<br>");
    }

    if(this.email != null && this.email.length() > 0) {
      buffer.append("<b>" + TextNode.escape(Messages.getMessage("WCHistUserEmail")) + " </b>" + TextNode.escape(this.email) + "<br>");
    }

    buffer.append("</html>");
    return buffer.toString();
  }

  public final String getName() {
    String name = null;
    // For example, last "Doe" with first "Ann" gives "Doe, Ann". A null last name with first "Ann"
    // gives "Ann". Last "Doe" with a null first name gives "Doe".
    if(this.lastName != null) {
      name = this.lastName;
    }

    if(this.firstName != null && this.firstName.length() > 0) {
      if(this.lastName != null && this.lastName.length() > 0) {
        name = name + ", " + this.firstName;
      } else {
        name = this.firstName;
      }
    }

    // Only when both names are null is the placeholder returned.
    return name == null?"User not defined":name;
  }

  public final String getLabel() {
    return Messages.getMessage("WCHistUser");
  }

  private String id = null;
  String lastName = null;
  String firstName = null;
  String company = null;
  String location = null;
  String email = null;
  String login = null;
  private DocumentPage context;
}
