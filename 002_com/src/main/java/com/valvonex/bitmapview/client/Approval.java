/*
 * Holds one approval: an approver, a comment, an approved flag and an optional page range. Each
 * setter compares the new value with the current one. It sets the modified flag only on a real
 * change, so isModified reports whether anything differs since construction or the last
 * resetModified.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.core.Log;

/**
 * An instance of the class represents approval information.
 * <p>
 * The Approval object also maintains a flag showing if there are any
 * unsaved changes.
 * <p>
 */
public class Approval
{
  private static int STATE_NONE = 0;
  private static int STATE_PENDING = 1;
  private static int STATE_DONE = 2;

  private KeyValueItem approver;
  private boolean approved;
  private String pageRange;
  private String comment;
  private boolean modified;

  /**
   * Leaves every field null or false; hasApprover, setApprover and setComment dereference fields
   * and need them set first.
   */
  public Approval()
  {

  }

  /**
   * Instantiates a new Approval object. The page range starts out unset.
   */
  public Approval(KeyValueItem approver, String comment, boolean approved, String pageRange)
  {
    this.approver = approver;
    this.comment = comment;
    this.approved = approved;
    this.pageRange = null;
    this.modified = false;
  }

  public Approval(KeyValueItem approver, String comment, boolean approved)
  {
    // Delegates with a null page range.
    this(approver,comment,approved,null);
  }

  public boolean getApproved()
  {
    return approved;
  }

  public void setApproved(boolean approved)
  {
    if (this.approved != approved)
    {
      // The Log.enabled guard skips building the message string when logging is off.
      if (Log.enabled) Log.log("New approval allpages flag: " +approved);
      this.approved = approved;
      modified = true;
    }
  }

  public String getPageRange()
  {
    return pageRange;
  }

  public void setPageRange(String pageRange)
  {
    // Treats null as a value: "1-3" to "1-3" or null to null is no change, while null to "1-3",
    // "1-3" to null and "1-3" to "2" all mark the object modified.
    if(this.pageRange != null && !this.pageRange.equals(pageRange) || this.pageRange == null && pageRange != null)
    {
      if (Log.enabled) Log.log("New approval page range set: " +pageRange);
      this.pageRange = pageRange;
      modified = true;
    }
  }
  
  public KeyValueItem getApprover()
  {
    return approver;
  }
  
  public void setApprover(KeyValueItem approver)
  {
    if(!this.approver.equals(approver))
    {
      this.approver=approver;
      modified = true;
    }
  }

  public String getComment()
  {
    return comment;
  }

  public void setComment(String comment)
  {
    if(!this.comment.equals(comment))
    {
      if (Log.enabled) Log.log("New approval comment: " +comment);
      this.comment = comment;
      modified = true;
    }
  }

  public boolean isModified()
  {
    return modified;
  }

  /**
   * True when the approver item carries a non-null key, not merely when an approver object exists.
   */
  public boolean hasApprover()
  {
    return (approver.key!=null);
  }
  
  /**
   * Clears the unsaved-changes flag, so isModified stays false until a setter next changes a
   * value.
   */
  public void resetModified(boolean modified)
  {
    this.modified = false;
  }
}
