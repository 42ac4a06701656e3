/*
 * Shows a dialog in which the user picks channels from a list to close, with Select All, Select
 * None, OK and Cancel buttons. The constructor builds the widgets and fills the list. It also
 * installs a selection listener that extends each selection change to other channels sharing the
 * same parent path. Results are read from the public fields after the dialog is hidden: cancelled
 * is set by Cancel or by closing the window, and selectedValues holds the selection. The listener
 * also writes selectedValues while the user clicks, so callers must check cancelled before
 * trusting it.
 */
package com.valvonex.bitmapview.client;

public final class CloseChannelsDialog extends javax.swing.JDialog {
    
    /** Creates the dialog listing the given channels */
    public CloseChannelsDialog(java.util.Vector channels, java.awt.Frame parent, boolean htmlLabels, boolean modal) {
        super(parent, modal);
        setTitle(com.valvonex.libndy.Messages.getString("CloseChannelsTitle"));
        // initComponents must run before the button texts and list settings below, because it
        // creates every widget those lines touch.
        initComponents();
        selectAllButton.setText(com.valvonex.libndy.Messages.getString("SelectAllButton"));
        selectNoneButton.setText(com.valvonex.libndy.Messages.getString("SelectNoneButton"));
        okButton.setText(com.valvonex.libndy.Messages.getString("OkButton"));
        cancelButton.setText(com.valvonex.libndy.Messages.getString("CancelButton"));
        infoText.setLineWrap(true);
        infoText.setWrapStyleWord(true);
        infoText.setEditable(false);
        // Copies the background of a fresh JLabel so the read-only text area looks like a label
        // rather than an input field.
        infoText.setBackground(new javax.swing.JLabel().getBackground());
        infoText.setText(com.valvonex.libndy.Messages.getString("CloseChannelsText"));
        // A null vector leaves the list empty, as showDialog does.
        if (channels != null) {
            channelList.setListData(channels);
        }
        com.valvonex.bitmapview.client.ColorListCellRenderer channelRenderer = new com.valvonex.bitmapview.client.ColorListCellRenderer(htmlLabels);
        // The fixed 16-pixel height also sizes each colour swatch, because the renderer builds its
        // icon from this preferred size as 16 by 14 pixels.
        channelRenderer.setPreferredSize(new java.awt.Dimension(100, 16));
        channelList.setCellRenderer(channelRenderer);
        channelList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            // Guards against re-entry: addSelectionInterval and removeSelectionInterval below fire
            // further selection events, which would otherwise run this handler recursively.
            boolean busy = false;
            
            public void valueChanged(javax.swing.event.ListSelectionEvent e) {
                if (!busy) {
                    try {
                        busy = true;
                        // Skips intermediate events during a drag, so propagation and button
                        // updates run once, when the selection settles.
                        if (!e.getValueIsAdjusting()) {
                            for (int i = e.getFirstIndex(); i <= e.getLastIndex(); i++) {
                                // selected is the new state of a changed row; the loops below
                                // bring other channels with a matching parent path to that same
                                // state.
                                boolean selected = channelList.isSelectedIndex(i);
                                selectedValues = channelList.getSelectedValues();

                                // Propagation only happens when some but not all rows are
                                // selected; with an empty or full selection only the button states
                                // are refreshed.
                                if (selectedValues != null && selectedValues.length > 0)
                                {
                                    int size = channelList.getModel().getSize();
                                    if (selectedValues.length < size)
                                    {
                                        // First pass collects the distinct parent paths of all
                                        // rows whose state already equals selected. Example: rows
                                        // A1 and A2 have parent a and row B1 has parent b; the
                                        // user selects A1, so selected is true and the set becomes
                                        // {a}.
                                        java.util.Vector filePaths = new java.util.Vector(selectedValues.length);
                                        for (int j = 0; j < size; j++) {
                                            com.valvonex.bitmapview.client.ColorChannel cc =
                                                (com.valvonex.bitmapview.client.ColorChannel)channelList.getModel().getElementAt(j);
                                            String fp = cc.getParentPath();
                                            if (channelList.isSelectedIndex(j) == selected) {
                                                if (filePaths.contains(fp) == false) {
                                                    filePaths.add(fp);
                                                }
                                            }
                                        }
                                        // Second pass switches each row in the opposite state
                                        // whose parent path is in the set, unless its parent path
                                        // equals its own filePath. Continuing the example, A2 is
                                        // added to the selection while B1 stays unselected.
                                        for (int j = 0; j < size; j++) {
                                            com.valvonex.bitmapview.client.ColorChannel cc =
                                                (com.valvonex.bitmapview.client.ColorChannel)channelList.getModel().getElementAt(j);
                                            String fp = cc.getParentPath();
                                            if (channelList.isSelectedIndex(j) != selected && !fp.equals(cc.filePath)) {
                                                if (filePaths.contains(fp)) {
                                                    if (selected) {channelList.addSelectionInterval(j, j);}
                                                    else          {channelList.removeSelectionInterval(j, j);}
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                            // Apply the changes to the buttons.
                            updateButtonStates();
                        }
                    }
                    finally {
                        // Reset in finally so an exception inside the handler cannot leave the
                        // guard set and silence every later selection event.
                        busy = false;
                    }
                }
            }
        });
        // Sets the initial button colours for whatever selection the list starts with, before the
        // user touches it.
        updateButtonStates();
        pack();
    }
    
    /**
     * Paints a button's text mid-blue when pressing it would change nothing: Select All when every
     * row is selected, Select None when none is; otherwise the button takes the OK button's normal
     * foreground. Example: with 3 rows and 3 selected, only Select All turns blue.
     */
    private void updateButtonStates() {
        selectAllButton.setForeground(channelList.getSelectedValues().length != channelList.getModel().getSize() ? okButton.getForeground() : com.valvonex.bitmapview.client.PPMetalTheme.getMidBlue());
        selectNoneButton.setForeground(channelList.getSelectedValues().length != 0 ? okButton.getForeground() : com.valvonex.bitmapview.client.PPMetalTheme.getMidBlue());
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        mainPanel = new javax.swing.JPanel();
        listScroll = new javax.swing.JScrollPane();
        channelList = new javax.swing.JList();
        buttonPanel = new javax.swing.JPanel();
        selectAllButton = new javax.swing.JButton();
        selectNoneButton = new javax.swing.JButton();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        infoText = new javax.swing.JTextArea();
        
        // Closing from the title bar is handled like Cancel, so cancelled is set before the dialog
        // is disposed.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                com.valvonex.bitmapview.client.CloseChannelsDialog.this.closeWindow();
            }
        });
        
        mainPanel.setLayout(new java.awt.BorderLayout());
        
        mainPanel.setBorder(new javax.swing.border.EmptyBorder(new java.awt.Insets(5, 5, 5, 5)));
        // Multiple interval selection lets the user pick any combination of rows, which both the
        // propagation listener and the Select All interval depend on.
        channelList.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        listScroll.setViewportView(channelList);
        
        listScroll.setPreferredSize(new java.awt.Dimension(350, 280));
        mainPanel.add(listScroll, java.awt.BorderLayout.CENTER);
        
        selectAllButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                com.valvonex.bitmapview.client.CloseChannelsDialog.this.selectAll();
            }
        });
        
        selectNoneButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                com.valvonex.bitmapview.client.CloseChannelsDialog.this.selectNone();
            }
        });
        
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                com.valvonex.bitmapview.client.CloseChannelsDialog.this.confirm();
            }
        });
        
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                com.valvonex.bitmapview.client.CloseChannelsDialog.this.cancel();
            }
        });
        
        buttonPanel.add(selectAllButton);
        buttonPanel.add(selectNoneButton);
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        mainPanel.add(buttonPanel, java.awt.BorderLayout.SOUTH);
        
        mainPanel.add(infoText, java.awt.BorderLayout.NORTH);
        getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);
        
    }
    
    private void selectAll() {
        // Selects rows 0 through size minus 1 as one interval; the change fires the list listener,
        // which also refreshes the button colours.
        channelList.setSelectionInterval(0, channelList.getModel().getSize() - 1);
    }
    
    private void selectNone() {
        channelList.clearSelection();
    }
    
    private void confirm() {
        // Snapshots the selection on OK while cancelled stays false, so callers know this snapshot
        // is the answer.
        selectedValues = channelList.getSelectedValues();
        // Hiding releases a caller blocked in setVisible(true) on a modal dialog; dispose then
        // frees the window's native resources.
        setVisible(false);
        dispose();
    }
    
    private void cancel() {
        // selectedValues keeps whatever the listener last stored; cancelled tells the caller to
        // ignore it.
        cancelled = true;
        setVisible(false);
        dispose();
    }
    
    private void closeWindow() {
        cancelled = true;
        setVisible(false);
        dispose();
    }
    
    private javax.swing.JButton selectAllButton;
    private javax.swing.JButton okButton;
    private javax.swing.JButton selectNoneButton;
    private javax.swing.JButton cancelButton;
    private javax.swing.JList channelList;
    private javax.swing.JScrollPane listScroll;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JTextArea infoText;
    /**
     * Set only by cancel and closeWindow, and read by the caller after the dialog is hidden.
     */
    public boolean cancelled = false;
    /**
     * Null until the first settled selection change or OK; after that, the selected list entries
     * in list order.
     */
    public Object[] selectedValues = null;
    
    private static void showDialog() {
        // Builds a modal dialog with no channels on a new frame and shows it, blocking until it is
        // closed.
        CloseChannelsDialog dlg = new CloseChannelsDialog(null, new javax.swing.JFrame(), false, true);
        dlg.setVisible(true);
    }
}
