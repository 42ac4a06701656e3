/*
 * A dialog that returns one caliper gap as a Point2D, with a width held in x or a height held in
 * y. The user either types a gap and chooses width or height, or picks a point from the recent
 * list held in Settings, which Add and Delete change. formatPoint and showPoint choose width or
 * height by comparing absolute components, and they scale lengths through the settings' units,
 * using plain doubles when there are no settings. OK, a double-click or Cancel sets selectedPoint
 * and disposes the dialog, and getResult returns it afterwards.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Dialogs;
import com.valvonex.libndy.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ListSelectionEvent;

/**
 * Dialog for entering a caliper gap as a width or height, or picking a recent one.
 */
public class CaliperDialog extends JDialog {
    /**
     * May be null, as in the standalone launch. When null, there is no units formatting and no
     * stored points.
     */
    private Settings store;
    /**
     * Scale factors passed to the units for width and height lengths respectively.
     */
    private double widthScale;
    private double heightScale;
    /**
     * The result. It is null until a gap is read or a recent point is accepted, and Cancel resets
     * it to null.
     */
    private Point2D selectedPoint;
    private JButton addButton;
    private JButton cancelButton;
    private JButton deleteButton;
    private JButton okButton;
    private JLabel gapLabel;
    private JLabel unitLabel;
    private JLabel recentLabel;
    private JList pointList;
    private JPanel contentPanel;
    private JPanel footerPanel;
    private JPanel okCancelPanel;
    private JPanel recentPanel;
    private JPanel gapPanel;
    private JPanel radioPanel;
    private JPanel recentHeaderPanel;
    private JPanel southPanel;
    private JPanel actionPanel;
    private JRadioButton widthRadio;
    private JRadioButton heightRadio;
    private JScrollPane scrollPane;
    private JTextField gapField;

