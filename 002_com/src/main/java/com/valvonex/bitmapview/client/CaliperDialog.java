/*
 * Lets the user enter a caliper gap, a positive length along the width or height axis, or pick one
 * from recent points held by the preference store. The chosen point is left in result for
 * getResult once the modal dialog closes. The constructor builds the Swing tree, setPhase loads
 * the store's points into the list, and showPoint fills the gap field and radio buttons. Separate
 * listener classes call back into package-visible members such as parseGap, addPoint,
 * deleteSelected, pointList and result. A selected list item takes precedence over the typed gap
 * on OK, and updateButtons enables Add only when nothing is selected and Delete only when
 * something is.
 */
package com.valvonex.bitmapview.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/** Dialog used to enter a caliper gap length or to pick a recent one. */
public class CaliperDialog extends JDialog
{
  /** Formats a caliper length, with the unit and the width or height label. */
  static String formatCaliper(Point2D p, MeasureUnits sync, double scale, double scaleY)
  {
    // A null point yields an empty string rather than a unit with no number.
    final StringBuffer sb = new StringBuffer();
    if(p != null)
    {
      // The axis with the larger magnitude decides width versus height, and ties, including (0,0),
      // count as height. Example: (3,-5) is height, so 5 is formatted with scaleY.
      final boolean isX = Math.abs(p.getX()) > Math.abs(p.getY());
      final double scale2 = isX ? scale : scaleY;
      // Only the magnitude is formatted, so a negative offset still reads as a positive length.
      sb.append(sync.formatValue(isX ? Math.abs(p.getX()) : Math.abs(p.getY()), scale2, false));
      sb.append(" ");
      sb.append(sync.getUnitLabel());
      sb.append(" (");
      sb.append(Messages.getMessage(isX ? "CaliperWidth" : "CaliperHeight"));
      sb.append(")");
    }
    return sb.toString();
  }
  
