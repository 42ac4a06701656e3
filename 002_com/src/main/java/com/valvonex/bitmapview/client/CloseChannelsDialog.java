/*
 * Builds a modal dialog with a multi-select channel list, select all, select none, OK and cancel
 * buttons, and a wrapped message above the list. Small listener classes are handed this dialog and
 * work on its package-visible list and public result fields directly. OK stores the selected
 * values, while cancel or the window's close button sets cancelled; each then hides and disposes
 * the dialog. Because the dialog is modal, setVisible(true) blocks the caller until one of those
 * listeners closes it, after which the caller reads selectedValues or cancelled.
 */
package com.valvonex.bitmapview.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

import com.valvonex.core.Messages;

/**
 * This class implements a dialog to specify which channels to close.
 */
public final class CloseChannelsDialog extends JDialog {

  /**
   * Package-visible so the listeners can read and change the selection directly.
   */
  JList channelList;

  private JPanel contentPanel;
  private JScrollPane scrollPane;
  private JPanel buttonPanel;
  private JButton selectAllButton;
  private JButton selectNoneButton;
  private JButton okButton;
  private JButton cancelButton;
  private JTextArea messageArea;
  
  /**
   * Creates a new CloseChannelsDialog instance
   */
  public CloseChannelsDialog (Vector channels, Frame parent, boolean includeFileName, boolean isAlpha) {

    // Modal, so showing the dialog blocks until a listener hides it.
    super (parent, true);
    setTitle (Messages.getMessage ("CloseChannelsTitle"));

    contentPanel = new JPanel ();
    scrollPane = new JScrollPane ();
    channelList = new JList ();
    buttonPanel = new JPanel ();
    selectAllButton = new JButton ();
    selectNoneButton = new JButton ();
    okButton = new JButton ();
    cancelButton = new JButton ();
    messageArea = new JTextArea ();

    addWindowListener (new CloseWindowListener (this));

    contentPanel.setLayout (new BorderLayout ());
    contentPanel.setBorder (new EmptyBorder (new Insets (5, 5, 5, 5)));

    channelList.setSelectionMode (ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    scrollPane.setViewportView (channelList);
    scrollPane.setPreferredSize (new Dimension (350, 280));
    contentPanel.add (scrollPane, BorderLayout.CENTER);

    selectAllButton.addActionListener (new SelectAllListener (this));
    selectNoneButton.addActionListener (new SelectNoneListener (this));
    okButton.addActionListener (new OkListener (this));
    cancelButton.addActionListener (new CancelListener (this));
    buttonPanel.add (selectAllButton);
    buttonPanel.add (selectNoneButton);
    buttonPanel.add (okButton);
    buttonPanel.add (cancelButton);
    contentPanel.add (buttonPanel, BorderLayout.SOUTH);

    contentPanel.add (messageArea, BorderLayout.NORTH);

    this.getContentPane ().add (contentPanel, BorderLayout.CENTER);
    
    //========================================
    
    selectAllButton.setText (Messages.getMessage ("SelectAllButton"));
    selectNoneButton.setText (Messages.getMessage ("SelectNoneButton"));
    okButton.setText (Messages.getMessage ("OkButton"));
    cancelButton.setText (Messages.getMessage ("CancelButton"));

    messageArea.setLineWrap (true);
    messageArea.setWrapStyleWord (true);
    messageArea.setEditable (false);
    // Takes a plain label's background so the read-only text area looks like a label.
    messageArea.setBackground (new JLabel ().getBackground ());
    messageArea.setText (Messages.getMessage ("CloseChannelsText"));

    // With a null vector the list stays empty.
    if (channels != null) {
      channelList.setListData (channels);
    }

    ColorCellRenderer cr = new ColorCellRenderer (includeFileName);
    cr.setPreferredSize (new Dimension (100, 16));
    channelList.setCellRenderer (cr);
    // Attached after the data is set, so the listener only sees selection changes on the filled
    // list.
    channelList.addListSelectionListener (new ChannelSelectionListener (this));

    // Sets the initial colors. With nothing selected, select none is dimmed; with an empty list
    // both are dimmed, since 0 selected equals the size of 0.
    updateButtonColors ();

    this.pack ();

  }

  //==============================================

  /**
   * The object array containing the selected channels when the DIALOG:OK button has been pressed.
   */
  public Object[] selectedValues = null;

  /**
   * True if the CANCEL button has been pressed, false otherwise.
   */
  public boolean cancelled = false;

  //==============================================

  final void updateButtonColors () {
    // Dims select all when every entry is selected and select none when none is, using the OK
    // button's foreground as the normal color. Only the color changes; both buttons stay
    // clickable.
    selectAllButton.setForeground (channelList.getSelectedValues ().length == channelList.getModel ().getSize () ? Theme.getDisabledColor () : okButton.getForeground ());
    selectNoneButton.setForeground (channelList.getSelectedValues ().length == 0 ? Theme.getDisabledColor () : okButton.getForeground ());
  }

  /**
   * Repeats the constructor's component building and wiring. Calling it creates fresh components
   * and adds another window listener and another content panel.
   */
  private void initComponents () {
    contentPanel = new JPanel ();
    scrollPane = new JScrollPane ();
    channelList = new JList ();
    buttonPanel = new JPanel ();
    selectAllButton = new JButton ();
    selectNoneButton = new JButton ();
    okButton = new JButton ();
    cancelButton = new JButton ();
    messageArea = new JTextArea ();

    addWindowListener (new CloseWindowListener (this));

    contentPanel.setLayout (new BorderLayout ());
    contentPanel.setBorder (new EmptyBorder (new Insets (5, 5, 5, 5)));

    channelList.setSelectionMode (ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    scrollPane.setViewportView (channelList);
    scrollPane.setPreferredSize (new Dimension (350, 280));
    contentPanel.add (scrollPane, BorderLayout.CENTER);

    selectAllButton.addActionListener (new SelectAllListener (this));
    selectNoneButton.addActionListener (new SelectNoneListener (this));
    okButton.addActionListener (new OkListener (this));
    cancelButton.addActionListener (new CancelListener (this));
    buttonPanel.add (selectAllButton);
    buttonPanel.add (selectNoneButton);
    buttonPanel.add (okButton);
    buttonPanel.add (cancelButton);
    contentPanel.add (buttonPanel, BorderLayout.SOUTH);

    contentPanel.add (messageArea, BorderLayout.NORTH);

    this.getContentPane ().add (contentPanel, BorderLayout.CENTER);
  }

  private void selectAll () {
    channelList.setSelectionInterval (0, channelList.getModel ().getSize () - 1);
  }

  private void selectNone () {
    channelList.clearSelection ();
  }

  private void confirmSelection () {
    // Same effect as the OK listener: record the selection, then hide and dispose.
    selectedValues = channelList.getSelectedValues ();
    setVisible (false);
    dispose ();
  }

  private void cancel () {
    // Same effect as the cancel listener.
    cancelled = true;
    setVisible (false);
    dispose ();
  }

  private void dismiss () {
    // Same effect as the window close listener.
    cancelled = true;
    setVisible (false);
    dispose ();
  }

  private static void showDemo () {
    // Passes a new frame as parent and no channels, so the list shows empty.
    CloseChannelsDialog cd = new CloseChannelsDialog (null, new JFrame (), false, true);
    cd.setVisible (true);
  }

}
