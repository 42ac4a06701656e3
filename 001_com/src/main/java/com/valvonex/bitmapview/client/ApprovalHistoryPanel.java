/*
 * Builds a read-only Swing panel that shows an approval history, one entry after another, from a
 * Vector of LegendEntry objects. Each entry becomes a GridBag row of icon, approver, timestamp and
 * status, and may be followed by a row that holds its review notes. A note's header adds a "By:"
 * author or a "For:" grantee list, depending on who wrote it. The last entry gets a spacer that
 * soaks up spare height, so the rows stay packed at the top. initSampleLayout builds a fixed
 * two-entry layout with placeholder texts and a reply block.
 */
package com.valvonex.bitmapview.client;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public final class ApprovalHistoryPanel extends JPanel
{
    /**
     * These fields are reused as scratch references: the constructor overwrites each one for every
     * row or note, so afterwards they point only at the last component of that kind, while every
     * component created stays in the container.
     */
    private JLabel behalfSpacer;
    private JLabel spacerLabel;
    private JLabel bottomSpacer;
    private JLabel statusLabel;
    private JLabel secondStatusLabel;
    private JLabel headerDateLabel;
    private JLabel bodyDateLabel;
    private JLabel replyDateLabel;
    private JLabel behalfLabel;
    private JLabel timeLabel;
    private JLabel secondTimeLabel;
    private JLabel userNameLabel;
    private JLabel secondUserNameLabel;
    private JPanel contentPanel;
    private JPanel headerPanel;
    private JPanel replyPanel;
    private JScrollPane scrollPane;
    private JScrollPane replyScrollPane;
    private JTextArea firstBodyArea;
    private JTextArea secondBodyArea;
    private JTextArea replyBodyArea;

    /**
     * The list must be non-null and hold only LegendEntry elements, or the cast below throws
     * ClassCastException; an empty list leaves a panel with only its layout and border.
     */
    public ApprovalHistoryPanel(Vector list)
    {
        setLayout(new GridBagLayout());
        // Insets are top, left, bottom, right, so the panel has a 1-pixel margin with 3 pixels on
        // the right.
        setBorder(new EmptyBorder(new java.awt.Insets(1,1,1,3)));

        for(int i=0; i<list.size(); i++)
        {
            LegendEntry e = (LegendEntry)list.get(i);
            // This first cell carries only the entry's icon and tooltip, with empty text, which
            // makes it a narrow icon column ahead of the approver name.
            userNameLabel = new JLabel();
            userNameLabel.setText("");
            userNameLabel.setToolTipText(e.getIconToolTip());
            userNameLabel.setIcon(IconFactory.getIcon(e.iconName,this));
            userNameLabel.setVerifyInputWhenFocusTarget(false);
            GridBagConstraints gridBagConstraints;
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridwidth = 1;
            gridBagConstraints.ipadx = 6;
            gridBagConstraints.ipady = 6;
            // 17 is the value of GridBagConstraints.WEST, the same anchor that the status cell
            // names explicitly.
            gridBagConstraints.anchor = 17;
            this.add(userNameLabel,gridBagConstraints);

            userNameLabel = new JLabel();
            userNameLabel.setText(e.approver.getName());
            userNameLabel.setToolTipText(e.approver.getDescription());
            userNameLabel.setIcon(IconFactory.getIcon(e.approver.getIconName(),this));
            userNameLabel.setVerifyInputWhenFocusTarget(false);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridwidth = 1;
            gridBagConstraints.ipadx = 6;
            gridBagConstraints.ipady = 6;
            gridBagConstraints.anchor = 17;
            this.add(userNameLabel,gridBagConstraints);

            // The timestamp cell keeps the default gridwidth of 1 and the default centre anchor,
            // so it is centred in its column.
            timeLabel = new JLabel();
            timeLabel.setText(e.timestamp.toString());
            timeLabel.setToolTipText(e.timestamp.toString());
            timeLabel.setVerifyInputWhenFocusTarget(false);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.ipadx = 6;
            gridBagConstraints.ipady = 6;
            this.add(timeLabel,gridBagConstraints);

            statusLabel = new JLabel();
            statusLabel.setText(e.status);
            statusLabel.setToolTipText(e.getStatusToolTip());
            statusLabel.setVerifyInputWhenFocusTarget(false);
            gridBagConstraints = new GridBagConstraints();
            // REMAINDER closes the row, and weightx 1.0 gives all spare width to this status
            // column, which keeps the three earlier columns at their preferred widths.
            gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
            gridBagConstraints.ipadx = 6;
            gridBagConstraints.ipady = 6;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.weightx = 1.0;
            this.add(statusLabel,gridBagConstraints);

            // A spacer fills the first column of the next row when there are notes to indent, or
            // when this is the last entry. For example, with two entries where only the first has
            // notes, the grid is: entry row, spacer plus notes, entry row, spacer alone.
            if((e.notes!=null && e.notes.size()>0) || i==list.size()-1)
            {
                spacerLabel = new JLabel();
                spacerLabel.setText("      ");
                gridBagConstraints = new GridBagConstraints();
                if(i==list.size()-1)
                {
                    // The last spacer takes all spare height (weighty 1.0) and stretches
                    // vertically, so extra space collects at the bottom and does not spread the
                    // rows apart.
                    gridBagConstraints.weighty = 1.0;
                    gridBagConstraints.fill = GridBagConstraints.VERTICAL;
                }
                this.add(spacerLabel,gridBagConstraints);
            }

            if(e.notes!=null && e.notes.size()>0)
            {
                // One border instance is shared by the panel, every date label and every text
                // pane, which gives them all the same 1-pixel inset with no bottom gap.
                EmptyBorder border = new EmptyBorder(new java.awt.Insets(1,1,0,1));
                scrollPane = new JScrollPane();
                contentPanel = new JPanel();
                contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
                contentPanel.setBorder(border);
                // Each note adds two vertical items to contentPanel: a horizontal header of date
                // and names, then its text.
                for(int j=0; j<e.notes.size(); j++)
                {
                    ReviewNote note = (ReviewNote)e.notes.get(j);
                    headerDateLabel = new JLabel();
                    JTextPane pane = new JTextPane();
                    headerDateLabel.setBorder(border);
                    headerDateLabel.setHorizontalAlignment(SwingConstants.LEFT);
                    headerDateLabel.setText(note.date.toString());
                    headerDateLabel.setVerifyInputWhenFocusTarget(false);

                    headerPanel = new JPanel();
                    // The header and the text pane both use alignmentX 0, because a Y_AXIS
                    // BoxLayout aligns children by this value, and matching values keep their left
                    // edges flush.
                    headerPanel.setAlignmentX(0);
                    headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.X_AXIS));

                    headerPanel.add(headerDateLabel);
                    // The rigid area adds a 5-pixel gap and sets a minimum header height of 10
                    // pixels.
                    headerPanel.add(Box.createRigidArea(new Dimension(5,10)));

                    // != compares references, not names, so an author that is a different object
                    // from the approver shows "By:" even if the two describe the same user. A
                    // DelegatedApprover approver always shows the author this way.
                    if(e.approver instanceof DelegatedApprover || e.approver!=note.author)
                    {
                        behalfLabel = new JLabel();
                        behalfLabel.setText("By:");
                        headerPanel.add(behalfLabel);

                        headerPanel.add(Box.createRigidArea(new Dimension(5,10)));

                        behalfLabel = new JLabel();
                        behalfLabel.setText(note.author.getName());
                        behalfLabel.setToolTipText(note.author.getDescription());
                        behalfLabel.setIcon(IconFactory.getIcon(note.author.getIconName(),this));
                        headerPanel.add(behalfLabel);
                    }
                    else
                    {
                        // "For:" appears only when the note's author is the approver and the entry
                        // lists more than one grantee, or exactly one grantee that is a
                        // DelegatedApprover. A single plain grantee, or a null or empty list, adds
                        // nothing.
                        if(e.grantees!=null &&
                           (e.grantees.size()>1 || (e.grantees.size()==1 && e.grantees.get(0) instanceof DelegatedApprover)))
                        {
                            behalfLabel = new JLabel();
                            behalfLabel.setText("For:");
                            headerPanel.add(behalfLabel);
                            for(int k=0; k<e.grantees.size(); k++)
                            {
                                // Every grantee must be a GranteeInfo, or this cast throws
                                // ClassCastException. Each name is preceded by the same 5-pixel
                                // gap used elsewhere in the header.
                                GranteeInfo dappr = (GranteeInfo)e.grantees.get(k);
                                headerPanel.add(Box.createRigidArea(new Dimension(5,10)));
                                behalfLabel = new JLabel();
                                behalfLabel.setText(dappr.getName());
                                behalfLabel.setToolTipText(dappr.getDescription());
                                behalfLabel.setIcon(IconFactory.getIcon(dappr.getIconName(),this));
                                headerPanel.add(behalfLabel);
                            }
                        }
                    }

                    contentPanel.add(headerPanel);

                    pane.setBorder(border);
                    pane.setText(note.text);
                    pane.setAlignmentX(0);
                    // The note text is shown read-only, and the text pane sizes itself to its
                    // content, so each note grows the panel instead of scrolling.
                    pane.setEditable(false);
                    contentPanel.add(pane);
                }
                scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
                gridBagConstraints = new GridBagConstraints();
                // REMAINDER plus horizontal fill makes the notes panel take the rest of the row
                // that the spacer began, stretching to the panel's width and ending that row.
                gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
                gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
                gridBagConstraints.ipadx = 3;
                gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
                this.add(contentPanel, gridBagConstraints);
            }
        }
    }

    // Sample layout with placeholder texts
    private void initSampleLayout()
    {
        // Every component is created before any is placed, so the adds below can run in layout
        // order.
        userNameLabel = new JLabel();
        timeLabel = new JLabel();
        statusLabel = new JLabel();
        spacerLabel = new JLabel();
        scrollPane = new JScrollPane();
        contentPanel = new JPanel();
        headerPanel = new JPanel();
        headerDateLabel = new JLabel();
        behalfSpacer = new JLabel();
        behalfLabel = new JLabel();
        firstBodyArea = new JTextArea();
        bodyDateLabel = new JLabel();
        secondBodyArea = new JTextArea();
        secondUserNameLabel = new JLabel();
        secondTimeLabel = new JLabel();
        secondStatusLabel = new JLabel();
        bottomSpacer = new JLabel();
        replyScrollPane = new JScrollPane();
        replyPanel = new JPanel();
        replyDateLabel = new JLabel();
        replyBodyArea = new JTextArea();

        // This layout uses a 3-pixel top and bottom and a 6-pixel left and right margin, unlike
        // the constructor's 1,1,1,3.
        setBorder(BorderFactory.createEmptyBorder(3,6,3,6));
        setLayout(new GridBagLayout());

        userNameLabel.setText("userName");
        userNameLabel.setVerifyInputWhenFocusTarget(false);
        GridBagConstraints gridBagConstraints;
        gridBagConstraints = new GridBagConstraints();
        // The user name spans two columns here, covering the icon and name columns that the
        // constructor fills separately.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.ipadx = 6;
        gridBagConstraints.ipady = 6;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        this.add(userNameLabel,gridBagConstraints);

        timeLabel.setText("2007-05-01 19:00:00");
        timeLabel.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 6;
        gridBagConstraints.ipady = 6;
        this.add(timeLabel,gridBagConstraints);

        statusLabel.setText("approval status");
        statusLabel.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 6;
        gridBagConstraints.ipady = 6;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        this.add(statusLabel,gridBagConstraints);

        spacerLabel.setText("      ");
        gridBagConstraints = new GridBagConstraints();
        this.add(spacerLabel,gridBagConstraints);

        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));

        headerPanel.setAlignmentX(0);
        headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.X_AXIS));

        headerDateLabel.setHorizontalAlignment(SwingConstants.LEFT);
        headerDateLabel.setText("2007-05-01 19:00:00");
        headerDateLabel.setVerifyInputWhenFocusTarget(false);
        headerPanel.add(headerDateLabel);

        // Two spaces of label text stand in for the constructor's 5-pixel rigid area between the
        // date and the name label.
        behalfSpacer.setText("  ");
        headerPanel.add(behalfSpacer);

        behalfLabel.setText("On Behalf of:");
        headerPanel.add(behalfLabel);

        contentPanel.add(headerPanel);

        contentPanel.add(firstBodyArea);

        bodyDateLabel.setHorizontalAlignment(SwingConstants.LEFT);
        bodyDateLabel.setText("2007-05-01 19:00:00");
        bodyDateLabel.setVerifyInputWhenFocusTarget(false);
        contentPanel.add(bodyDateLabel);

        contentPanel.add(secondBodyArea);

        // Here the notes content is wrapped in the scroll pane's viewport, and the scroll pane,
        // not the panel, is added to the grid.
        scrollPane.setViewportView(contentPanel);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        this.add(scrollPane, gridBagConstraints);

        secondUserNameLabel.setText("userName");
        secondUserNameLabel.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new GridBagConstraints();
        // This second entry row repeats the first one's constraints, so its cells line up in the
        // same columns.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.ipadx = 6;
        gridBagConstraints.ipady = 6;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        this.add(secondUserNameLabel,gridBagConstraints);

        secondTimeLabel.setText("2007-05-01 19:00:00");
        secondTimeLabel.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 6;
        gridBagConstraints.ipady = 6;
        this.add(secondTimeLabel,gridBagConstraints);

        secondStatusLabel.setText("approval status");
        secondStatusLabel.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 6;
        gridBagConstraints.ipady = 6;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        this.add(secondStatusLabel,gridBagConstraints);

        bottomSpacer.setText("      ");
        gridBagConstraints = new GridBagConstraints();
        // As in the constructor, this spacer takes all spare height so that the rows above stay
        // packed at the top.
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.weighty = 1.0;
        this.add(bottomSpacer,gridBagConstraints);

        // With both scroll bars set to never appear, the reply pane shows no bars, and content
        // larger than its view is clipped.
        replyScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        replyScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

        replyPanel.setLayout(new BoxLayout(replyPanel, BoxLayout.Y_AXIS));

        replyDateLabel.setHorizontalAlignment(SwingConstants.LEFT);
        replyDateLabel.setText("2007-05-01 19:00:00");
        replyDateLabel.setVerifyInputWhenFocusTarget(false);
        replyPanel.add(replyDateLabel);

        replyPanel.add(replyBodyArea);

        replyScrollPane.setViewportView(replyPanel);

        gridBagConstraints = new GridBagConstraints();
        // The reply block ends its own row and fills the width, with no ipadx, unlike the notes
        // block above.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        this.add(replyScrollPane, gridBagConstraints);
    }
}
