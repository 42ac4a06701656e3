/*
 * Lays out one grid row per ApprovalRecord: a status icon, the principal's icon and name, the date
 * and the status text, then adds a spacer that takes the leftover height so the rows stay at the
 * top. A single GridBagConstraints object is changed before each add. Because GridBagLayout copies
 * the constraints when a component is added, later changes do not affect earlier cells.
 */
package com.valvonex.bitmapview.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public final class ApprovalSummaryPanel extends JPanel 
{
	/** Constructor
	 * @param records approval records, one row each
	 */
	public ApprovalSummaryPanel (Vector records)
	{
        // Define component layout
        setLayout(new GridBagLayout());
        
        // A 3-pixel top margin, with 1 pixel on the other sides.
        setBorder(new EmptyBorder(new Insets(3, 1, 1, 1)));

        // The 6-pixel internal padding and the WEST anchor apply to every cell, the spacer
        // included.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 6;
        gridBagConstraints.ipady = 6;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        
        JComponent label;
        JComponent icon;
        
        for (int i = 0; i < records.size(); i++)
        {
        	ApprovalRecord record = (ApprovalRecord) records.get(i);
            
            // Load the icon
            icon = new JLabel();
            ((JLabel) icon).setIcon(DocumentPage.loadIconSmall(record.statusId, this));
            ((JLabel) icon).setText("");
            ((JLabel) icon).setToolTipText(record.getTooltip());
            ((JLabel) icon).setVerifyInputWhenFocusTarget(false);
            ((JLabel) icon).setVerticalAlignment(JLabel.TOP);
            
            // Configure status icon
            gridBagConstraints.weightx = 0.0;
            // Reset on each pass, because the previous status cell left weightx at 1.0 and
            // gridwidth at REMAINDER.
            gridBagConstraints.gridwidth = 1;
            this.add(icon, gridBagConstraints);

            // Role icon
            label = new JLabel();
            ((JLabel) label).setIcon(DocumentPage.loadIconSmall((record.principal).getType(), this));
            ((JLabel) label).setText(record.principal.getName());
            ((JLabel) label).setToolTipText(record.principal.getHtmlDescription());
            ((JLabel) label).setVerifyInputWhenFocusTarget(false);
            ((JLabel) label).setVerticalAlignment(JLabel.TOP);
            gridBagConstraints.weightx = 0.0;
            gridBagConstraints.gridwidth = 1;
            this.add(label, gridBagConstraints);

            // Date
            label = new JLabel();
            ((JLabel) label).setText(record.date.toString());
            ((JLabel) label).setToolTipText(record.date.toString());
            ((JLabel) label).setVerifyInputWhenFocusTarget(false);
            ((JLabel) label).setVerticalAlignment(JLabel.TOP);
            // The date cell reuses the role label's weightx 0 and gridwidth 1.
            this.add(label, gridBagConstraints);

            // Status
            label = new JLabel();
            ((JLabel) label).setText(record.status);
            ((JLabel) label).setToolTipText(record.status);
            ((JLabel) label).setVerifyInputWhenFocusTarget(false);
            ((JLabel) label).setVerticalAlignment(JLabel.TOP);
            // The status cell gets all the extra width and ends the row.
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
            this.add(label, gridBagConstraints);
        }

        // Spacer
        label = new JLabel();
        ((JLabel) label).setText("  ");
        // The spacer starts a new row as one column with weighty 1.0 and vertical fill; with no
        // records it is the panel's only child.
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;

        this.add(label, gridBagConstraints);
	}
}
