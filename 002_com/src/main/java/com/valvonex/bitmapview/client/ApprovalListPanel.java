/*
 * Builds a read-only grid from a list of approval records. Each record gives one row holding a
 * date label with a status icon, a user label with a principal-type icon and a status label. An
 * optional second row holds a spacer cell followed by that record's comments stacked vertically.
 * For example, two records where only the first has a comment give four rows: date|user|status,
 * spacer|comments, date|user|status, and a lone spacer that takes up the leftover height.
 */
package com.valvonex.bitmapview.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

/**
 * Lists approval entries with their dates, users, statuses and comments.
 */
public final class ApprovalListPanel
  extends JPanel
{
  /**
   * Every element must be an ApprovalRecord and every comment a CommentEntry, or the casts throw
   * ClassCastException. A null vector throws at size(). An empty vector adds nothing, leaving only
   * the border.
   */
  public ApprovalListPanel(Vector _approvalEntries)
  {
    this.setLayout(new GridBagLayout());
    this.setBorder(new EmptyBorder(new Insets(1, 1, 1, 3)));
    for(int i=0; i< _approvalEntries.size(); i++)
    {
      ApprovalRecord ae = (ApprovalRecord)_approvalEntries.get(i);
      // The first* fields are overwritten for each record, so after the loop they refer to the
      // last record's components; the components themselves stay owned by the panel.
      firstDateLabel = new JLabel();

      firstDateLabel.setText(ae.date.toString());
      firstDateLabel.setToolTipText(ae.getDateTooltip());
      firstDateLabel.setIcon(DocumentPage.loadIconSmall(ae.statusId,this));
      // Disabling verify-input-when-focus-target keeps a click on these labels from triggering the
      // current focus owner's InputVerifier.
      firstDateLabel.setVerifyInputWhenFocusTarget(false);
      GridBagConstraints dateCs = new GridBagConstraints();
      // The date spans two columns and the user takes one. The status uses gridwidth 0 (REMAINDER)
      // to end the row, and its weightx of 1 makes that last column absorb any extra width.
      dateCs.gridwidth = 2;
      dateCs.ipadx=6;
      dateCs.ipady=6;
      dateCs.anchor=GridBagConstraints.WEST;
      add(firstDateLabel, dateCs);

      firstUserLabel = new JLabel();
      firstUserLabel.setText(ae.principal.getName());
      firstUserLabel.setToolTipText(ae.principal.getHtmlDescription());
      firstUserLabel.setIcon(DocumentPage.loadIconSmall(ae.principal.getType(),this));
      firstUserLabel.setVerifyInputWhenFocusTarget(false);
      GridBagConstraints userCs = new GridBagConstraints();
      userCs.ipadx=6;
      userCs.ipady=6;
      userCs.anchor=GridBagConstraints.WEST;
      add(firstUserLabel, userCs);

      firstStatusLabel = new JLabel();
      firstStatusLabel.setText(ae.status);
      firstStatusLabel.setToolTipText(ae.getStatusTooltip());
      firstStatusLabel.setVerifyInputWhenFocusTarget(false);
      GridBagConstraints statusCs = new GridBagConstraints();
      statusCs.gridwidth = 0;
      statusCs.ipadx=6;
      statusCs.ipady=6;
      statusCs.anchor=GridBagConstraints.WEST;
      statusCs.weightx=1.0D;
      add(firstStatusLabel, statusCs);

      // A spacer row is started when there are comments to indent, or when this is the final
      // record, so that something can absorb vertical slack.
      if((ae.comments!=null && ae.comments.size()>0) || i==_approvalEntries.size()-1)
      {
        firstSpacer = new JLabel();
        firstSpacer.setText("      ");
        GridBagConstraints spacerCs = new GridBagConstraints();
        // On the final record the spacer gets weighty 1 and vertical fill, taking all spare height
        // so the rows stay packed at the top instead of spreading out.
        if(i==_approvalEntries.size()-1)
        {
          spacerCs.weighty=1.0;
          spacerCs.fill = GridBagConstraints.VERTICAL;
        }
        add(firstSpacer, spacerCs);
      }
    
      if(ae.comments!=null && ae.comments.size()>0)
      {
        // A single border instance is shared by the comment panel and every comment pane.
        // EmptyBorder only supplies insets, so sharing it has no side effects.
        EmptyBorder border = new EmptyBorder(new Insets(1,1,0,1));
        JTextPane commentPane;
        firstCommentScroll = new JScrollPane();
        firstCommentPanel = new JPanel();
        firstCommentPanel.setLayout(new BoxLayout(firstCommentPanel, BoxLayout.Y_AXIS));
        firstCommentPanel.setBorder(border);
        // Comments appear in vector order, one non-editable JTextPane each. An alignmentX of 0
        // keeps them left-aligned in the vertical BoxLayout.
        for(int j=0;j<ae.comments.size();j++)
        {
          CommentEntry ce = (CommentEntry)ae.comments.get(j);
          commentPane = new JTextPane();
          commentPane.setBorder(border);
          commentPane.setText(ce.text);
          commentPane.setAlignmentX(0.0F);
          commentPane.setEditable(false);
          firstCommentPanel.add(commentPane);
        }
        GridBagConstraints commentCs = new GridBagConstraints();
        // REMAINDER width plus horizontal fill makes the comment panel span every column after the
        // spacer and end the row. The next record therefore starts on a fresh row.
        commentCs.gridwidth = 0;
        commentCs.fill = GridBagConstraints.HORIZONTAL;
        commentCs.ipadx = 3;
        commentCs.anchor = GridBagConstraints.NORTHEAST;
        add(firstCommentPanel, commentCs);
      }
    }
  }


  private void initDesignPreview()
  {
    firstDateLabel = new JLabel();
    firstUserLabel = new JLabel();
    firstStatusLabel = new JLabel();
    firstSpacer = new JLabel();
    firstCommentScroll = new JScrollPane();
    firstCommentPanel = new JPanel();
    firstCommentArea = new JTextArea();
    secondDateLabel = new JLabel();
    secondUserLabel = new JLabel();
    secondStatusLabel = new JLabel();
    secondSpacer = new JLabel();
    secondCommentScroll = new JScrollPane();
    secondCommentPanel = new JPanel();
    secondCommentArea = new JTextArea();
    this.setLayout(new GridBagLayout());
    this.setBorder(new EmptyBorder(new Insets(3, 6, 3, 6)));
    firstDateLabel.setText("2007-05-01 19:00:00");
    firstDateLabel.setVerifyInputWhenFocusTarget(false);
    GridBagConstraints c = new GridBagConstraints();
    c.gridwidth = 2;
    c.ipadx=6;
    c.ipady=6;
    this.add(firstDateLabel, c);
    firstUserLabel.setText("userName");
    firstUserLabel.setVerifyInputWhenFocusTarget(false);
    GridBagConstraints c2 = new GridBagConstraints();
    c2.ipadx=6;
    c2.ipady=6;
    c2.anchor=GridBagConstraints.WEST;
    this.add(firstUserLabel, c2);
    firstStatusLabel.setText("approval status");
    firstStatusLabel.setVerifyInputWhenFocusTarget(false);
    GridBagConstraints c3 = new GridBagConstraints();
    c3.gridwidth = 0;
    c3.ipadx=6;
    c3.ipady=6;
    c3.anchor=GridBagConstraints.WEST;
    c3.weightx=1.0d;
    this.add(firstStatusLabel, c3);
    firstSpacer.setText("      ");
    this.add(firstSpacer, new GridBagConstraints());
    firstCommentPanel.setLayout(new BoxLayout(firstCommentPanel, BoxLayout.Y_AXIS));
    firstCommentArea.setText("asasmasm\u00e6asm");
    firstCommentArea.setAlignmentX(0.0F);
    firstCommentPanel.add(firstCommentArea);
    firstCommentScroll.setViewportView(firstCommentPanel);
    GridBagConstraints c4 = new GridBagConstraints();
    c4.gridwidth = 0;
    c4.fill = GridBagConstraints.HORIZONTAL;
    c4.ipadx = 3;
    c4.anchor = GridBagConstraints.NORTHEAST;
    this.add(firstCommentScroll, c4);
    secondDateLabel.setText("2007-05-01 19:00:00");
    secondDateLabel.setVerifyInputWhenFocusTarget(false);
    GridBagConstraints c1 = new GridBagConstraints();
    c1.gridwidth = 2;
    c1.ipadx=6;
    c1.ipady=6;
    this.add(secondDateLabel, c1);
    secondUserLabel.setText("userName");
    secondUserLabel.setVerifyInputWhenFocusTarget(false);
    GridBagConstraints c5 = new GridBagConstraints();
    c5.ipadx=6;
    c5.ipady=6;
    c5.anchor=GridBagConstraints.WEST;
    this.add(secondUserLabel, c5);
    secondStatusLabel.setText("approval status");
    secondStatusLabel.setVerifyInputWhenFocusTarget(false);
    GridBagConstraints c6 = new GridBagConstraints();
    c6.gridwidth = 0;
    c6.ipadx=6;
    c6.ipady=6;
    c6.anchor=GridBagConstraints.WEST;
    c6.weightx=1.0d;
    this.add(secondStatusLabel, c6);
    secondSpacer.setText("      ");
    GridBagConstraints c7 = new GridBagConstraints();
    c7.fill = GridBagConstraints.VERTICAL;
    c7.weighty=1.0d;
    this.add(secondSpacer,c7);
    secondCommentPanel.setLayout(new BoxLayout(secondCommentPanel, BoxLayout.Y_AXIS));
    secondCommentArea.setText("asasmasm\u00e6asm");
    secondCommentArea.setAlignmentX(0.0F);
    secondCommentPanel.add(secondCommentArea);
    secondCommentScroll.setViewportView(secondCommentPanel);
    GridBagConstraints c8 = new GridBagConstraints();
    c8.gridwidth = 0;
    c8.fill = GridBagConstraints.HORIZONTAL;
    c8.anchor=GridBagConstraints.NORTHEAST;
    this.add(secondCommentScroll, c8);
  }
  //approval status panel
  private JLabel firstDateLabel;
  private JLabel firstUserLabel;
  private JLabel firstStatusLabel;
  private JLabel firstSpacer;
  private JPanel firstCommentPanel;
  private JScrollPane firstCommentScroll;
  private JTextArea firstCommentArea;
  private JLabel secondDateLabel;
  private JLabel secondUserLabel;
  private JLabel secondStatusLabel;
  private JLabel secondSpacer;
  private JPanel secondCommentPanel;
  private JScrollPane secondCommentScroll;
  private JTextArea secondCommentArea;
}
