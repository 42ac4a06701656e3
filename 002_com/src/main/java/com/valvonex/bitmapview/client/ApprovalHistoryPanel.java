/*
 * Builds a read-only grid that shows approval records. Each ApprovalRecord in the given Vector
 * gets one row: a status icon, the principal's icon and name, a date and a status text. When the
 * record has comments, a full-width block of comment headers and texts follows the row. In
 * GridBagLayout the status label ends each row with REMAINDER, so the next component starts a new
 * row. A spacer label follows every record that has comments and also the last record, and the
 * last spacer takes the spare height so that all rows stay at the top. The label and panel fields
 * are reused as scratch references and end up pointing at the last component of their kind that
 * was built.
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
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public final class ApprovalHistoryPanel extends JPanel
{
	/**
	 * separatorLabel, bottomGapLabel, commentArea and every field whose name starts with sample
	 * are assigned only in buildPreview.
	 */
	private JLabel separatorLabel;
	private JLabel gapLabel;
	private JLabel bottomGapLabel;
	
	private JLabel statusLabel;
	private JLabel sampleStatusLabel;
	
	private JLabel sampleDateLabel;
	private JLabel sampleBehalfDateLabel;
	private JLabel sampleTimeLabel;
	
	private JLabel roleLabel;
	private JLabel dateLabel;
	private JLabel sampleDateLabel2;
	private JLabel userNameLabel;
	private JLabel sampleUserNameLabel;
	private JPanel entriesPanel;
	private JPanel entryHeaderPanel;
	private JPanel sampleEntriesPanel;
	private JScrollPane entriesScrollPane;
	private JScrollPane sampleScrollPane;
	private JTextArea commentArea;
	private JTextArea sampleCommentArea;
	private JTextArea sampleCommentArea2;

	/**
	 * Every element of entries must be an ApprovalRecord, or the cast throws ClassCastException;
	 * an empty Vector leaves the panel with only its layout and border, since no spacer is added.
	 */
	public ApprovalHistoryPanel(Vector entries)
    {
		// Declared outside the record loop; the inner comment loop resets it to 0 for each record.
		int comment;
		
    	//---------------------------
    	// Layout the component
    	//---------------------------
        
    	// Configure the container panel
        this.setLayout(new GridBagLayout());        
        // Margin of 1 pixel on top, left and bottom and 3 pixels on the right.
        this.setBorder(new EmptyBorder(new Insets(1, 1, 1, 3)))
        ;        
        //---------------------------
    	// Build each line in the header
    	//---------------------------
        for (int i = 0; i < entries.size(); i++)
        {
        	// The cast fixes the element type; entries may not hold other objects.
        	ApprovalRecord entry = (ApprovalRecord) entries.get(i);
        	
            // Configure status icon
            userNameLabel = new JLabel();
            // Empty text so this first cell shows only the status icon, with the record's tooltip
            // as its explanation.
            userNameLabel.setText("");
            userNameLabel.setToolTipText(entry.getTooltip());
            userNameLabel.setIcon(DocumentPage.loadIconSmall(entry.statusId, this));

            // With verification off, clicking this label does not run the input verifier of the
            // component that currently has focus.
            userNameLabel.setVerifyInputWhenFocusTarget(false);
            
            // ipadx and ipady of 6 add 6 pixels to the label's minimum width and height; gridwidth
            // 1 keeps it in the first column of the row.
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridwidth = 1;
            gridBagConstraints.ipadx = 6;
            gridBagConstraints.ipady = 6;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
       
            this.add(userNameLabel, gridBagConstraints);
        	
        	// Configure userName column icon and text
            userNameLabel = new JLabel();
            userNameLabel.setText(entry.principal.getName());
            userNameLabel.setToolTipText(entry.principal.getHtmlDescription());
            // The icon is chosen by the principal's type, so user and group principals can show
            // different images.
            userNameLabel.setIcon(DocumentPage.loadIconSmall(entry.principal.getType(), this));
 
            userNameLabel.setVerifyInputWhenFocusTarget(false);
            
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridwidth = 1;
            gridBagConstraints.ipadx = 6;
            gridBagConstraints.ipady = 6;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
       
            this.add(userNameLabel, gridBagConstraints);


            // Configure date column text
            dateLabel = new JLabel();
            dateLabel.setText(entry.date.toString());
            dateLabel.setToolTipText(entry.date.toString());
            dateLabel.setVerifyInputWhenFocusTarget(false);
            
            // No anchor is set, so the date stays centered in its cell, unlike the WEST-anchored
            // cells around it.
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.ipadx = 6;
            gridBagConstraints.ipady = 6;

            this.add(dateLabel, gridBagConstraints);
            
            // Configure status column text
            statusLabel = new JLabel();
            statusLabel.setText(entry.status);
            statusLabel.setToolTipText(entry.getStatusTooltip());
            statusLabel.setVerifyInputWhenFocusTarget(false);
            
            gridBagConstraints = new GridBagConstraints();
            // weightx 1.0 gives this column all extra horizontal width; for example, if the panel
            // is 100 pixels wider than needed, the status column gets those 100 pixels.
            gridBagConstraints.weightx = 1.0;
            // REMAINDER ends the grid row, so the next component added starts a new row.
            gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
            gridBagConstraints.ipadx = 6;
            gridBagConstraints.ipady = 6;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            
            this.add(statusLabel, gridBagConstraints);
            
            // Add spacer between records
            if ((entry.comments != null && entry.comments.size() > 0) || (i == entries.size() - 1))
            {
                // Configure spacer
                gapLabel = new JLabel();
                // Blank text gives the spacer the width of six spaces and the height of one text
                // line.
                gapLabel.setText("      ");
                
                GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
                // Only the last record's spacer gets weighty, so the extra height goes to one row
                // at the bottom.
                if (i == entries.size() - 1)
                {
                	// Last spacer takes up the remaining vertical space
                	gridBagConstraints2.weighty = 1.0;
                	// Fill VERTICAL with weighty 1.0 absorbs the leftover height, so every row
                	// above it keeps its preferred height and stays at the top.
                	gridBagConstraints2.fill = GridBagConstraints.VERTICAL;
                }
                // The spacer is the first cell of a new row, and the comment block added below
                // shares that row, so the comments start one column in, under the name column. For
                // example, with records A (comments), B (none) and C (last, none), A gets a spacer
                // next to its comments, B gets nothing and C gets a spacer that fills the height.
                this.add(gapLabel, gridBagConstraints2);
            }
            
            //------------------
            // Create comment lines
            //------------------
            if (entry.comments!= null && entry.comments.size() > 0)
            {          
            	// One border instance, with no bottom inset, is shared by the comment panel, each
            	// date label and each text pane.
            	Border border = new EmptyBorder(new Insets(1, 1, 0, 1));
                
        		entriesScrollPane = new JScrollPane();
                
        		entriesPanel = new JPanel();
                // Y_AXIS stacks the children top to bottom: each comment adds a header panel and
                // then its text pane, so two comments give four children.
                entriesPanel.setLayout(new BoxLayout(entriesPanel, BoxLayout.Y_AXIS));
                entriesPanel.setBorder(border);

            	for (comment = 0; comment < entry.comments.size(); comment++)
            	{
            		// Every element of entry.comments must be a CommentEntry, or the cast fails.
            		CommentEntry approvalComment = (CommentEntry) entry.comments.get(comment);
            		
                	// date cell
            		sampleDateLabel = new JLabel();
            		JTextPane commentPane = new JTextPane ();
            		sampleDateLabel.setBorder(border);
            		sampleDateLabel.setHorizontalAlignment(JLabel.LEFT);
            		sampleDateLabel.setText(approvalComment.date.toString());
            		sampleDateLabel.setVerifyInputWhenFocusTarget(false);
            		
                    entryHeaderPanel = new JPanel();
                    // BoxLayout Y_AXIS aligns children by alignmentX; the header and the text pane
                    // (set again below) both use 0 so their left edges line up.
                    entryHeaderPanel.setAlignmentX(0.0F);
                    entryHeaderPanel.setLayout(new BoxLayout(entryHeaderPanel, BoxLayout.X_AXIS));
                    
                    entryHeaderPanel.add(sampleDateLabel);

                    // The rigid area adds a fixed 5-pixel horizontal gap and also makes the header
                    // row at least 10 pixels high.
                    entryHeaderPanel.add(Box.createRigidArea(new Dimension(5,10)));
                    
                    // Now add supplementary role info
                    if (!(entry.principal instanceof GroupPrincipal) && 
                    	entry.principal == approvalComment.author)
                    {
                    	// Reached only when the record's principal is not a group and is the same
                    	// object (reference equality) as the comment's author. Approvers are
                    	// listed only when there is more than one, or exactly one that is a group.
                    	// For example, [groupX] shows "For:" then groupX, while [userY] or a null
                    	// list adds nothing after the date.
                    	if (entry.approvers != null)
                    	{
                    		if (entry.approvers.size() > 1 || 
                    			(entry.approvers.size() == 1 && ((Principal) entry.approvers.get(0)) instanceof GroupPrincipal))
                    		{
		                        // Configure separator text                	
		                        roleLabel = new JLabel();
		                        // This text is a literal, not looked up through Messages.
		                        roleLabel.setText("For:");
		                        
		                        entryHeaderPanel.add(roleLabel);

		                    	// Now add supplementary role info
		                    	for (int r = 0; r < entry.approvers.size(); r++)
		                    	{
		                    		// Each approver gets its own 5-pixel gap and a label with its
		                    		// name, tooltip and type-based icon; elements must be
		                    		// Principal instances.
		                    		Principal p = (Principal) entry.approvers.get(r);
		                    		entryHeaderPanel.add(Box.createRigidArea(new Dimension(5,10)));
		
		                            roleLabel = new JLabel();
		                            roleLabel.setText(p.getName());
		                            roleLabel.setToolTipText(p.getHtmlDescription());
		                            roleLabel.setIcon(DocumentPage.loadIconSmall(p.getType(), this));
		                            
		                            entryHeaderPanel.add(roleLabel);
		                    	}
                    		}
                    	}
                    }
                    else
                    {
                        // Configure separator text                	
                        roleLabel = new JLabel();
                        // Reached when the record's principal is a group or the comment's author
                        // is a different object: the header shows "By:" and the author.
                        roleLabel.setText("By:");
                        entryHeaderPanel.add(roleLabel);
                        entryHeaderPanel.add(Box.createRigidArea(new Dimension(5,10)));

                        roleLabel = new JLabel();
                        roleLabel.setText(approvalComment.author.getName());
                        roleLabel.setToolTipText(approvalComment.author.getHtmlDescription());
                        // The icon name is fixed to "user", whatever the author's type.
                        roleLabel.setIcon(DocumentPage.loadIconSmall("user", this));
                        
                        entryHeaderPanel.add(roleLabel);
                    }
                    // The header is added before the text pane, so the comment text appears
                    // beneath its date and role line.
                    entriesPanel.add(entryHeaderPanel);

                    // text
            		commentPane.setBorder(border);
                    commentPane.setText(approvalComment.text);
                    commentPane.setAlignmentX(0.0F);
                    // Non-editable panes still allow selecting and copying the text.
                    commentPane.setEditable(false);
                    entriesPanel.add(commentPane);
            	}
            	
            	entriesScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
            	
                gridBagConstraints = new GridBagConstraints();
                // REMAINDER ends the row after the spacer cell, and fill HORIZONTAL stretches the
                // comment block across all the remaining columns.
                gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
                gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
                gridBagConstraints.ipadx = 3;
                // The anchor matters only when the cell is taller than the block, for example on
                // the last record's row, where the spacer takes the spare height.
                gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
                this.add(entriesPanel, gridBagConstraints);
            }
        } // end for each header line
    }

    /**
     * This method is not used for live display
     */
    @SuppressWarnings("unused")
	private void buildPreview()
    {
        //---------------------------
    	// View preview
    	//---------------------------
        userNameLabel = new JLabel();
        dateLabel = new JLabel();
        statusLabel = new JLabel();
        gapLabel = new JLabel();
        entriesScrollPane = new JScrollPane();
        entriesPanel = new JPanel();
        entryHeaderPanel = new JPanel();
        sampleDateLabel = new JLabel();
        separatorLabel = new JLabel();
        roleLabel = new JLabel();
        commentArea = new JTextArea();
        sampleBehalfDateLabel = new JLabel();
        sampleCommentArea = new JTextArea();
        sampleUserNameLabel = new JLabel();
        sampleDateLabel2 = new JLabel();
        sampleStatusLabel = new JLabel();
        bottomGapLabel = new JLabel();
        sampleScrollPane = new JScrollPane();
        sampleEntriesPanel = new JPanel();
        sampleTimeLabel = new JLabel();
        sampleCommentArea2 = new JTextArea();
        
        // The preview uses a wider 3,6,3,6 empty border than the live 1,1,1,3.
        setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
        setLayout(new GridBagLayout());
        //------------------------
        // Sample row
        //------------------------

        userNameLabel.setText("userName");
        userNameLabel.setVerifyInputWhenFocusTarget(false);
        
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // gridwidth 2 lets the single sample name label cover the two columns that the live status
        // icon and name labels take.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.ipadx = 6;
        gridBagConstraints.ipady = 6;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        
        this.add(userNameLabel, gridBagConstraints);

        dateLabel.setText("2007-05-01 19:00:00");
        dateLabel.setVerifyInputWhenFocusTarget(false);
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 6;
        gridBagConstraints.ipady = 6;
        this.add(dateLabel, gridBagConstraints);

        statusLabel.setText("approval status");
        statusLabel.setVerifyInputWhenFocusTarget(false);
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 6;
        gridBagConstraints.ipady = 6;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        
        this.add(statusLabel, gridBagConstraints);
        
        gapLabel.setText("      ");

        // Default constraints place the spacer as the first cell of a new row, beside the entries
        // block, as in the live layout.
        this.add(gapLabel, new GridBagConstraints());
        
        entriesScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

        
        entriesPanel.setLayout(new BoxLayout(entriesPanel, BoxLayout.Y_AXIS));

        entryHeaderPanel.setAlignmentX(0.0F);
        entryHeaderPanel.setLayout(new BoxLayout(entryHeaderPanel, BoxLayout.X_AXIS));
        
        sampleDateLabel.setHorizontalAlignment(SwingConstants.LEFT);
        sampleDateLabel.setText("2007-05-01 19:00:00");
        sampleDateLabel.setVerifyInputWhenFocusTarget(false);
        entryHeaderPanel.add(sampleDateLabel);

        separatorLabel.setText("  ");
        entryHeaderPanel.add(separatorLabel);

        roleLabel.setText("On Behalf of:");
        entryHeaderPanel.add(roleLabel);
        entriesPanel.add(entryHeaderPanel);

        
        entriesPanel.add(commentArea);


        sampleBehalfDateLabel.setHorizontalAlignment(SwingConstants.LEFT);
        sampleBehalfDateLabel.setText("2007-05-01 19:00:00");
        sampleBehalfDateLabel.setVerifyInputWhenFocusTarget(false);
        entriesPanel.add(sampleBehalfDateLabel);

        
        entriesPanel.add(sampleCommentArea);

        
        // In the preview the entries panel sits inside the scroll pane's viewport, and the scroll
        // pane fills the grid cell.
        entriesScrollPane.setViewportView(entriesPanel);
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        this.add(entriesScrollPane, gridBagConstraints);

        //------------------------
        // Sample row 2
        //------------------------
        
        sampleUserNameLabel.setText("userName");
        sampleUserNameLabel.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.ipadx = 6;
        gridBagConstraints.ipady = 6;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        this.add(sampleUserNameLabel, gridBagConstraints);

        sampleDateLabel2.setText("2007-05-01 19:00:00");
        sampleDateLabel2.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 6;
        gridBagConstraints.ipady = 6;
        this.add(sampleDateLabel2, gridBagConstraints);

        sampleStatusLabel.setText("approval status");
        sampleStatusLabel.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 6;
        gridBagConstraints.ipady = 6;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        this.add(sampleStatusLabel, gridBagConstraints);
        
        bottomGapLabel.setText("      ");

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.weighty = 1.0;
        // Like the live last spacer, this one absorbs the leftover height so the sample rows stay
        // at the top.
        this.add(bottomGapLabel, gridBagConstraints);

        
        sampleScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // With both scrollbars hidden, the scroll pane shows only its view inside its border.
        sampleScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        
        sampleEntriesPanel.setLayout(new BoxLayout(sampleEntriesPanel, BoxLayout.Y_AXIS));
        sampleTimeLabel.setHorizontalAlignment(SwingConstants.LEFT);
        sampleTimeLabel.setText("2007-05-01 19:00:00");
        sampleTimeLabel.setVerifyInputWhenFocusTarget(false);
        sampleEntriesPanel.add(sampleTimeLabel);

        sampleEntriesPanel.add(sampleCommentArea2);

        sampleScrollPane.setViewportView(sampleEntriesPanel);
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        this.add(sampleScrollPane, gridBagConstraints);
    }
}