  /**
   * Creates new dialog.
   * @param parent parent frame for the dialog
   * @param modal ignored; the dialog is always modal
   * @param document the document being edited. If null, the list stays empty.
   * @param scale scaling factor for X axis
   * @param scaleY scaling factor for Y axis
   * @param initialValue the initial gap length, or null
   */
  public CaliperDialog(Frame parent, boolean modal, PreferenceStore document, double scale, double scaleY, Point2D initialValue)
  {
    // The modal argument is ignored and true is passed, so setVisible(true) blocks the caller
    // until the dialog is hidden.
    super(parent, true);
    this.document = document;
    this.scaleX = scale;
    this.scaleY = scaleY;
    // Result starts null, so a dialog closed through the window frame without OK or a double click
    // reports null.
    result = null;
    // Initialize components and place them on the dialog
    setTitle(Messages.getMessage("CaliperTitle"));
    mainPanel = new JPanel();
    recentHeaderPanel = new JPanel();
    recentLabel = new JLabel();
    recentPanel = new JPanel();
    listScroll = new JScrollPane();
    pointList = new JList();
    bottomPanel = new JPanel();
    gapPanel = new JPanel();
    gapLabel = new JLabel();
    gapField = new JTextField();
    unitLabel = new JLabel();
    radioPanel = new JPanel();
    widthRadio = new JRadioButton();
    heightRadio = new JRadioButton();
    addDeletePanel = new JPanel();
    addButton = new JButton();
    deleteButton = new JButton();
    buttonPanel = new JPanel();
    okCancelPanel = new JPanel();
    okButton = new JButton();
    cancelButton = new JButton();
    // Closing from the title bar only disposes the dialog and leaves result as it is.
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    {
      mainPanel.setLayout(new BorderLayout());
      {
        recentHeaderPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 2, 5));
        {
          recentHeaderPanel.setLayout(new BoxLayout(recentHeaderPanel, BoxLayout.LINE_AXIS));
          {
            recentLabel.setText("Recent:");
            recentHeaderPanel.add(recentLabel);
          }
        }
        mainPanel.add(recentHeaderPanel, BorderLayout.NORTH);
      }
      {
        recentPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        {
          recentPanel.setLayout(new BoxLayout(recentPanel, BoxLayout.LINE_AXIS));
          {
            // This initial model is empty; setPhase replaces it through setListData with the
            // store's points.
            pointList.setModel(new PointListModel(this));
            pointList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            pointList.addMouseListener(new ListClickListener(this));
            // Selecting a recent item copies it into the gap field and radios through
            // onSelectionChanged, which also refreshes the buttons.
            pointList.addListSelectionListener(new SelectionChangeListener(this));
            listScroll.setViewportView(pointList);
            recentPanel.add(listScroll);
          }
        }
        mainPanel.add(recentPanel, BorderLayout.CENTER);
      }
      {
        bottomPanel.setLayout(new BorderLayout());
        {
          gapPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
          {
            gapPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
            {
              gapLabel.setText("Gap:");
              gapPanel.add(gapLabel);
            }
            {
              // Minimum, preferred and maximum sizes are the same 50 by 20, so the FlowLayout
              // keeps the field that size.
              gapField.setMaximumSize(new Dimension(50, 20));
              gapField.setMinimumSize(new Dimension(50, 20));
              gapField.setPreferredSize(new Dimension(50, 20));
              gapField.addKeyListener(new KeyPressHandler(this));
              gapPanel.add(gapField);
            }
            {
              unitLabel.setText("unit");
              gapPanel.add(unitLabel);
            }
            {
              radioPanel.setLayout(new BoxLayout(radioPanel, BoxLayout.Y_AXIS));
              {
                widthRadio.setText("Width");
                widthRadio.addActionListener(new SelectAllActionListener(this));
                radioPanel.add(widthRadio);
              }
              {
                heightRadio.setText("Height");
                heightRadio.addActionListener(new SaveNeverActionListener(this));
                radioPanel.add(heightRadio);
              }
              gapPanel.add(radioPanel);
            }
          }
          bottomPanel.add(gapPanel, BorderLayout.CENTER);
        }
        {
          addButton.setText("Add");
          addButton.addActionListener(new CaliperAddPointListener(this));
          addDeletePanel.add(addButton);
        }
        {
          deleteButton.setText("Delete");
          deleteButton.addActionListener(new CaliperDeleteListener(this));
          addDeletePanel.add(deleteButton);
        }
        bottomPanel.add(addDeletePanel, BorderLayout.EAST);
      }
      mainPanel.add(bottomPanel, BorderLayout.SOUTH);
    }
    getContentPane().add(mainPanel, BorderLayout.CENTER);
    {
      buttonPanel.setLayout(new BorderLayout());
      {
        okButton.setText("OK");
        okButton.addActionListener(new OkButtonListener(this));
        okCancelPanel.add(okButton);
      }
      {
        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new CancelButtonListener(this));
        okCancelPanel.add(cancelButton);
      }
      buttonPanel.add(okCancelPanel, BorderLayout.EAST);
    }
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    // Sizes are computed here from the placeholder texts; the localized texts set next do not pack
    // the dialog again.
    pack();
    recentLabel.setText(Messages.getMessage("CaliperRecent"));
    gapLabel.setText(Messages.getMessage("CaliperGap"));
    widthRadio.setText(Messages.getMessage("CaliperWidth"));
    heightRadio.setText(Messages.getMessage("CaliperHeight"));
    okButton.setText(Messages.getMessage("OkButton"));
    cancelButton.setText(Messages.getMessage("CancelButton"));
    // The renderer reads the document's units, and setPhase leaves the list empty when there is no
    // document.
    pointList.setCellRenderer(new CaliperCellRenderer(this, document, scaleX, scaleY));
    // With an initial value nothing is selected, so OK parses the gap field. Otherwise index 0 is
    // selected when the store has points, and that point is what OK returns. The call below then
    // overwrites the field with zero, but the selection stays.
    setPhase((initialValue != null) ? -1 : 0);
    // Set initial value
    if(initialValue != null)
      showPoint(initialValue);
    else
      showPoint(new Point2D.Double(0, 0));
    // Selecting the text first means the user's first keystroke replaces it.
    focusGapField();
    // Without a document the unit label keeps its placeholder text.
    if(document != null)
      unitLabel.setText(document.sync.getUnitLabel());
  }

  /**
   * Refreshes the displayed list contents and selects the item at the given index.
   * Sets the corresponding selection state in the GUI as well.
   */
  private void setPhase(int selectedIndex)
  {
    // Data stays null when there is no document, and the list is then emptied below.
    Object[] data = null;
    if(document != null)
      data = document.toPointArray();
    if(data != null)
    {
      // The list model is replaced with the store's current points.
      pointList.setListData(data);
      // Clamps an index past the end to the last item. Example: after deleting the third of three
      // points, index 2 becomes 1 in the two-item list. A negative index selects nothing.
      if(selectedIndex >= data.length)
        selectedIndex = data.length - 1;
      if(selectedIndex >= 0)
      {
        pointList.setSelectedIndex(selectedIndex);
        pointList.ensureIndexIsVisible(selectedIndex);
      }
    } else
      pointList.setListData(new Object[] {});
    // Buttons follow whatever selection this left behind.
    updateButtons();
  }
  
  // Variables declaration
  private JButton addButton;
  private JPanel addDeletePanel;
  private JPanel bottomPanel;
  private JPanel buttonPanel;
  private JButton cancelButton;
  private JButton deleteButton;
  private JTextField gapField;
  private JLabel gapLabel;
  private JPanel gapPanel;
  /**
   * Package-visible so the radio listeners can read and change it.
   */
  JRadioButton heightRadio;
  private JScrollPane listScroll;
  private JPanel mainPanel;
  private JButton okButton;
  private JPanel okCancelPanel;
  /**
   * Point chosen by the user; null until set, or when canceled. Listener classes assign it
   * directly.
   */
  Point2D result;
  private JPanel radioPanel;
  private JLabel recentLabel;
  private JPanel recentHeaderPanel;
  private JPanel recentPanel;
  /**
   * Package-visible because the click and OK listeners read its selection.
   */
  JList pointList;
  private JLabel unitLabel;
  /**
   * Source of recent points and measure units; may be null, as in standalone use.
   */
  PreferenceStore document;
  private double scaleX, scaleY;
  JRadioButton widthRadio;
  // End of variables declaration

  private void initComponents()
  {
    // Builds the same component tree as the constructor, but without localized texts, renderer,
    // initial point or unit label.
    mainPanel = new JPanel();
    recentHeaderPanel = new JPanel();
    recentLabel = new JLabel();
    recentPanel = new JPanel();
    listScroll = new JScrollPane();
    pointList = new JList();
    bottomPanel = new JPanel();
    gapPanel = new JPanel();
    gapLabel = new JLabel();
    gapField = new JTextField();
    unitLabel = new JLabel();
    radioPanel = new JPanel();
    widthRadio = new JRadioButton();
    heightRadio = new JRadioButton();
    addDeletePanel = new JPanel();
    addButton = new JButton();
    deleteButton = new JButton();
    buttonPanel = new JPanel();
    okCancelPanel = new JPanel();
    okButton = new JButton();
    cancelButton = new JButton();

    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

    mainPanel.setLayout(new BorderLayout());

    recentHeaderPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 2, 5));
    recentHeaderPanel.setLayout(new BoxLayout(recentHeaderPanel, BoxLayout.LINE_AXIS));

    recentLabel.setText("Recent:");
    recentHeaderPanel.add(recentLabel);

    mainPanel.add(recentHeaderPanel, BorderLayout.NORTH);

    recentPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
    recentPanel.setLayout(new BoxLayout(recentPanel, BoxLayout.LINE_AXIS));

    pointList.setModel(new PointListModel(this));
    pointList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    pointList.addMouseListener(new ListClickListener(this));
    pointList.addListSelectionListener(new SelectionChangeListener(this));
    listScroll.setViewportView(pointList);

    recentPanel.add(listScroll);

    mainPanel.add(recentPanel, BorderLayout.CENTER);

    bottomPanel.setLayout(new BorderLayout());

    gapPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
    gapPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

    gapLabel.setText("Gap:");
    gapPanel.add(gapLabel);

    gapField.setMaximumSize(new Dimension(50, 20));
    gapField.setMinimumSize(new Dimension(50, 20));
    gapField.setPreferredSize(new Dimension(50, 20));
    gapField.addKeyListener(new KeyPressHandler(this));
    gapPanel.add(gapField);

    unitLabel.setText("unit");
    gapPanel.add(unitLabel);

    radioPanel.setLayout(new BoxLayout(radioPanel, BoxLayout.Y_AXIS));

    widthRadio.setText("Width");
    widthRadio.addActionListener(new SelectAllActionListener(this));
    radioPanel.add(widthRadio);

    heightRadio.setText("Height");
    heightRadio.addActionListener(new SaveNeverActionListener(this));
    radioPanel.add(heightRadio);

    gapPanel.add(radioPanel);

    bottomPanel.add(gapPanel, BorderLayout.CENTER);

    addButton.setText("Add");
    addButton.addActionListener(new CaliperAddPointListener(this));
    addDeletePanel.add(addButton);

    deleteButton.setText("Delete");
    deleteButton.addActionListener(new CaliperDeleteListener(this));
    addDeletePanel.add(deleteButton);

    bottomPanel.add(addDeletePanel, BorderLayout.EAST);

    mainPanel.add(bottomPanel, BorderLayout.SOUTH);

    getContentPane().add(mainPanel, BorderLayout.CENTER);

    buttonPanel.setLayout(new BorderLayout());

    okButton.setText("OK");
    okButton.addActionListener(new OkButtonListener(this));
    okCancelPanel.add(okButton);

    cancelButton.setText("Cancel");
    cancelButton.addActionListener(new CancelButtonListener(this));
    okCancelPanel.add(cancelButton);

    buttonPanel.add(okCancelPanel, BorderLayout.EAST);

    getContentPane().add(buttonPanel, BorderLayout.SOUTH);

    pack();
  }

  /** Parses the gap field into the result point; shows an error if the value is not a positive number. */
  final boolean parseGap()
  {
    final String s = gapField.getText();
    try
    {
      // The width radio picks the X axis, and the matching scale is used to convert the typed
      // text.
      final boolean isX = widthRadio.isSelected();
      final double scaleX2 = isX ? scaleX : scaleY;
      // Without a document the text is read as a plain decimal number with no scaling.
      final double gap = (document != null) ? document.sync.parseValueWithScale(s, scaleX2) : Double.parseDouble(s);
      // Zero and negative values go through the same error path as unparsable text. Example: "-2"
      // shows the error.
      if(gap <= 0) throw new NumberFormatException();
      // The gap is put on one axis and zero on the other. Example: width selected and 12 typed
      // gives (12, 0).
      result = new Point2D.Double(isX ? gap : 0, isX ? 0 : gap);
      return true;
    } catch (NumberFormatException ex)
    {
      // On failure result is left unchanged and false is returned, so callers keep the dialog open
      // and the field is refocused for retyping.
      UiUtils.showMessage(this,
        Messages.getMessage("CaliperGapError"),
        Messages.getMessage("NdyErrorTitle"),
        JOptionPane.ERROR_MESSAGE);
      focusGapField();
      return false;
    }
  }
  
  /** Confirms OK. */
  private void confirmSelection()
  {
    // Only Point2D.Double items are taken from the list; anything else falls back to the typed
    // gap.
    if(pointList.getSelectedValue() instanceof Point2D.Double)
      result = (Point2D.Double)pointList.getSelectedValue();
    else if(!parseGap())
      return;
    // Hiding returns control to the caller blocked in setVisible(true); dispose then releases the
    // window.
    setVisible(false);
    dispose();
  }
  
  /** Selects all text in the gap field and focuses it. */
  private void focusGapField()
  {
    gapField.selectAll();
    gapField.requestFocus();
  }
  
  /** Cancels and closes the dialog. */
  private void cancel()
  {
    // Clearing result makes getResult report a cancel.
    result = null;
    setVisible(false);
    dispose();
  }
  
  /** Sets the width/height radio button and the gap field according to this point. */
  private void showPoint(Point2D p)
  {
    // Uses the same rule as formatCaliper, so ties, including the (0,0) start value, select
    // Height.
    final boolean isX = Math.abs(p.getX()) > Math.abs(p.getY());
    widthRadio.setSelected(isX);
    heightRadio.setSelected(!isX);
    // Example: (0,-8) selects Height and shows 8 converted with scaleY.
    final double d = isX ? Math.abs(p.getX()) : Math.abs(p.getY());
    final double scaleX2 = isX ? scaleX : scaleY;
    if(document != null)
      gapField.setText(document.sync.formatValue(d, scaleX2, false));
    else
      gapField.setText(Double.toString(d));
  }
  
  /** Called when the user changes the selection in the list of recent points. */
  void onSelectionChanged(final ListSelectionEvent evt)
  {
    // Events from any other source are ignored.
    if(!(evt.getSource() instanceof JList))
      return;
    final JList list = (JList)evt.getSource();
    // A cleared selection gives a null value, which leaves the field untouched while the buttons
    // are still updated.
    if(list.getSelectedValue() instanceof Point2D)
      showPoint((Point2D)list.getSelectedValue());
    updateButtons();
  }
  
  /** Clears selection in the list of recent points. */
  void clearListSelection()
  {
    pointList.clearSelection();
    updateButtons();
  }
  
  /** Switches to the Width radio button. */
  void onWidthSelected()
  {
    // The radios are not in a ButtonGroup, so exclusivity is kept by hand. Clearing the list
    // selection makes OK use the typed gap.
    heightRadio.setSelected(!widthRadio.isSelected());
    pointList.clearSelection();
    updateButtons();
  }
  
  /** Switches to the Height radio button. */
  void onHeightSelected()
  {
    // Mirrors onWidthSelected for the Height radio.
    widthRadio.setSelected(!heightRadio.isSelected());
    pointList.clearSelection();
    updateButtons();
  }
  
  /** Called when the user clicks on the list of recent items; a double click picks the selected item. */
  private void onListClicked(final MouseEvent evt)
  {
    // A double click on a point closes the dialog with that point, the same as ListClickListener.
    if(evt.getClickCount() >= 2)
      if(pointList.getSelectedValue() instanceof Point2D)
      {
        result = (Point2D)pointList.getSelectedValue();
        setVisible(false);
        dispose();
      }
  }
  
  /** Enables or disables buttons according to whether one of the recent items is selected. */
  final void updateButtons()
  {
    // A selected index of -1 means nothing is selected, which enables Add and disables Delete.
    final int selectedIndex = pointList.getSelectedIndex();
    deleteButton.setEnabled(selectedIndex >= 0);
    addButton.setEnabled(selectedIndex < 0);
  }
  
  /** Deletes the selected recent item and removes it from the document. */
  void deleteSelected()
  {
    // A point can be selected only when the document filled the list, so document is non-null in
    // this branch.
    if(pointList.getSelectedValue() instanceof Point2D)
    {
      // The index is read before removal so setPhase reselects the item now at that position, or
      // the new last one. Example: deleting index 2 of 3 selects index 1.
      final int selectedIndex = pointList.getSelectedIndex();
      document.removePoint((Point2D)pointList.getSelectedValue());
      setPhase(selectedIndex); // Update the list
    }
  }
  
  /** Adds the gap value to the document list and selects the first list item. */
  void addPoint()
  {
    // A bad gap shows the error and adds nothing.
    if(parseGap())
    {
      if(document != null)
        document.pushPoint(result);
      // Selecting index 0 fires the selection listener, which rewrites the gap field from that
      // item.
      setPhase(0); // Selects the first item in the list
    }
  }
  
  /** Returns the result of this dialog, or null if it was canceled. */
  public final Point2D getResult()
  {
    // Meant to be read after setVisible(true) returns.
    return result;
  }
  
  /** Sets the Nimbus look and feel if installed and shows the dialog without a document. */
  private static void runStandalone()
  {
    // Nimbus is used only if an installed look and feel has that name. Otherwise the default
    // stays.
    try
    {
      for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
      {
        if ("Nimbus".equals(info.getName()))
        {
          UIManager.setLookAndFeel(info.getClassName());
          break;
        }
      }
    } catch (ClassNotFoundException ex)
    {
      // Look-and-feel failures are only logged, and the dialog is still shown below.
      Logger.getLogger(CaliperDialog.class.getName()).log(Level.SEVERE, null, ex);
    } catch (InstantiationException ex)
    {
      Logger.getLogger(CaliperDialog.class.getName()).log(Level.SEVERE, null, ex);
    } catch (IllegalAccessException ex)
    {
      Logger.getLogger(CaliperDialog.class.getName()).log(Level.SEVERE, null, ex);
    } catch (UnsupportedLookAndFeelException ex)
    {
      Logger.getLogger(CaliperDialog.class.getName()).log(Level.SEVERE, null, ex);
    }

    // Builds and shows the dialog on the event dispatch thread.
    EventQueue.invokeLater(new CaliperDialogLauncher());
  }
}
