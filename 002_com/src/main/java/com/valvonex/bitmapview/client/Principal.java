/*
 * Shared contract for user, group and role principals: a type constant, a key, an id setter, a
 * name, a label and an HTML description.
 */
package com.valvonex.bitmapview.client;

public interface Principal {
  String TYPE_GROUP = "group";
  String TYPE_USER = "user";
  String TYPE_ROLE = "role";

    String getKey();

    void setId(String id);

    String getHtmlDescription();

    String getName();

    String getType();

    String getLabel();
}
