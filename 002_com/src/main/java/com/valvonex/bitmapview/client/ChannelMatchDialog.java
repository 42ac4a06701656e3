package com.valvonex.bitmapview.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * The <b>ChannelMatchDialog</b> class represents the dialog showing
 * settings for the automatic channel mapping or matching.
 * <br>
 */
public final class ChannelMatchDialog extends JDialog {
    // default for the automatic search to find a corresponding channel
    public static boolean autoDefault = false;
    // true = show list of unmatched channels ?
    public boolean promptUnmatched;
    // set when the dialog is closed by the Cancel button or the window's close box
    public boolean accepted = false;
    // the current match mode
    public int matchMode = 0;
    // the vector of ColorChannel objects shown in the two lists
    public Vector entries = new Vector();
    // label text
    private JTextArea infoText;
    private JLabel headerLabel;
    // list boxes
    JList leftList;
    JList rightList;
    // container panels
    private JPanel contentPanel;
    private JPanel centerPanel;
    private JPanel buttonPanel;
    private JPanel westPanel;
    private JPanel bottomButtonPanel;
    private JPanel southPanel;
    private JPanel radioPanel;
    // scroll panes
    private JScrollPane leftScroll;
    private JScrollPane rightScroll;
    // buttons
    private JButton resetButton;
    private JButton okButton;
    private JButton cancelButton;
    private JButton linkForwardButton;
    private JButton linkBackButton;
    // option group and checkbox
    JRadioButton radioModeZero;
    JRadioButton radioModeOne;
    JRadioButton radioModeTwoPlus;
    JCheckBox autoDefaultCheck;
    JCheckBox promptCheck;
    
    
    /**
     * Construct this dialog.
     * 
     * @param channels - list of matchable channels
     * @param matchMode - match mode to be set as default
     * @param leftSrcImgInfo - description of left source image
     * @param rightSrcImgInfo - description of right source image
     * @param frame - parent window
     * @param autoDefault - not used
     * @param promptUnmatched - show list of unmatched channels ?
     * @param modal - not used, the dialog is always modal
     */
    public ChannelMatchDialog(final Vector channels,
            final int matchMode, final String leftSrcImgInfo,
            final String rightSrcImgInfo, final Frame frame,
            final boolean autoDefault, final boolean promptUnmatched,
            final boolean modal) {
    // create a modal dialog
    super(frame, true);
    // Only stored here; refresh() at the end rebuilds the lists under this mode and selects the
    // matching radio button.
    this.matchMode = matchMode;
    // The checkbox below starts from this value, and savePromptUnmatched copies the checkbox back
    // into it.
    this.promptUnmatched = promptUnmatched;
    // set window title
    setTitle(Messages.getMessage("MapChanTitle"));
    
    // create copies of the channels and keep the list as our local working set of entries
    for (int i = 0; i < channels.size(); i++) {
        // Links and resets act on the objects returned by copy(), which are the ones entries
        // holds. A null channels vector fails at channels.size().
        final ColorChannel ch = (ColorChannel) (((ColorChannel) channels.get(i)).copy());
        entries.add(ch);
    }//for i

    // make UI elements
    this.centerPanel = new JPanel();
    this.leftScroll = new JScrollPane();
    this.rightScroll = new JScrollPane();
    this.leftList = new JList();
    this.rightList = new JList();
    this.bottomButtonPanel = new JPanel();
    this.southPanel = new JPanel();
    this.resetButton = new JButton();
    this.okButton = new JButton();
    this.cancelButton = new JButton();
    this.infoText = new JTextArea();
    this.contentPanel = new JPanel();
    this.buttonPanel = new JPanel();
    this.westPanel = new JPanel();
    this.linkForwardButton = new JButton();
    this.linkBackButton = new JButton();
    this.radioPanel = new JPanel();
    new JLabel();
    this.radioModeZero = new JRadioButton();
    this.radioModeOne = new JRadioButton();
    this.radioModeTwoPlus = new JRadioButton();
    this.autoDefaultCheck = new JCheckBox();
    this.promptCheck = new JCheckBox();

    // configure UI elements and add event listeners
    addWindowListener(new WindowCloseListener(this));
    radioModeZero.addActionListener(new ModeZeroListener(this));
    radioModeZero.setFocusable(false);
    radioModeOne.addActionListener(new ModeOneListener(this));
    radioModeOne.setFocusable(false);
    radioModeTwoPlus.addActionListener(new ModeTwoListener(this));
    radioModeTwoPlus.setFocusable(false);
    // Qualified because the autoDefault parameter shadows the static field; the checkbox shows the
    // shared static value and the parameter is ignored.
    autoDefaultCheck.setSelected(ChannelMatchDialog.autoDefault);
    autoDefaultCheck.addActionListener(new AutoDefaultListener(this));
    // make the match mode radio buttons into an option group
    final ButtonGroup rb = new ButtonGroup();
    rb.add(this.radioModeZero);
    rb.add(this.radioModeOne);
    rb.add(this.radioModeTwoPlus);
    // layout the header panel
    this.radioPanel.setLayout(new BoxLayout(this.radioPanel, BoxLayout.Y_AXIS));
    this.radioPanel.add(this.radioModeZero);
    this.radioPanel.add(this.radioModeOne);
    this.radioPanel.add(this.radioModeTwoPlus);
    this.radioPanel.add(Box.createRigidArea(new Dimension(0, 10)));
    this.radioPanel.add(this.autoDefaultCheck);
    // link from left to right
    linkForwardButton.setRolloverEnabled(true);
    linkForwardButton.setFocusable(false);
    linkForwardButton.setMargin(ComponentFactory.createZeroInsets());
    linkForwardButton.setIcon(UiUtils.loadIcon("Forward20.gif", this));
    linkForwardButton.setDisabledIcon(UiUtils.loadIcon("Forward20Disabled.gif", this));
    linkForwardButton.setToolTipText(Messages.getMessage("MapChanCopyLR"));
    // Square buttons one row high; setting the maximum to the same size stops the vertical
    // BoxLayout from stretching them to the panel width.
    linkForwardButton.setPreferredSize(new Dimension(ComponentFactory.getRowHeight(), ComponentFactory.getRowHeight()));
    linkForwardButton.setMaximumSize(linkForwardButton.getPreferredSize());
    linkForwardButton.addActionListener(new LinkLeftToRightListener(this));
    // link from right to left
    linkBackButton.setRolloverEnabled(true);
    linkBackButton.setFocusable(false);
    linkBackButton.setMargin(ComponentFactory.createZeroInsets());
    linkBackButton.setIcon(UiUtils.loadIcon("Back20.gif", this));
    linkBackButton.setDisabledIcon(UiUtils.loadIcon("Back20Disabled.gif", this));
    linkBackButton.setToolTipText(Messages.getMessage("MapChanCopyRL"));
    linkBackButton.setPreferredSize(new Dimension(ComponentFactory.getRowHeight(), ComponentFactory.getRowHeight()));
    linkBackButton.setMaximumSize(linkBackButton.getPreferredSize());
    linkBackButton.addActionListener(new LinkRightToLeftListener(this));
    // reset link
    resetButton.setRolloverEnabled(true);
    resetButton.setFocusable(false);
    resetButton.setMargin(ComponentFactory.createZeroInsets());
    resetButton.setIcon(UiUtils.loadIcon("Undo20.gif", this));
    resetButton.setDisabledIcon(UiUtils.loadIcon("Undo20Disabled.gif", this));
    resetButton.setToolTipText(Messages.getMessage("ChanResetTT"));
    resetButton.setPreferredSize(new Dimension(ComponentFactory.getRowHeight(), ComponentFactory.getRowHeight()));
    resetButton.setMaximumSize(resetButton.getPreferredSize());
    resetButton.addActionListener(new ResetListener(this));
    // checkbox prompt to show unmatched channels
    promptCheck.setSelected(promptUnmatched);
    promptCheck.addActionListener(new DialogCloseActionListener(this));
    // layout buttons for link and unlink
    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
    buttonPanel.setBorder(new EmptyBorder(new Insets(0, 3, 0, 3)));
    buttonPanel.add(linkForwardButton);
    buttonPanel.add(Box.createRigidArea(new Dimension(0, 10)));
    buttonPanel.add(linkBackButton);
    buttonPanel.add(Box.createRigidArea(new Dimension(0, 10)));
    buttonPanel.add(resetButton);
    // left list
    leftList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Single selection, because linking and reset act on exactly one entry per side.
    leftList.addListSelectionListener(new LeftSelectionListener(this));
    // right list
    rightList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    rightList.addListSelectionListener(new RightSelectionListener(this));
    // make scroll panes show the two lists
    leftScroll.setViewportView(leftList);
    leftScroll.setPreferredSize(new Dimension(200, 250));
    rightScroll.setViewportView(rightList);
    rightScroll.setPreferredSize(new Dimension(200, 250));
    // put the left scroll pane and the button panel together as the westPanel
    westPanel.setLayout(new BorderLayout());
    westPanel.add(leftScroll, BorderLayout.CENTER);
    westPanel.add(buttonPanel, BorderLayout.EAST);
    // configure the text area containing the description text
    infoText.setLineWrap(true);
    infoText.setWrapStyleWord(true);
    infoText.setEditable(false);
    // Borrows a label's background so the read-only text area looks like a label.
    infoText.setBackground((new JLabel()).getBackground());
    // add OK and cancel buttons
    okButton.addActionListener(new ChannelMatchOkListener(this));
    cancelButton.addActionListener(new ChannelMatchCancelListener(this));
    bottomButtonPanel.add(okButton);
    bottomButtonPanel.add(cancelButton);
    // create the lower panel
    southPanel.setLayout(new BorderLayout());
    southPanel.add(infoText, BorderLayout.NORTH);
    southPanel.add(promptCheck, BorderLayout.SOUTH);
    // create the center panel
    centerPanel.setLayout(new BorderLayout());
    centerPanel.setBorder(new EmptyBorder(new Insets(5, 2, 2, 2)));
    centerPanel.add(westPanel, BorderLayout.WEST);
    centerPanel.add(rightScroll, BorderLayout.CENTER);
    centerPanel.add(southPanel, BorderLayout.SOUTH);
    // add everything to the content panel of this dialog
    contentPanel.setBorder(new EmptyBorder(new Insets(5, 5, 0, 5)));
    contentPanel.setLayout(new BorderLayout());
    contentPanel.add(radioPanel, BorderLayout.NORTH);
    contentPanel.add(centerPanel, BorderLayout.CENTER);
    contentPanel.add(bottomButtonPanel, BorderLayout.SOUTH);
    getContentPane().add(contentPanel);
    /* set the texts of the UI elements */
    this.radioPanel.setBorder(new TitledBorder(Messages.getMessage("MapChanAutoMatch")));
    this.radioModeZero.setText(Messages.getMessage("MapChanAuto0"));
    this.radioModeOne.setText(Messages.getMessage("MapChanAuto1"));
    this.radioModeTwoPlus.setText(Messages.getMessage("MapChanAuto2"));
    this.autoDefaultCheck.setText(Messages.getMessage("MapChanAutoDefault"));
    this.promptCheck.setText(Messages.getMessage("MapChanPrompUnmatched"));
    infoText.setText(Messages.getMessage("MapChanText"));
    /* let list boxes render ColorChannel objects */
    final ColorCellRenderer renderer = new ColorCellRenderer(false, true);
    renderer.setPreferredSize(new Dimension(100, 16));
    leftList.setCellRenderer(renderer);
    rightList.setCellRenderer(renderer);
    // create and position list-box labels
    final JLabel sl = new JLabel(leftSrcImgInfo);
    sl.setToolTipText(leftSrcImgInfo);
    sl.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    // The image descriptions sit above each list as column headers; the tooltip repeats the text
    // for when the label is cut off.
    leftScroll.setColumnHeaderView(sl);
    final JLabel dl = new JLabel(rightSrcImgInfo);
    dl.setToolTipText(rightSrcImgInfo);
    dl.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    rightScroll.setColumnHeaderView(dl);
    // OK and cancel buttons
    okButton.setText(Messages.getMessage("OkButton"));
    cancelButton.setText(Messages.getMessage("CancelButton"));

    // Fills both lists and selects the radio button before pack(), so the window is sized with its
    // content in place.
    refresh();
    pack();
}//ChannelMatchDialog
    

/**
 * Recalculate the left and right lists, based on our internal list of ColorChannel entries.
 */
    private void rebuildMatchLists() {
        // start with a blank default workspace
        final Vector listData1 = new Vector();
        // Each list holds the matched pairs first, at the same index on both sides, then a null
        // separator, then the unmatched channels of that side.
        final Vector listData2 = new Vector();

        // assign unique bit numbers to all printable channels
        int bitCount = 0;
        // First pass numbers the printable channels in entry order: the nth one gets mask bit n,
        // e.g. three printable entries get masks 1, 2 and 4. A long has 64 bits and Java uses only
        // the low six bits of a shift count, so a 65th printable channel would get bit 0 again.
        for (int i1 = 0; i1 < this.entries.size(); i1++) {
            final ColorChannel ch1 = (ColorChannel) this.entries.get(i1);
            if (ch1.isPrintable()) {
                // clear the matched flag, keep the side bit
                ch1.kind &= 1;
                // Resetting the mask to the channel's own bit alone is what marks it as not yet
                // matched for the second pass. Bit 0 of kind picks the side for an unmatched
                // channel (0 left list, 1 right list) and bit 1 marks a match.
                ch1.mask = 1L << bitCount;
                bitCount++;
            }//if
        }//for

        /* for every channel ch1 in the list of entries, find the first
         following channel ch2 that matches it */
        int loopCount = 0;
        // bit1 and bit2 repeat the numbering of the first pass by counting only printable entries,
        // so they always name the bit each channel was given.
        int bit1 = 0;
        for (int i2 = 0; i2 < this.entries.size(); i2++) {
            final ColorChannel ch1 = (ColorChannel) this.entries.get(i2);
            if (ch1.isPrintable()) {
                int bit2 = bit1 + 1;
                // Only later entries are searched and the scan stops at the first hit, so each
                // channel takes at most one partner. A ch2 mask equal to its own bit alone means
                // ch2 is still free. A match also needs opposite side bits and sameLabel under the
                // current match mode.
                for (int i3 = i2 + 1; i3 < this.entries.size(); i3++) {
                    final ColorChannel ch2 = (ColorChannel) this.entries.get(i3);
                    // printable, not yet matched, different kinds and same label?
                    if (ch2.isPrintable() && ch2.mask == 1L << bit2
                            && (ch1.kind & 1) != (ch2.kind & 1)
                            && ch1.sameLabel(ch2, this.matchMode)) {
                        // match them
                        ch1.mask |= 1L << bit2;
                        // Each partner's mask now holds both bits, e.g. entries with bits 0 and 2
                        // both end with mask 5.
                        ch2.mask |= 1L << bit1;
                        ch1.kind |= 2;
                        ch2.kind |= 2;
                        // add the pair to both lists
                        listData1.add(loopCount, ch1);
                        // Inserting at loopCount keeps pairs ahead of the unmatched entries
                        // already appended, in the order they were found. The earlier entry, ch1,
                        // goes to the left list.
                        listData2.add(loopCount, ch2);
                        loopCount++;
                        break;  // we're done
                    }//if
                    // bit2 advances only past printable entries, in step with the first pass.
                    if (ch2.isPrintable()) {
                        bit2++;
                    }//if
                }//for
                
                // kind above 1 means matched, either here or as the ch2 of an earlier channel;
                // such a channel is already in both lists and is not added again.
                if (ch1.kind == 0) {
                    // place the unmatched channel to the left list
                    listData1.add(ch1);
                                  
                } else if (ch1.kind == 1) {
                    // place the unmatched channel to the right list
                    listData2.add(ch1);
                }

                // Advances with every printable ch1, matched or not, to stay in step with the
                // first pass.
                bit1++;
            }//if
        }//for
        
        // place null values to separate matching from unmatched channels
        if (loopCount > 0) {
            // A null row divides pairs from unmatched entries only where a side has both; a side
            // with only pairs or only unmatched channels gets none, and so does a run with no
            // pairs.
            if (loopCount < listData1.size()) {
                // we have unmatched channels in listData1, separate them
                listData1.add(loopCount, null);
            }
            if (loopCount < listData2.size()) {
                //  we have unmatched channels in listData2, separate them 
                listData2.add(loopCount, null);
            }
        }

        // setListData installs a new model, which clears the selection in each list.
        this.leftList.setListData(listData1);
        this.rightList.setListData(listData2);
    }//rebuildMatchLists


