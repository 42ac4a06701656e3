package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DebugLog;

/**
 * This class contains approval status information for an image view.
 */
public final class PageApproval {
  /**
   * Set to true if the approval data was changed.
   * Initialized in constructor.
   */
  private boolean dirty;

  /**
   * Approval status.
   */
  private LabeledKey target;
  
  /**
   * Comment associated with current approval status.
   */
  private String comment;
  
  /**
   * Set to true if the approval applies to all pages.
   */
  private boolean allPages;

  /**
   * Range of pages to which this approval applies if {@link #allPages} is false. 
   */
  private String pageRange;

  /**
   * Creates new page approval with all data specified.
   *
   * @param target  The approval status.
   * @param comment The associated comment.
   * @param allPages  The flag for the all pages option.
   * @param pageRange The range of pages if {@code allPages} is false.
   */
  public PageApproval(LabeledKey target, String comment, boolean allPages, String pageRange) {
    this.target = target;
    this.comment = comment;
    this.allPages = allPages;
    this.pageRange = pageRange;
    // A new approval starts clean even when built with values.
    dirty = false;
  }

  /**
   * Creates new page approval with no current range of pages.
   * 
   * @param target  The approval status.
   * @param comment The associated comment.
   * @param allPages  The flag for the all pages option.
   */
  public PageApproval(LabeledKey target, String comment, boolean allPages) {
    this(target, comment, allPages, null);
  }

  /**
   * Return if the approval applies to all pages.
   */
  public final boolean getAllPages() {
    return allPages;
  }

  /**
   * Set all pages option.
   */
  public final void setAllPages(boolean allPages) {
    // Setters mark the data dirty only on a real change. Setting the same value leaves the flag as
    // it is.
    if (this.allPages != allPages) {
      if (DebugLog.debugEnabled)
        DebugLog.log("New approval allpages flag: "+allPages);
      this.allPages = allPages;
      dirty = true;
    }
  }

  /**
   * Return page range.
   */
  public final String getPageRange() {
    return pageRange;
  }

  /**
   * Set page range.
   */
  public final void setPageRange(String pageRange) {
    // Null-aware comparison: null to null is no change, and null to a value (or back) is a change.
    if ((this.pageRange != null && !this.pageRange.equals(pageRange)) ||
        (this.pageRange == null && pageRange != null)) {
      if (DebugLog.debugEnabled)
        DebugLog.log("New approval page range set: "+pageRange);
      this.pageRange = pageRange;
      dirty = true;
    }
  }

  /**
   * Return target.
   */
  public final LabeledKey getTarget() {
    return target;
  }

  /**
   * Set target.
   */
  public final void setTarget(LabeledKey target) {
    // The current target must not be null here, or this throws NullPointerException.
    if (!this.target.equals(target)) {
      this.target = target;
      dirty = true;
    }
  }

  /**
   * Return comment.
   */
  public final String getComment() {
    return comment;
  }

  /**
   * Set comment.
   */
  public final void setComment(String comment) {
    // The current comment must not be null. An approval built with a null comment throws here.
    if (!this.comment.equals(comment)) {
      if (DebugLog.debugEnabled)
        DebugLog.log("New approval comment: "+comment);
      this.comment = comment;
      dirty = true;
    }
  }

  /**
   * Return true if the approval data was changed.
   */
  public final boolean isDirty() {
    return dirty;
  }

  /**
   * Return true if the approval has a target selected.
   */
  public final boolean hasTarget() {
    // Also requires a non-null target.
    return (target.key != null);
  }
  
  /**
   * Set dirty status.
   */
  public final void setDirty(boolean b) {
    // The only way to clear the flag once it is set.
    dirty = b;
  }
}
