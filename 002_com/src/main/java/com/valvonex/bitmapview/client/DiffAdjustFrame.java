package com.valvonex.bitmapview.client;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.InternalFrameEvent;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;


/**
 * Internal frame for adjusting the difference threshold and filter.
 */
public final class DiffAdjustFrame extends ModalInternalFrame {

    /** Link to the server. */
    AnnotationSource server;
    double threshold;
    int filterIndex;
    boolean open = true;
    boolean updating = false;

    private JLabel thresholdLabel;
    private JLabel percentLabel;
    SelectAllTextField thresholdField;
    private JLabel filterLabel;
    JComboBox filterCombo;


    /**
     * Constructor, set the title and add the UI components.
     */
    private DiffAdjustFrame(AnnotationSource s, JDesktopPane desktop) {
        super(false, desktop, Messages.getMessage("DiffAdjustTitle"), s.getViewerWindow().getIcon(), true, false);

        server = s;
        this.setDefaultCloseOperation(HIDE_ON_CLOSE);

        threshold = s.getScale();
        filterIndex = s.getScaleMode();

        buildLayout();

        s.addAnnotationListener(new DiffAdjustListener(this));

        // Use internal listener to keep track of open/closed status.
        this.addInternalFrameListener(new FrameOpenListener(this));
    }


    /**
     * Update frame open status on close.
     */
    @Override
    public final void closeFrame(InternalFrameEvent e) {
        open = false;
        this.setVisible(false);

        UiUtils.host.refresh();
    }


    /**
     * Set frame visibility from the page state and tool mode, then
     * reload the current values.
     */
    void refresh() {
        this.setVisible(open && server.isPageFlagged() && server.getToolMode() >= 2
                && server.getToolMode() != 5);

        threshold = server.getScale();
        filterIndex = server.getScaleMode();

        updateFields();
    }


    /**
     * Add all the components to the dialog.
     */
    private void buildLayout() {
        thresholdLabel = new JLabel(Messages.getMessage("DiffAdjustThreshold"));
        thresholdField = new SelectAllTextField();
        percentLabel = new JLabel("%");

        thresholdField.setMinimumSize(new Dimension(30, 21));
        thresholdField.setPreferredSize(new Dimension(40, 21));

        // Add the event handler that applies the threshold from the
        // text field.
        thresholdField.commitHandler = new ThresholdFieldListener(this);

        JPanel thresholdPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        thresholdPanel.add(thresholdLabel);
        thresholdPanel.add(thresholdField);
        thresholdPanel.add(percentLabel);

        filterLabel = new JLabel(Messages.getMessage("DiffAdjustFilter"));
        filterCombo = new JComboBox(new String[] { Messages.getMessage("DiffFilterAutomatic"), Messages.getMessage("DiffFilterOff"),
                Messages.format("DiffFilter", new Object[] { "A" }), Messages.format("DiffFilter", new Object[] { "B" }),
                Messages.format("DiffFilter", new Object[] { "C" }), Messages.format("DiffFilter", new Object[] { "D" }) });
        filterCombo.addActionListener(new FilterComboListener(this));

        JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        filterPanel.add(filterLabel);
        filterPanel.add(filterCombo);

        this.getContentPane().setLayout(new BoxLayout(this.getContentPane(), BoxLayout.Y_AXIS));
        this.getContentPane().add(filterPanel);
        this.getContentPane().add(thresholdPanel);

        pack();
        setClosable(true);

        updateFields();
    }


    /**
     * Update the threshold value for the viewer.
     */
    void applyThreshold() {
        // Change the viewer to the new threshold value.
        try {
            double newThreshold = Double.parseDouble(thresholdField.getText());
            int newFilter = filterCombo.getSelectedIndex();
            if (newThreshold != threshold || newFilter != filterIndex) {
                // Something has changed so apply it immediately.
                threshold = newThreshold;
                filterIndex = newFilter;
                server.setScale(filterIndex, threshold);
            }

        } catch (NumberFormatException e) {
            if (!updating) {
                updating = true;
                // Request focus to the threshold field and show the error message.
                thresholdField.requestFocus();
                thresholdField.selectEntireText();
                UiUtils.showMessage(this, Messages.getMessage("PrintErrorFloatingPointNumber"), Messages.getMessage("ErrorTitle"),
                        2);
                updating = false;
            }

        } catch (Exception e) {
            if (!updating) {
                updating = true;
                UiUtils.showMessage(this, Messages.format("ErrorAdjustmentFailed", new Object[] { e.getMessage() }),
                        Messages.getMessage("ErrorTitle"), 2);
                updating = false;
            }
        }
    }


    /**
     * Update the fields from the current threshold value.
     */
    final void updateFields() {
        boolean thresholdFlag = thresholdField.isFocusOwner();

        thresholdField.setText(Double.toString(threshold));
        filterCombo.setSelectedIndex(filterIndex);

        if (thresholdFlag)
            thresholdField.selectEntireText();
    }
    

}
