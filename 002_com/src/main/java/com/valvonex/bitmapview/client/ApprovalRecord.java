package com.valvonex.bitmapview.client;

import java.util.HashMap;
import java.util.Vector;

import com.valvonex.core.Messages;
import com.valvonex.core.TextNode;

/**
 * An approval of a document version: who gave it, when, with which status and
 * comments, and at which stage of the approval cycle.
 */
public final class ApprovalRecord implements Comparable {
  Principal principal = null;
  DateValue date = null;
  String status = null;
  String statusId = null;
  Vector comments = null;
  Vector approvers = null;
  Integer stageIndex = null;
  Integer docVersion = null;
  private DocumentPage context;

  public ApprovalRecord(DocumentPage loader) {
    this.context = loader;
  }

  /**
   * Replaces the principals known only by their id with the full entries.
   */
  final void resolveReferences(HashMap principals) {
    if (this.principal != null && principals.containsKey(this.principal.getKey())) {
      this.principal = (Principal)principals.get(this.principal.getKey());
    }
    if (this.comments != null) {
      for (int i = 0; i < this.comments.size(); i++) {
        CommentEntry comment = (CommentEntry)this.comments.get(i);
        if (comment != null && comment.author != null
            && principals.get(comment.author.getKey()) instanceof UserPrincipal) {
          comment.author = (UserPrincipal)principals.get(comment.author.getKey());
        }
      }
    }
  }

  /**
   * Splits this approval into one record for each of its comments, made by the
   * comment's author on behalf of this approval's principal. An approval without
   * comments is returned as it is.
   */
  final Vector expandParticipants(ApprovalInfo info) {
    Vector result = new Vector();
    if (this.comments == null || this.comments.isEmpty()) {
      result.add(this);
      return result;
    }
    for (int i = 0; i < this.comments.size(); i++) {
      CommentEntry comment = (CommentEntry)this.comments.get(i);
      if (comment == null) {
        continue;
      }
      ApprovalRecord record = new ApprovalRecord(this.context);
      record.principal = (comment.author != null) ? findParticipant(info, comment.author) : this.principal;
      record.date = (comment.date != null) ? comment.date : this.date;
      record.status = (comment.status != null) ? comment.status : this.status;
      record.statusId = (comment.statusId != null) ? comment.statusId : this.statusId;
      record.stageIndex = this.stageIndex;
      record.docVersion = this.docVersion;
      record.comments = new Vector();
      record.comments.add(comment);
      if (record.principal != this.principal && this.principal != null) {
        record.approvers = new Vector();
        record.approvers.add(this.principal);
      }
      else {
        record.approvers = this.approvers;
      }
      result.add(record);
    }
    return result;
  }

  private static Principal findParticipant(ApprovalInfo info, Principal user) {
    if (info != null && info.participants != null) {
      for (int i = 0; i < info.participants.size(); i++) {
        Principal participant = (Principal)info.participants.get(i);
        if (participant.getKey().equals(user.getKey())) {
          return participant;
        }
      }
    }
    return user;
  }

  final String getTooltip() {
    StringBuffer buffer = new StringBuffer("<html>");
    if (this.status != null) {
      buffer.append("<b>").append(TextNode.escape(this.status)).append("</b><br>");
    }
    buffer.append(TextNode.escape(getDateTooltip()));
    buffer.append("</html>");
    return buffer.toString();
  }

  final String getStatusTooltip() {
    StringBuffer buffer = new StringBuffer("<html>");
    buffer.append(TextNode.escape(this.status != null ? this.status : ""));
    if (this.stageIndex != null) {
      buffer.append("<br>").append(TextNode.escape(Messages.getMessage("WCHistStage")))
          .append(" ").append(this.stageIndex);
    }
    if (this.docVersion != null) {
      buffer.append("<br>").append(TextNode.escape(Messages.getMessage("WCVersion")))
          .append(" ").append(this.docVersion);
    }
    buffer.append("</html>");
    return buffer.toString();
  }

  final String getDateTooltip() {
    return this.date != null ? this.date.toString() : "";
  }

  /**
   * Orders approvals by date, then by stage.
   */
  public final int compareTo(Object obj) {
    ApprovalRecord other = (ApprovalRecord)obj;
    if (this.date != null && other.date != null) {
      int result = this.date.compareTo(other.date);
      if (result != 0) {
        return result;
      }
    }
    int stage = (this.stageIndex != null) ? this.stageIndex.intValue() : -1;
    int otherStage = (other.stageIndex != null) ? other.stageIndex.intValue() : -1;
    return stage < otherStage ? -1 : (stage == otherStage ? 0 : 1);
  }
}
