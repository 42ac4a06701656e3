/*
 * Builds a read-only history panel from a vector of events, laid out with GridBagLayout. For each
 * event the constructor adds one row of date, user and status labels, where the status label ends
 * the row and takes all extra width; if the event has notes, a second row follows with a blank
 * spacer cell and a stack of non-editable text panes. A spacer after the last event takes all
 * extra height, so the rows stay packed at the top. An empty vector gives a panel holding nothing
 * inside its border.
 */
package com.valvonex.bitmapview.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTextPane;

public final class ReviewPanel extends JPanel{

    /** Creates new form ReviewPanel */
    public ReviewPanel(Vector events) {
        // Every element of events must be a LegendEntry and every note a ReviewNote, or the casts
        // throw ClassCastException; a null vector throws NullPointerException at size(). Each
        // event's date, user and status are used directly and must be non-null.
        setLayout(new GridBagLayout());
        // Insets of 1, 1, 1, 3 leave a slightly wider right margin than the other sides.
        setBorder(new javax.swing.border.EmptyBorder(new java.awt.Insets(1, 1, 1, 3)));
        for (int i = 0; i <events.size(); i++)
        {
            LegendEntry event=(LegendEntry)events.get(i);
            // The label fields are reassigned on every pass, so after the loop they refer only to
            // the last event's components, while the panel keeps all of them.
            dateLabel = new javax.swing.JLabel();
            dateLabel.setText(event.date.toString());
            dateLabel.setToolTipText(event.getDateTooltip());
            dateLabel.setIcon(IconFactory.getIcon(event.dateIcon, this));
            dateLabel.setVerifyInputWhenFocusTarget(false);
            // The date spans two grid columns, so the user label falls in the third column and the
            // status in the fourth; ipadx and ipady add 6 pixels to each label's minimum width and
            // height.
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.ipadx = 6;
            gridBagConstraints.ipady = 6;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            add(dateLabel, gridBagConstraints);
            userLabel = new javax.swing.JLabel();
            userLabel.setText(event.user.getName());
            userLabel.setToolTipText(event.user.getTooltip());
            userLabel.setIcon(IconFactory.getIcon(event.user.getIconName(), this));
            userLabel.setVerifyInputWhenFocusTarget(false);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.ipadx = 6;
            gridBagConstraints.ipady = 6;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            add(userLabel, gridBagConstraints);
            statusLabel = new javax.swing.JLabel();
            statusLabel.setText(event.status);
            statusLabel.setToolTipText(event.getStatusTooltip());
            statusLabel.setVerifyInputWhenFocusTarget(false);
            gridBagConstraints = new GridBagConstraints();
            // REMAINDER ends the row, so the next component starts a new one; weightx 1.0 gives
            // the status column all spare horizontal width.
            gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
            gridBagConstraints.ipadx = 6;
            gridBagConstraints.ipady = 6;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.weightx = 1.0;
            add(statusLabel, gridBagConstraints);
            // && binds tighter than ||, so a spacer is added when the event has notes or when it
            // is the last event, even without notes. Example: with three events and only the first
            // having notes, spacers follow the first and the third.
            if(event.notes!=null&&event.notes.size()>0||i==events.size()-1)
            {
                spacerLabel = new javax.swing.JLabel();
                // Six spaces give the spacer a fixed width in the first grid column, so a notes
                // block starts one column in.
                spacerLabel.setText("      ");
                gridBagConstraints = new GridBagConstraints();
                // Only the last spacer gets weighty 1.0 and vertical fill, so it absorbs all extra
                // panel height and the rows above keep their preferred heights at the top.
                if(i==events.size()-1)
                {
                    gridBagConstraints.weighty=1.0;
                    gridBagConstraints.fill=GridBagConstraints.VERTICAL;
                }
                add(spacerLabel, gridBagConstraints);
            }
            if(event.notes!=null&&event.notes.size()>0)
            {
                // One empty border with no bottom inset is shared by the notes panel and every
                // text pane in it.
                javax.swing.border.Border b=new javax.swing.border.EmptyBorder(new java.awt.Insets(1, 1, 0, 1));
                notesScroll = new javax.swing.JScrollPane();
                notesPanel = new javax.swing.JPanel();
                // A Y-axis BoxLayout stacks the note panes vertically in note order.
                notesPanel.setLayout(new javax.swing.BoxLayout(notesPanel, javax.swing.BoxLayout.Y_AXIS));
                notesPanel.setBorder(b);
                for (int j = 0; j < event.notes.size(); j++)
                {
                    ReviewNote note=(ReviewNote)event.notes.get(j);
                    JTextPane pane = new JTextPane();
                    pane.setBorder(b);
                    pane.setText(note.text);
                    // Alignment 0.0 lines each pane up on the left edge of the box.
                    pane.setAlignmentX(0.0f);
                    pane.setEditable(false);
                    notesPanel.add(pane);
                }
                // The notes panel ends its row and fills horizontally across the columns after the
                // spacer; NORTHEAST keeps it at the top when its cell is taller.
                gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
                gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
                gridBagConstraints.ipadx = 3;
                gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
                add(notesPanel, gridBagConstraints);
            }
        }
    }
    /**
     * Builds a fixed two-entry layout with placeholder text, following the same constraint pattern
     * as the constructor, except that each notes panel sits inside a scroll pane and the outer
     * border is 3, 6, 3, 6.
     */
    private void initComponents() {
        dateLabel = new javax.swing.JLabel();
        userLabel = new javax.swing.JLabel();
        statusLabel = new javax.swing.JLabel();
        spacerLabel = new javax.swing.JLabel();
        notesScroll = new javax.swing.JScrollPane();
        notesPanel = new javax.swing.JPanel();
        notesArea = new javax.swing.JTextArea();
        dateLabel2 = new javax.swing.JLabel();
        userLabel2 = new javax.swing.JLabel();
        statusLabel2 = new javax.swing.JLabel();
        spacerLabel2 = new javax.swing.JLabel();
        notesScroll2 = new javax.swing.JScrollPane();
        notesPanel2 = new javax.swing.JPanel();
        notesArea2 = new javax.swing.JTextArea();
        setLayout(new java.awt.GridBagLayout());
        setBorder(new javax.swing.border.EmptyBorder(new java.awt.Insets(3, 6, 3, 6)));
        dateLabel.setText("2007-05-01 19:00:00");
        dateLabel.setVerifyInputWhenFocusTarget(false);
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.ipadx = 6;
        gridBagConstraints.ipady = 6;
        add(dateLabel, gridBagConstraints);
        userLabel.setText("userName");
        userLabel.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 6;
        gridBagConstraints.ipady = 6;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        add(userLabel, gridBagConstraints);
        statusLabel.setText("approval status");
        statusLabel.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 6;
        gridBagConstraints.ipady = 6;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        add(statusLabel, gridBagConstraints);
        spacerLabel.setText("      ");
        add(spacerLabel, new java.awt.GridBagConstraints());
        notesPanel.setLayout(new javax.swing.BoxLayout(notesPanel, javax.swing.BoxLayout.Y_AXIS));
        notesArea.setText("asasmasm\u00e6asm");
        notesArea.setAlignmentX(0.0F);
        notesPanel.add(notesArea);
        notesScroll.setViewportView(notesPanel);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
        add(notesScroll, gridBagConstraints);
        dateLabel2.setText("2007-05-01 19:00:00");
        dateLabel2.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.ipadx = 6;
        gridBagConstraints.ipady = 6;
        add(dateLabel2, gridBagConstraints);
        userLabel2.setText("userName");
        userLabel2.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 6;
        gridBagConstraints.ipady = 6;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        add(userLabel2, gridBagConstraints);
        statusLabel2.setText("approval status");
        statusLabel2.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 6;
        gridBagConstraints.ipady = 6;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        add(statusLabel2, gridBagConstraints);
        spacerLabel2.setText("      ");
        gridBagConstraints = new java.awt.GridBagConstraints();
        // As in the constructor, the trailing spacer takes all vertical slack.
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.weighty = 1.0;
        add(spacerLabel2, gridBagConstraints);
        notesPanel2.setLayout(new javax.swing.BoxLayout(notesPanel2, javax.swing.BoxLayout.Y_AXIS));
        notesArea2.setText("asasmasm\u00e6asm");
        notesArea2.setAlignmentX(0.0F);
        notesPanel2.add(notesArea2);
        notesScroll2.setViewportView(notesPanel2);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
        add(notesScroll2, gridBagConstraints);
    }
    private javax.swing.JLabel dateLabel;
    private javax.swing.JLabel dateLabel2;
    private javax.swing.JLabel spacerLabel;
    private javax.swing.JLabel spacerLabel2;
    private javax.swing.JLabel statusLabel;
    private javax.swing.JLabel statusLabel2;
    private javax.swing.JLabel userLabel;
    private javax.swing.JLabel userLabel2;
    private javax.swing.JPanel notesPanel;
    private javax.swing.JPanel notesPanel2;
    private javax.swing.JScrollPane notesScroll;
    private javax.swing.JScrollPane notesScroll2;
    private javax.swing.JTextArea notesArea;
    private javax.swing.JTextArea notesArea2;
}
