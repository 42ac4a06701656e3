/*
 * Filters annotations by one review status value, or by any status when built with the "any" key.
 * That key is stored as a null statusName, which is passed through to hasStatusValue. Status
 * annotations themselves are always rejected. getDisplayText and getDetail use the raw key, while
 * toString shows the localized label.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.core.Messages;
import com.valvonex.core.TextNode;

/**
 * Implements filtering by a status value.
 */
public class StatusFilter extends FilterExpression {

  public StatusFilter(String statusName) {

    // Both the "any" key and a null name end with a null statusName.
    if (!anyKeyName.equals(statusName)) {

      this.statusName = statusName;
    } else {

      this.statusName = null;
    }
  }

  @Override
  public boolean accepts(Annotation ann) {

    // Status annotations themselves never pass this filter.
    if (ann.isStatusAnnotation()) return false;
    ann.isCommentReply();
    return ann.hasStatusValue(statusName);
  }
  
  @Override
  public String getDisplayText() {

    return keyOrDefault();
  }

  @Override
  public String toString() {

    return labelOrDefault();
  }

  // *** Properties ***

  @Override
  public final boolean isEmpty() {

    return false;
  }

  @Override
  public final boolean isCompound() {

    return true;
  }

  @Override
  public FilterTypeChoice getType() {

    return FilterTypeChoice.REVIEW_STATE;
  }

  @Override
  public String getDetail() {

    String value = keyOrDefault();
    // The key is escaped before it is returned as detail text.
    return TextNode.escapeAppend(null, value, false, null);
  }

  public final String getStatus() {

    return statusName;
  }

  private String keyOrDefault() {

    if (statusName != null) return statusName;
    return anyKeyName;
  }

  private String labelOrDefault() {

    if (statusName != null) return statusName;
    return anyLabel;
  }

  // *** Data ***
  protected String statusName;
  private static String anyKeyName = "AnnStatusAny";
  /**
   * The label is looked up once, when the class loads.
   */
  private static String anyLabel = Messages.getMessage("AnnStatusAny");
}