    /** Creates the caliper dialog. */
    public CaliperDialog(java.awt.Frame parent, boolean modal,
                         Settings settings,
                         double widthScale, double heightScale,
                         Point2D selectedPoint) {
        super(parent, modal);
        this.store = settings;
        this.widthScale = widthScale;
        this.heightScale = heightScale;
        // The selectedPoint parameter only pre-fills the fields below, so the result starts empty.
        this.selectedPoint = null;

        setTitle(Messages.getString("CaliperTitle"));

        // buildUi creates every component, so it must run before any text or renderer is set on
        // them.
        buildUi();

        recentLabel.setText(Messages.getString("CaliperRecent"));
        gapLabel.setText(Messages.getString("CaliperGap"));
        widthRadio.setText(Messages.getString("CaliperWidth"));
        heightRadio.setText(Messages.getString("CaliperHeight"));
        okButton.setText(Messages.getString("OkButton"));
        cancelButton.setText(Messages.getString("CancelButton"));

        /*
         * Shows each point as its gap with unit and direction.
         */
        pointList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public final java.awt.Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                // Entries that are not points keep the default toString text.
                if (value instanceof Point2D.Double) {
                    setText(formatPoint((Point2D.Double) value, settings.units, widthScale, heightScale));
                }

                return this;
            }
        });

        // When a point is given, nothing in the list is selected, so the fields show that point.
        // Otherwise the first recent point, if any, is selected, which fires onSelectionChanged
        // before showPoint runs on the next line.
        refreshList(selectedPoint != null ? -1 : 0);
        // With no point given, (0, 0) is shown, which showPoint treats as a height of 0.
        showPoint(selectedPoint != null ? selectedPoint : new Point2D.Double(0, 0));
        focusGapField();

        if (settings != null)
            unitLabel.setText(settings.units.getUnitName());
    }

    /**
     * Picks the larger absolute component, with ties going to height. For example, (-3, 1) gives a
     * width of length 3 and (0, 12.5) gives a height of 12.5, each formatted with the unit name
     * and a localized direction. A null point yields an empty string; otherwise units must be
     * non-null.
     */
    static String formatPoint(Point2D point, MeasureUnits units, double widthScale, double heightScale) {
        StringBuffer pt = new StringBuffer();

        if (point != null) {
            boolean width = Math.abs(point.getX()) > Math.abs(point.getY());
            double scale = width ? widthScale : heightScale;

            pt.append(units.formatLength(Math.abs(width ? point.getX() : point.getY()), scale, false));
            pt.append(" ");
            pt.append(units.getUnitName());
            pt.append(" (");
            pt.append(Messages.getString(width ? "CaliperWidth" : "CaliperHeight"));
            pt.append(")");
        }

        return pt.toString();
    }

    /**
     * Reloads the list from the store and selects index select, clamped to the last entry. A
     * negative index selects nothing, as does an empty list, where clamping gives -1. For example,
     * deleting index 3 of 4 points calls this with 3, which clamps to 2.
     */
    private void refreshList(int select) {
        Object[] points = null;

        if (this.store != null)
            points = this.store.getPoints();

        if (points != null) {
            pointList.setListData(points);

            if (select >= points.length)
                select = points.length - 1;

            if (select >= 0) {
                pointList.setSelectedIndex(select);
                pointList.ensureIndexIsVisible(select);
            }
        } else {
            pointList.setListData(new Object[0]);
        }

        updateButtons();
    }

    /**
     * Builds the components with placeholder English texts, which the constructor then replaces
     * with localized strings.
     */
    private void buildUi() {
        contentPanel = new JPanel();
        recentHeaderPanel = new JPanel();
        recentLabel = new JLabel();
        recentPanel = new JPanel();
        scrollPane = new JScrollPane();
        pointList = new JList();
        southPanel = new JPanel();
        gapPanel = new JPanel();
        gapLabel = new JLabel();
        gapField = new JTextField();
        unitLabel = new JLabel();
        radioPanel = new JPanel();
        widthRadio = new JRadioButton();
        heightRadio = new JRadioButton();
        actionPanel = new JPanel();
        addButton = new JButton();
        deleteButton = new JButton();
        footerPanel = new JPanel();
        okCancelPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        contentPanel.setLayout(new BorderLayout());

        recentHeaderPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 2, 5));
        recentHeaderPanel.setLayout(new BoxLayout(recentHeaderPanel, BoxLayout.LINE_AXIS));

        recentLabel.setText("Recent:");
        recentHeaderPanel.add(recentLabel);

        contentPanel.add(recentHeaderPanel, BorderLayout.NORTH);

        recentPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        recentPanel.setLayout(new BoxLayout(recentPanel, BoxLayout.LINE_AXIS));

        // Starts empty; refreshList later puts in real data through setListData.
        pointList.setModel(new AbstractListModel() {
            String[] items = new String[0];

            public int getSize() {
                return items.length;
            }

            public Object getElementAt(int i) {
                return items[i];
            }
        });
        pointList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        pointList.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                onMouseClicked(evt);
            }
        });
        pointList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                onSelectionChanged(evt);
            }
        });

        scrollPane.setViewportView(pointList);

        recentPanel.add(scrollPane);

        contentPanel.add(recentPanel, BorderLayout.CENTER);

        southPanel.setLayout(new BorderLayout());

        gapPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        gapPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        gapLabel.setText("Gap:");
        gapPanel.add(gapLabel);

        gapField.setMaximumSize(new Dimension(50, 20));
        gapField.setMinimumSize(new Dimension(50, 20));
        gapField.setPreferredSize(new Dimension(50, 20));
        // Any key pressed in the gap field drops the list selection, so OK then reads the typed
        // gap instead of a recent point.
        gapField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                clearSelection();
            }
        });
        gapPanel.add(gapField);

        unitLabel.setText("unit");
        gapPanel.add(unitLabel);

        radioPanel.setLayout(new BoxLayout(radioPanel, BoxLayout.Y_AXIS));

        widthRadio.setText("Width");
        // The radios are in no ButtonGroup, so selectWidth and selectHeight keep them opposite
        // each other by hand.
        widthRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectWidth();
            }
        });
        radioPanel.add(widthRadio);

        heightRadio.setText("Height");
        heightRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectHeight();
            }
        });
        radioPanel.add(heightRadio);

        gapPanel.add(radioPanel);

        southPanel.add(gapPanel, BorderLayout.CENTER);

        addButton.setText("Add");
        addButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addPoint();
            }
        });
        actionPanel.add(addButton);

        deleteButton.setText("Delete");
        deleteButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                deleteSelected();
            }
        });
        actionPanel.add(deleteButton);

        southPanel.add(actionPanel, BorderLayout.EAST);

        contentPanel.add(southPanel, BorderLayout.SOUTH);

        getContentPane().add(contentPanel, BorderLayout.CENTER);

        footerPanel.setLayout(new BorderLayout());

        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                confirmSelection();
            }
        });
        okCancelPanel.add(okButton);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancel();
            }
        });
        okCancelPanel.add(cancelButton);

        footerPanel.add(okCancelPanel, BorderLayout.EAST);

        getContentPane().add(footerPanel, BorderLayout.SOUTH);

        pack();
    }

    /**
     * Parses the gap field with the chosen direction's scale and stores a width gap on x or a
     * height gap on y: a gap of 5 with Width selected gives (5, 0). Zero or negative values are
     * rejected the same way as unparsable text. On error, a message is shown, the field is
     * refocused and false is returned.
     */
    private boolean readGap() {
        String gapText = gapField.getText();

        try {
            boolean width = widthRadio.isSelected();
            double scale = width ? widthScale : heightScale;
            double gapDistance = this.store != null ? this.store.units.parseLengthScaled(gapText, scale) : Double.parseDouble(gapText);

            if (gapDistance <= 0) throw new NumberFormatException();

            selectedPoint = new Point2D.Double(width ? gapDistance : 0, width ? 0 : gapDistance);
            return true;
        } catch (NumberFormatException ex) {
            Dialogs.showMessage(this, Messages.getString("CaliperGapError"), Messages.getString("NdyErrorTitle"), 0);
            focusGapField();
            return false;
        }
    }

    /**
     * A selected recent point takes priority over the typed gap. The dialog stays open when the
     * typed gap is invalid.
     */
    private void confirmSelection() {
        if (pointList.getSelectedValue() instanceof Point2D.Double) {
            selectedPoint = (Point2D.Double) pointList.getSelectedValue();
        } else if (!readGap()) {
            return;
        }

        setVisible(false);
        dispose();
    }

    private void focusGapField() {
        gapField.selectAll();
        gapField.requestFocus();
    }

    private void cancel() {
        selectedPoint = null;
        setVisible(false);
        dispose();
    }

    /**
     * Sets the radios and the gap field from a point, using the same larger-component rule as
     * formatPoint. The absolute value is shown, so (-4, 0) appears as a width of 4.
     */
    private void showPoint(Point2D point) {
        boolean width = Math.abs(point.getX()) > Math.abs(point.getY());

        widthRadio.setSelected(width);
        heightRadio.setSelected(!width);

        double distance = Math.abs(width ? point.getX() : point.getY());
        double scale = width ? widthScale : heightScale;

        if (store != null)
            gapField.setText(store.units.formatLength(distance, scale, false));
        else
            gapField.setText(Double.toString(distance));
    }

    /**
     * Only a selected Point2D updates the fields, so clearing the selection leaves them unchanged.
     * Button states are updated either way.
     */
    private void onSelectionChanged(ListSelectionEvent evt) {
        if (evt.getSource() instanceof JList) {
            JList list = (JList) evt.getSource();

            if (list.getSelectedValue() instanceof Point2D)
                showPoint((Point2D) list.getSelectedValue());

            updateButtons();
        }
    }

    private void clearSelection() {
        pointList.clearSelection();
        updateButtons();
    }

    /**
     * Clicking an ungrouped radio toggles it, so setting the other radio to the opposite keeps
     * exactly one selected. The list selection is cleared so that OK uses the typed gap.
     */
    private void selectWidth() {
        heightRadio.setSelected(!widthRadio.isSelected());
        pointList.clearSelection();
        updateButtons();
    }

    private void selectHeight() {
        widthRadio.setSelected(!heightRadio.isSelected());
        pointList.clearSelection();
        updateButtons();
    }

    /**
     * A double-click on a point accepts it at once, without using the gap field.
     */
    private void onMouseClicked(MouseEvent evt) {
        if (evt.getClickCount() >= 2) {
            if (pointList.getSelectedValue() instanceof Point2D) {
                selectedPoint = (Point2D) pointList.getSelectedValue();
                setVisible(false);
                dispose();
            }
        }
    }

    /**
     * Add is enabled only when nothing in the list is selected and Delete only when something is,
     * so Add always works from the typed gap.
     */
    private void updateButtons() {
        int selectedIndex = pointList.getSelectedIndex();

        deleteButton.setEnabled(selectedIndex >= 0);
        addButton.setEnabled(selectedIndex < 0);
    }

    /**
     * Removes the selected point from the store and reselects the same index, which refreshList
     * clamps if the last entry was removed.
     */
    private void deleteSelected() {
        if (pointList.getSelectedValue() instanceof Point2D) {
            final int selectedIndex = pointList.getSelectedIndex();

            store.removePoint((Point2D) pointList.getSelectedValue());
            refreshList(selectedIndex);
        }
    }

    /**
     * Stores the typed gap as a recent point and selects the first entry. Invalid input leaves the
     * list unchanged.
     */
    private void addPoint() {
        if (readGap()) {
            if (store != null)
                store.addPoint(selectedPoint);
            refreshList(0);
        }
    }

    /**
     * Read after the dialog closes. It is null after Cancel, or if no point was ever read or
     * accepted.
     */
    public final Point2D getResult() {
        return selectedPoint;
    }

    /**
     * Shows the dialog on its own, using the Nimbus look and feel when available.
     */
    public static void showStandalone() {
        // Nimbus is applied if it is installed; otherwise the current look and feel stays and any
        // errors are only logged. The dialog itself is built later on the event dispatch thread.
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException | InstantiationException ex) {
            Logger.getLogger(CaliperDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException | UnsupportedLookAndFeelException ex) {
            Logger.getLogger(CaliperDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
        EventQueue.invokeLater(new StandaloneRunner());
    }

}