    /**
     * Updates the state of enabled channel matching buttons.
     */
    final void updateButtonStates() {
        // A null here means no selection or the separator row.
        final ColorChannel val1 = (ColorChannel) this.leftList.getSelectedValue();
        final ColorChannel val2 = (ColorChannel) this.rightList.getSelectedValue();
        // Linking needs a single-kind channel selected on each side; reset needs a modified
        // channel on either side.
        final boolean linked = (val1 != null) && (!val1.isMultiKind()) &&
            (val2 != null) && (!val2.isMultiKind());
        this.linkForwardButton.setEnabled(linked);
        this.linkBackButton.setEnabled(linked);
        final boolean modified = ((val1 != null) && val1.isModified()) ||
                ((val2 != null) && val2.isModified());
        this.resetButton.setEnabled(modified);
    }//updateButtonStates


    /**
     * Refreshes the displayed left and right channel lists.
     */
    final void refresh() {
        // setMatchMode rebuilds both lists, which clears the selections, so the states set next
        // come from empty selections and the three side buttons end up disabled.
        setMatchMode(this.matchMode);
        updateButtonStates();
    }//refresh


    /**
     * Creates and lays out the UI elements of this dialog.
     */
    private void initComponents()
    {
        centerPanel = new JPanel();
        leftScroll = new JScrollPane();
        rightScroll = new JScrollPane();
        leftList = new JList();
        rightList = new JList();
        bottomButtonPanel = new JPanel();
        southPanel = new JPanel();
        resetButton = new JButton();
        okButton = new JButton();
        cancelButton = new JButton();
        infoText = new JTextArea();
        contentPanel = new JPanel();
        buttonPanel = new JPanel();
        westPanel = new JPanel();
        linkForwardButton = new JButton();
        linkBackButton = new JButton();
        radioPanel = new JPanel();
        new JLabel();
        radioModeZero = new JRadioButton();
        radioModeOne = new JRadioButton();
        radioModeTwoPlus = new JRadioButton();
        autoDefaultCheck = new JCheckBox();
        promptCheck = new JCheckBox();

        addWindowListener(new WindowCloseListener(this));
        radioModeZero.addActionListener(new ModeZeroListener(this));

        radioModeZero.setFocusable(false);
        radioModeOne.addActionListener(new ModeOneListener(this));

        radioModeOne.setFocusable(false);
        radioModeTwoPlus.addActionListener(new ModeTwoListener(this));

        radioModeTwoPlus.setFocusable(false);
        autoDefaultCheck.setSelected(autoDefault);
        autoDefaultCheck.addActionListener(new AutoDefaultListener(this));

        // make the match mode radio buttons into an option group
        final ButtonGroup rb = new ButtonGroup();
        rb.add(radioModeZero);
        rb.add(radioModeOne);
        rb.add(radioModeTwoPlus);

        // layout header panel
        radioPanel.setLayout(new BoxLayout(radioPanel, BoxLayout.Y_AXIS));
        radioPanel.add(radioModeZero);
        radioPanel.add(radioModeOne);
        radioPanel.add(radioModeTwoPlus);
        radioPanel.add(Box.createRigidArea(new Dimension(0,10)));
        radioPanel.add(autoDefaultCheck);

        // link from left to right
        linkForwardButton.setRolloverEnabled(true);

        linkForwardButton.setFocusable(false);

        linkForwardButton.setMargin(ComponentFactory.createZeroInsets());

        linkForwardButton.setIcon(UiUtils.loadIcon("Forward20.gif", this));

        linkForwardButton.setDisabledIcon(UiUtils.loadIcon("Forward20Disabled.gif", this));

        linkForwardButton.setToolTipText(Messages.getMessage("MapChanCopyLR"));

        linkForwardButton.setPreferredSize(new Dimension(ComponentFactory.getRowHeight(), ComponentFactory.getRowHeight()));

        linkForwardButton.setMaximumSize(linkForwardButton.getPreferredSize());

        linkForwardButton.addActionListener(new LinkLeftToRightListener(this));

        // link from right to left
        linkBackButton.setRolloverEnabled(true);

        linkBackButton.setFocusable(false);

        linkBackButton.setMargin(ComponentFactory.createZeroInsets());

        linkBackButton.setIcon(UiUtils.loadIcon("Back20.gif", this));

        linkBackButton.setDisabledIcon(UiUtils.loadIcon("Back20Disabled.gif", this));

        linkBackButton.setToolTipText(Messages.getMessage("MapChanCopyRL"));

        linkBackButton.setPreferredSize(new Dimension(ComponentFactory.getRowHeight(), ComponentFactory.getRowHeight()));

        linkBackButton.setMaximumSize(linkBackButton.getPreferredSize());

        linkBackButton.addActionListener(new LinkRightToLeftListener(this));

        // remove link button
        resetButton.setRolloverEnabled(true);

        resetButton.setFocusable(false);

        resetButton.setMargin(ComponentFactory.createZeroInsets());

        resetButton.setIcon(UiUtils.loadIcon("Undo20.gif", this));

        resetButton.setDisabledIcon(UiUtils.loadIcon("Undo20Disabled.gif", this));

        resetButton.setToolTipText(Messages.getMessage("ChanResetTT"));

        resetButton.setPreferredSize(new Dimension(ComponentFactory.getRowHeight(), ComponentFactory.getRowHeight()));

        resetButton.setMaximumSize(resetButton.getPreferredSize());

        resetButton.addActionListener(new ResetListener(this));

        promptCheck.setSelected(promptUnmatched);
        promptCheck.addActionListener(new DialogCloseActionListener(this));

        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
        buttonPanel.setBorder(new EmptyBorder(new Insets(0,3,0,3)));
        buttonPanel.add(linkForwardButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(0,10)));
        buttonPanel.add(linkBackButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(0,10)));
        buttonPanel.add(resetButton);

        // configure left channel list
        leftList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        leftList.addListSelectionListener(new LeftSelectionListener(this));

        // configure right channel list
        rightList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        rightList.addListSelectionListener(new RightSelectionListener(this));

        leftScroll.setViewportView(leftList);
        leftScroll.setPreferredSize(new Dimension(200, 250));

        rightScroll.setViewportView(rightList);
        rightScroll.setPreferredSize(new Dimension(200, 250));

        // add left scroll pane and buttons to the west panel
        westPanel.setLayout(new BorderLayout());
        westPanel.add(leftScroll, BorderLayout.CENTER);
        westPanel.add(buttonPanel, BorderLayout.EAST);

        // label
        infoText.setLineWrap(true);
        infoText.setWrapStyleWord(true);
        infoText.setEditable(false);
        infoText.setBackground((new JLabel()).getBackground());

        // buttons
        okButton.addActionListener(new ChannelMatchOkListener(this));

        cancelButton.addActionListener(new ChannelMatchCancelListener(this));
        bottomButtonPanel.add(okButton);
        bottomButtonPanel.add(cancelButton);

        southPanel.setLayout(new BorderLayout());
        southPanel.add(infoText, BorderLayout.NORTH);
        southPanel.add(promptCheck, BorderLayout.SOUTH);

        centerPanel.setLayout(new BorderLayout());
        centerPanel.setBorder(new EmptyBorder(new Insets(5,2,2,2)));
        centerPanel.add(westPanel, BorderLayout.WEST);
        centerPanel.add(rightScroll, BorderLayout.CENTER);
        centerPanel.add(southPanel, BorderLayout.SOUTH);

        // panels to bottom
        contentPanel.setBorder(new EmptyBorder(new Insets(5,5,0,5)));

        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(radioPanel, BorderLayout.NORTH);
        contentPanel.add(centerPanel, BorderLayout.CENTER);
        contentPanel.add(bottomButtonPanel, BorderLayout.SOUTH);

        getContentPane().add(contentPanel);
    }


     /**
     * Sets the current match mode to the passed <code>mode</code> and rebuilds 
     * the list of channel matches, using the newly selected match mode.
     *
     * @param mode - the match mode to be set.
     */
    private void setMatchMode(int mode) {
        // Stored before the rebuild, because rebuildMatchLists passes matchMode to sameLabel.
        matchMode = mode;
        rebuildMatchLists();
        // setSelected fires no action event, so this does not re-enter onModeChanged. Any mode of
        // 2 or more selects the third button.
        radioModeZero.setSelected(matchMode == 0);
        radioModeOne.setSelected(matchMode == 1);
        radioModeTwoPlus.setSelected(matchMode >= 2);
    }//setMatchMode


    /**
     * Saves the match default value.
     */
    void saveAutoDefault() {
        // Static field: the value is shared by every dialog of this class and stays set even if
        // this dialog is cancelled.
        autoDefault = autoDefaultCheck.isSelected();
    }//saveAutoDefault


    /**
     * Save the prompt for unmatched channels setting.
     */
    void savePromptUnmatched() {
        // Instance field only, unlike autoDefault.
        promptUnmatched = promptCheck.isSelected();
    }//savePromptUnmatched


    /**
     * Updates the match mode depending on which radio button was clicked.
     *
     * @param event - an action event received.
     */
    void onModeChanged(final ActionEvent event) {
        if (event.getSource() == radioModeZero) {
            setMatchMode(0);
        } else if (event.getSource() == radioModeOne) {
            setMatchMode(1);
        } else if (event.getSource() == radioModeTwoPlus) {
            // The third button stores mode 3; setMatchMode still selects it because it tests for 2
            // or more.
            setMatchMode(3);
        }
    }//onModeChanged


    /**
     * Duplicates the currently selected channel in the left list and copies it
     * to the currently selected entry in the right list.
     */
    void linkLeftToRight() {
        final ColorChannel val1 = 
            (ColorChannel) this.leftList.getSelectedValue();
        final ColorChannel val2 =
            (ColorChannel) this.rightList.getSelectedValue();
        
        // Same test that enables the link buttons, repeated so a stale or separator selection does
        // nothing. The right entry takes the left one's data.
        if ((val1 != null) && !val1.isMultiKind() &&
                (val2 != null) && !val2.isMultiKind()) {            
            val2.copyFrom(val1);
        }//if

        // Rebuilds the lists and clears both selections, whether or not anything was copied.
        refresh();
    }//linkLeftToRight


    /**
     * Duplicates the currently selected channel in the right list and copies it
     * to the currently selected entry in the left list.
     */
    void linkRightToLeft() {
        final ColorChannel val1 =
            (ColorChannel) this.leftList.getSelectedValue();
        final ColorChannel val2 =
            (ColorChannel) this.rightList.getSelectedValue();

        if ((val1 != null) && !val1.isMultiKind() &&
                (val2 != null) && !val2.isMultiKind()) {
            // Mirror of linkLeftToRight: here the left entry takes the right one's data.
            val1.copyFrom(val2);
        }//if
        refresh();
    }//linkRightToLeft


    /**
     * Checks the currently selected left and right list entries to see if
     * they relate to an already-modified channel, and resets the
     * modification if yes.
     */
    void unlinkSelected() {
        final ColorChannel val1 = (ColorChannel) this.leftList.getSelectedValue();
        final ColorChannel val2 = (ColorChannel) this.rightList.getSelectedValue();

        // Each side is reset on its own; a null or unmodified selection is skipped.
        if ((val1 != null) && val1.isModified()) {
            val1.reset();
        }//if
        
        if ((val2 != null) && val2.isModified()) {
            val2.reset();
        }//if

        refresh();
    }//unlinkSelected


    /**
     * Closes this dialog using <code>dispose()</code> without changing
     * <code>accepted</code>.
     */
    void cancel() {
        // Leaves accepted unchanged; only accept() and confirm() set it to true.
        setVisible(false);
        dispose();
    }//cancel
    
    
    /**
     * Sets <code>accepted</code> to <code>true</code> and closes this
     * dialog using <code>dispose()</code>.
     */
    void accept() {
        // Set before hiding, so the flag is already true when a blocked setVisible(true) on this
        // modal dialog returns.
        accepted = true;
        setVisible(false);
        dispose();
    }//accept


    /**
     * Sets <code>accepted</code> to <code>true</code> and closes this
     * dialog using <code>dispose()</code>.
     */
    void confirm() {
        // Same steps as accept(), in the same order for the same reason.
        accepted = true;
        setVisible(false);
        dispose();
    }//confirm


    private static void showDemo() {
        new ChannelMatchDialog(null,
                0, "Left", "Right", new JFrame(),
                false, true, true).setVisible(true);
    }//showDemo
    
}//ChannelMatchDialog
