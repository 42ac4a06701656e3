/*
 * Shows a list of collections in a dialog and records which one the user picks. The constructor
 * fills and preselects the list, but only after initComponents has built the layout. Pressing OK,
 * double-clicking an entry or closing the window each store the list's selected index in
 * selectedIndex and dispose the dialog. A null vector leaves the list empty and selectedIndex at
 * -1.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.core.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

public final class CollectionDialog extends javax.swing.JDialog {

  /**
   * Index chosen in the list, public so it can be read after the dialog closes; -1 means nothing
   * chosen, which is also what JList reports when no row is selected.
   */
  public int selectedIndex = -1;

  /** Creates new form CollectionDialog */
  public CollectionDialog(Vector collections, Frame parent, boolean modal) {
    super(parent, modal);

    setTitle(Messages.getMessage("CollTitle"));
    // The components must exist before their texts are set below, so initComponents runs first.
    initComponents();
    okButton.setText(Messages.getMessage("OkButton"));
    northLabel.setText(Messages.getMessage("CollText1"));
    southLabel.setText(Messages.getMessage("CollText2"));

    if (collections != null) {
      // Preselects the last entry, e.g. index 2 for three collections; an empty vector gives -1,
      // which leaves nothing selected.
      selectedIndex = collections.size()-1;
      list.setListData(collections);
      list.setSelectedIndex(selectedIndex);
    }
  }

  /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents() {
    mainPanel = new JPanel();
    scrollPane = new JScrollPane();
    list = new JList();
    buttonPanel = new JPanel();
    okButton = new JToggleButton();
    labelPanel = new JPanel();
    northLabel = new JLabel();
    southLabel = new JLabel();

    // Closing the window through its title bar stores the current selection the same way OK does.
    addWindowListener(new WindowAdapter() {
      public final void windowClosing(WindowEvent e) {
        cancel();
      }
    });

    mainPanel.setLayout(new BorderLayout());

    mainPanel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.addMouseListener(new MouseAdapter() {
      public final void mouseClicked(MouseEvent e) {
        onMouseClicked(e);
      }
    });

    scrollPane.setViewportView(list);
    scrollPane.setPreferredSize(new Dimension(400, 180));
    mainPanel.add(scrollPane, BorderLayout.CENTER);

    okButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        confirm();
      }
    });

    buttonPanel.add(okButton);

    mainPanel.add(buttonPanel, BorderLayout.SOUTH);

    labelPanel.setLayout(new BorderLayout());

    labelPanel.add(northLabel, BorderLayout.NORTH);

    labelPanel.add(southLabel, BorderLayout.SOUTH);

    mainPanel.add(labelPanel, java.awt.BorderLayout.NORTH);

    getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

    pack();
  }

  private void onMouseClicked(MouseEvent e) {
    // A double-click goes through the OK button, so it takes the same path as a press and ends in
    // confirm.
    if (e.getClickCount() == 2) okButton.doClick();
  }

  private void confirm() {
    selectedIndex = list.getSelectedIndex();
    setVisible(false);
    dispose();
  }

  private void cancel() {
    selectedIndex = list.getSelectedIndex();
    setVisible(false);
    dispose();
  }

  private static void showDialog() {
    new CollectionDialog(null, new JFrame(), true).setVisible(true);
  }

  private JPanel mainPanel;
  private JScrollPane scrollPane;
  private JList list;
  private JPanel buttonPanel;
  private JToggleButton okButton;
  private JPanel labelPanel;
  private JLabel northLabel;
  private JLabel southLabel;

}
