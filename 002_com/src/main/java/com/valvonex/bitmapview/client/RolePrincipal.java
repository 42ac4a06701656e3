/*
 * A role principal that copies its name and id from a group and reports the role type and role
 * label.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.core.Messages;

public final class RolePrincipal extends GroupPrincipal {
  private DocumentPage context;

  public RolePrincipal(DocumentPage loader, GroupPrincipal group) {
    super(loader);
    // Uses getName(), so a group without a name passes its placeholder text on as this role's
    // name.
    this.name = group.getName();
    this.id = group.id;
  }

    public final String getType() {
        return Principal.TYPE_ROLE;
    }

    public final String getLabel() {
    return Messages.getMessage("WCHistRole");
  }
}
