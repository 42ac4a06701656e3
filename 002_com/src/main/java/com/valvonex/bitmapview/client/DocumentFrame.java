package com.valvonex.bitmapview.client;

import javax.swing.JInternalFrame;
import javax.swing.plaf.InternalFrameUI;
import javax.swing.plaf.basic.BasicInternalFrameUI;

/**
 * Internal frame which shows a document view.
 * 
 */
final class DocumentFrame
        extends JInternalFrame {
    /**
     * The visual component which displays the document.
     */
    EditorCanvas view;

    /**
     * Channel shown in the frame, or null.
     */
    private ColorChannel frameInfo;

    /**
     * Index of the page shown in the frame.
     */
    private int pageIndex;

    /**
     * Listener which selects this frame when the view is activated.
     */
    private ViewListener listener;

    /**
     * Passed to the channel when building the title.
     */
    private boolean showTitleText;

    public DocumentFrame(EditorCanvas view, CanvasScrollPanel pane,
                         ColorChannel frameInfo, int frameIndex,
                         MainWindow2 manager, boolean showTitleText) {
        // The title stays empty until setVisible(true) fills it; the frame is not resizable.
        super("", false);

        this.view = view;
        this.frameInfo = frameInfo;
        pageIndex = frameIndex;
        this.showTitleText = showTitleText;

        // Create a default pane if none was given.
        if (pane == null) {
            // Without a given pane, the view is wrapped in a default scroll panel.
            pane = new CanvasScrollPanel(view);
        }
        getContentPane().add(pane);

        // Make sure that the frame is selected when the view is activated.
        listener = new FrameSelector(this);
        // Kept in a field so detach() can remove the same listener.
        view.addHandler(listener);

        addInternalFrameListener(new FrameActivationAdapter(this, manager));
    }

    /**
     * Set the tooltip on the title bar of the frame.
     *
     * @param text the tooltip for the frame.
     */
    private void setTitleTooltip(String text) {
        InternalFrameUI ui = getUI();
        // The tooltip is only set for Basic internal frame UIs that have a title pane; otherwise
        // it is skipped.
        if (ui instanceof BasicInternalFrameUI) {
            BasicInternalFrameUI ui0 =
                (BasicInternalFrameUI) ui;
            if (ui0.getNorthPane() != null) {
                ui0.getNorthPane().setToolTipText(text);
            }
        }
    }

    /**
     * Override frame title setter to update tooltip.
     *
     * @param title new title.
     */
    @Override
    public final void setTitle(String title) {
        super.setTitle(title);

        setTitleTooltip(getTitle());
    }

    /**
     * Override to update the title and icon and to show or release the view.
     *
     * @param show true to show the window else false.
     */
    @Override
    public final void setVisible(boolean show) {
        if (show) {
            if (frameInfo != null) {
                setTitle(frameInfo.getDescriptionWithFile(showTitleText));

                ColorChannel channel = frameInfo;
                setFrameIcon(
                        ColorChannel.createSwatch(
                            channel.opaque,
                            channel.color,
                            16,
                            16));
            } else {
                // When isUntitled(pageIndex) holds, the current title is kept; otherwise the page
                // label is used.
                setTitle(
                        (ComponentUtils.isUntitled(pageIndex) 
                        ? getTitle()
                        : view.document.currentPage.getLabel(pageIndex)));

                setFrameIcon(DiffModeBar.modeIcon(pageIndex, this));
            }
            setTitleTooltip(getTitle());
        } else {
            // Release the view's resources.
            if (view != null) view.removeListeners();
        }

        // The view follows the frame's visibility; a failing onShow() is printed and the frame is
        // still shown.
        if (view != null) {
            view.setVisible(show);
            if (show && view instanceof EditablePane) {
                try {
                    ((EditablePane) view).onShow();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        super.setVisible(show);
    }

    /**
     * Detach the view to clean up and avoid memory leaks.
     */
    public final void detach() {
        // Unlike setVisible(), this requires a non-null view.
        view.removeHandler(listener);
        if (view instanceof EditablePane) {
            ((EditablePane) view).onHide();
        }
    }

    /**
     * Decide if the given key input should be routed to this view
     * or not.
     *
     * @param code the key code being tested.
     * @param modifiers the keyboard modifiers down.
     * @param keyLocation the location of the key.
     * @param menu if true, input keys are accepted even on fixed pages
     *   when there is no channel.
     *
     * @return true if the given event should be routed to this view
     *   as input, else false.
     */
    public final boolean acceptsInput(
            int code, long modifiers, int keyLocation,
            boolean menu) {
        // With a channel, fixed pages take only input keys, and input keys at key location 0 are
        // refused. The modifiers must share a bit with the channel mask. Auto-type keys are
        // refused, and for kind 3 so are mask keys and codes 9 and 7.
        if (frameInfo != null) {
            if (ComponentUtils.isFixedPage(
                pageIndex) && !ComponentUtils.isInputKey(code)) {
                return false;
            }

            if (ComponentUtils.isInputKey(code) && keyLocation == 0) {
                return false;
            }
            // Check modifiers against the channel mask.
            ColorChannel channel = frameInfo;
            if ((modifiers & channel.mask) == 0) return false;

            // Check special keys from the bound channel.
            if (channel.isAutoType(code)
                    || ((ComponentUtils.isMaskKey(code) || code == 9) && channel.kind == 3)
                    || (code == 7 && channel.kind == 3)) return false;

            return true;
        } else
        {
            // Without a channel only input keys pass, and fixed pages refuse them unless menu is
            // true.
            if (!ComponentUtils.isInputKey(code)
                    || (!menu && ComponentUtils.isFixedPage(pageIndex)))
                return false;

            return true;
        }
    }

    /**
     * Combine the page index and the channel index into one number.
     *
     * @return (pageIndex - 1) * 100 plus the channel index, if any.
     */
    public final int getZoomPercent() {
        // Example: page 3 with channel index 5 gives 205; page 1 without a channel gives 0.
        // Channel indexes of 100 or more overlap the next page's range.
        int out = (pageIndex - 1) * 100;
        if (frameInfo != null) out += frameInfo.index;
        return out;
    }

    /**
     * Change the page index of this frame.
     *
     * @param frameIndex the new page index.
     */
    public final void setPageNumber(int frameIndex) {
        pageIndex = frameIndex;
    }
}
