/*
 * Shows one annotation of a group at a time in an HTML text pane inside an internal frame on a
 * desktop pane, with formatting, undo and redo, clipboard, navigation, reply, delete and
 * review-status controls. index names the annotation being shown and pendingIndex the one to show
 * next; selectAnnotation sets pendingIndex, and activateAnnotation, reached from onFrameActivated,
 * saves edits and switches through refresh. Edited text goes back to an annotation only through
 * saveIfChanged, which treats any undoable edit as a change, so each refresh clears the undo
 * history after the new text is loaded. Clipboard work goes through copySelection and
 * pasteTransferable, where an HTML or RTF paste replaces the whole annotation rather than
 * inserting at the caret. Static helpers choose frame and status icons from an annotation's kind,
 * reply link and state.
 */
package com.valvonex.bitmapview.client;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JEditorPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.plaf.InternalFrameUI;
import javax.swing.plaf.basic.BasicInternalFrameUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import javax.swing.undo.UndoManager;

import com.valvonex.core.Log;
import com.valvonex.core.MessageException;
import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 *
 * AWT/Swing-only Annotation Frame.
 */
public final class AnnotationFrame2 extends JInternalFrame implements ColorPalette
{

    /**
     * Shared by every frame. While it is true, onFrameActivated returns before switching to the
     * pending annotation.
     */
    static boolean ignoreSelection = false;
    /**
     * Read by buildUi, which adds the label only if this is true at that moment, and by every
     * updateCharCount call. Turning it on after a frame exists does not add the label to that
     * frame.
     */
    public static boolean showCharCount = false;

    /**
     * The annotation the frame was opened for. The lock state, colours, frame size and status line
     * use it, while the displayed text follows annotations.get(index).
     */
    Annotation annotation;
    /**
     * Group of the opened annotation. It is null when getGroup returned null, and then
     * updateNavigation, showCurrentAnnotation and activateAnnotation return early.
     */
    Vector annotations;
    /**
     * goNext and goPrevious step this by one. They rely on updateNavigation disabling the arrow
     * buttons at either end to keep it inside the group.
     */
    int index = 0;
    /**
     * Equals index except between a selectAnnotation call and the activateAnnotation that acts on
     * it.
     */
    int pendingIndex = 0;

    /** Whether the shared StyleSheet has been built. */
    private boolean styleSheetReady = false;
    /**
     * Starts true, so the first activation after construction only clears it. Hiding the frame
     * sets it again, so the activation after the next show is skipped as well.
     */
    public boolean suppressAutoSave = true;
    /**
     * Set only while refresh loads text and updates the controls.
     */
    boolean navigating = false;

    /**
     * Mouse handler shared by the frame and the text pane.
     */
    private MouseListener mouseHandler;

    /**
     * Filled by the DocumentUndoListener added in the constructor. Its canUndo result also serves
     * as the "text changed" test in saveIfChanged.
     */
    protected UndoManager undoManager = new UndoManager ();
    /**
     * Shared between the undo/redo toolbar buttons and the Z/Y key bindings set in the
     * constructor.
     */
    UndoAction undoAction = new UndoAction (this);
    RedoAction redoAction = new RedoAction (this);

    /**
     * Set only during pasteText and copyText, and cleared in a finally block so that an exception
     * cannot leave it set.
     */
    boolean commandRunning = false;

/////////////// Clipboard services ///////////

    private TextTransferHandler transferHandler = new TextTransferHandler (this);

    /**
     * Installed under the "copy", "cut" and "paste" keys of the text pane's ActionMap, so the
     * standard shortcuts reach these actions instead of the default editor ones.
     */
    private CopyAction copyAction = new CopyAction (this);
    private CutAction cutAction = new CutAction (this);
    private PasteAction pasteAction = new PasteAction (this);

    /**
     * Bound to the superscript, subscript and strikethrough buttons in the constructor.
     */
    private SubscriptAction subscriptAction = new SubscriptAction (this);
    private SuperscriptAction superscriptAction = new SuperscriptAction (this);
    private StrikethroughAction strikethroughAction = new StrikethroughAction (this);

    /** To locate native Swing actions. */
    private HashMap actionsByName;

    /** Icons for automatic review annotations, indexed by review type - 1. */
    private static final String[] REVIEW_ICON_NAMES =
    {
        "AutoReviewBarcode16.png",
        "AutoReviewBraille16.png",
        "AutoReviewSpell16.png",
        "AutoReviewArtwork16.png",
        "AutoReviewText16.png"
    };

    private JButton reviewStatusButton;
    private JButton boldButton;
    private JButton deleteButton;
    private JButton italicButton;
    private JButton nextButton;
    private JButton previousButton;
    JButton redoButton;
    private JButton saveButton;
    private JButton replyButton;
    private JButton subscriptButton;
    private JButton superscriptButton;
    private JButton strikethroughButton;
    private JButton underlineButton;
    JButton undoButton;
    private JPanel topPanel;
    private JPanel toolPanel;
    private JPanel bottomPanel;
    private JScrollPane scrollPane;
    private JSeparator separatorOne;
    private JSeparator separatorTwo;
    private JSeparator separatorThree;
    private JSeparator separatorFour;
    private JTextField pageField;
    /**
     * Created in buildUi. The constructor's key bindings and every helper that touches it must run
     * after buildUi.
     */
    JTextPane textPane;
    /**
     * Its selected state mirrors annotation.popupOpen. The constructor sets it from that flag, and
     * onLockToggled writes it back.
     */
    JToggleButton lockButton;
    private JLabel charCountLabel;

    /**
     * Enabled exactly when MainApplet reports that the program is not running as an application.
     * The result is logged when logging is on.
     */
    static boolean isJnlpClipboardEnabled ()
    {
        boolean enabled;

        enabled = !MainApplet.isRunningAsApplication ();

        if (Log.enabled)
            Log.log ("JNLP Clipboard " + (enabled ? "enabled" : "not enabled"));

        return enabled;
    }

    private void setCommandRunning (boolean running)
    {
        commandRunning = running;
    }

    /**
     * Returns null when the target has no selection. An HTML copy pairs the current annotation's
     * getPlainText result with the selected text and ignores currentAction. A plain copy wraps
     * only the selected string.
     */
    Transferable copySelection
        (
        JTextPane targetComponent,
        boolean copyAsHtml,
        int currentAction
        )
        throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        Transferable transferable = null;

        String selectedText;

        if ((selectedText = targetComponent.getSelectedText ()) != null)
        {
            if (copyAsHtml)
            {
                // puts HTML and plain text onto the system clipboard
                String originalHtml = ((Annotation) annotations.get (index)).getPlainText ();
                transferable = new TransferableSelection (this, originalHtml, selectedText);
            }
            else
            {
                // plain string copy; a move also removes the selection
                if (currentAction == TransferHandler.MOVE && targetComponent.isEditable ())
                    targetComponent.replaceSelection ("");
                transferable = new StringSelection (selectedText);
            }
        }

        return  transferable;

    }

    /**
     * Converts RTF content to HTML.
     *
     * @param reader RTF source.
     * @return HTML text, or null if the document could not be written.
    */
    private static String rtfToHtml (Reader reader)
        throws IOException
    {
        JEditorPane pane;
        EditorKit rtfKit,
                  htmlKit;
        StringWriter writer;

        // load the RTF into a document
        pane = new JEditorPane ();
        // Setting the content type installs the RTF kit, and with it a document that the kit can
        // read into.
        pane.setContentType ("text/rtf");

        rtfKit = pane.getEditorKitForContentType ("text/rtf");
        try
            {
            // Reading at offset 0 into the empty document loads the whole RTF stream.
            rtfKit.read (reader, pane.getDocument (), 0);

            // write the same document back out as HTML
            htmlKit = pane.getEditorKitForContentType ("text/html");
            writer = new StringWriter ();
            // The range 0 to getLength covers the entire document, so all of the RTF content is
            // written out as HTML.
            htmlKit.write (writer, pane.getDocument (), 0, pane.getDocument ().getLength ());
            return writer.toString ();
            }
        catch (BadLocationException ex)
            {
            // The null result reaches pasteTransferable, which passes it to setHtml unchanged.
            ex.printStackTrace ();
            return null;
            }

    }

    /**
     * Tries the flavors in a fixed order: an HTML string first, then RTF bytes, then a plain
     * string. The first two replace the current annotation's HTML and reload the pane from it.
     * Only the plain-string path edits the pane's selection directly.
     */
    void pasteTransferable (JTextPane targetComponent, Transferable transferable, boolean pasteAsHtml)
        throws MessageException, UnsupportedFlavorException, IOException, InterruptedException, URISyntaxException
    {
        DataFlavor[] flavors;
        String paste,
               htmlPaste;

        if (pasteAsHtml)
        {
            flavors = transferable.getTransferDataFlavors ();
            // Logs every flavor the transferable offers, numbered from 1, before any choice is
            // made.
            for (int i = 0; i < flavors.length; i++)
            {
                if (Log.enabled)
                    Log.log ("Available DataFlavor[" + (i + 1) + "]: " + flavors [i].getMimeType ());
            }

            // Prefer an HTML string, then RTF bytes
            for (int i = 0; i < flavors.length; i++)
            if (flavors [i].getHumanPresentableName ().equals ("text/html") &&  (flavors [i].getParameter ("class").equals ("java.lang.String")))
            {
                // A match needs the presentable name text/html and the String representation
                // class. The loop returns on the first match, so later HTML flavors are never
                // read.
                DataFlavor htmlFlavor = flavors [i];
                if (Log.enabled)
                    Log.log ("Using: " + htmlFlavor.getMimeType ());
                htmlPaste = transferable.getTransferData (htmlFlavor).toString ();
                ((Annotation) annotations.get (index)).setHtml (htmlPaste);
                // Reloading from the annotation shows the pasted HTML exactly as the annotation
                // stores it.
                targetComponent.setText (((Annotation) annotations.get (index)).getPlainText ());
                return;
            }
            for (int i = 0; i < flavors.length; i++)
            if (flavors [i].getHumanPresentableName ().equals ("text/rtf") &&  (flavors [i].getParameter ("class").equals ("[B")))
            {
                // Only reached when no HTML-string flavor matched. "[B" is the JVM class name of
                // byte[], so the data can be cast to a byte array.
                DataFlavor rtfFlavor = flavors [i];
                if (Log.enabled)
                    Log.log ("Using: " + rtfFlavor.getMimeType ());
                byte[] rtf = (byte[]) transferable.getTransferData (rtfFlavor);
                final ByteArrayInputStream rtfStream = new ByteArrayInputStream (rtf);
                // InputStreamReader without a charset decodes the RTF bytes with the platform
                // default encoding.
                String htmlFromRtf = rtfToHtml (new InputStreamReader (rtfStream));
                // Store it like native HTML
                ((Annotation) annotations.get (index)).setHtml (htmlFromRtf);
                targetComponent.setText (((Annotation) annotations.get (index)).getPlainText ());
                return;
            }
        }

        // Used for a plain paste, and for an HTML paste that offered neither HTML nor RTF.
        // getTransferData throws UnsupportedFlavorException when no string flavor is offered.
        paste = transferable.getTransferData (DataFlavor.stringFlavor).toString ();
        if (Log.enabled)
            Log.log (paste);
        // Selecting all first makes a plain-text fallback of an HTML paste replace the whole
        // content, just as the HTML and RTF branches do.
        if (pasteAsHtml)
            selectAllText ();
        // With no selection this inserts at the caret. Otherwise it replaces the selected text.
        targetComponent.replaceSelection (paste);
    }

    /**
     * Maps each action by its NAME value, and a later action with the same name overwrites an
     * earlier one. The actions come from the installed editor kit, so the constructor calls this
     * only after setting the HTML content type.
     */
    private void indexActions (JTextComponent c)
    {
        actionsByName = new HashMap ();
        Action[] actions = c.getActions ();
        Action action;
        String name;

        for (int i = 0; i < actions.length; i++)
        {
            action = actions [i];
            name = (String) action.getValue (Action.NAME);
            actionsByName.put (name, action);
        }

    }

    /**
     * Returns null for a name that was not indexed.
     */
    private Action findAction (String key)
    {
        return  (Action) actionsByName.get (key);
    }

/////////////// End clipboard services //////////////// //////// //////// ////////

    final void updateCharCount ()
    {
        int length,
            pos,
            lines,
            newlines;
        String text;

        // When showCharCount is false the label keeps whatever text it last had.
        if (showCharCount)
        {
        try
            {
            length = textPane.getDocument ().getLength ();
            text = textPane.getDocument ().getText (0, length);
            lines = 0;
            newlines = 0;
            if ((pos = text.indexOf ('\n', 0)) != 0)
                lines = lines + 1;
            while (pos != -1)
                {
                lines = lines + 1;
                newlines = newlines + 1;
                pos = text.indexOf ('\n', pos + 1);
                }
            // Shows the characters excluding newlines, then the line count. "ab\ncd" gives length
            // 5 minus 1 newline, so "4/2 ". Empty text gives "0/1 ".
            charCountLabel.setText (length - newlines + "/" + lines + " ");
            }
        catch (Exception ex)
            {
            // Any failure while reading the document clears the label instead of propagating.
            System.out.println ("Unable to update char count: " + ex.getMessage ());
            ex.printStackTrace ();
            charCountLabel.setText ("");
            }

        }

    } // End updateCharCount

    /**
     * Sets visibility and enablement for the current index and annotation, and must run after
     * index changes. For index 1 in a group of 3, both arrows are enabled and the field reads "2
     * of 3".
     */
    private void updateNavigation ()
    {
        Annotation popupAnnotation;

        int n;
        boolean readOnly,
                editable,
                deletable;

        if (annotations == null)
            return;

        previousButton.setEnabled (index > 0);
        nextButton.setEnabled (index < annotations.size () - 1);

        // n is 1 only for groups of two or more, so a single annotation hides the arrows and the
        // page field.
        n = annotations.size () > 1 ? 1 : 0;
        toolPanel.setVisible (true);
        previousButton.setVisible (n != 0);
        pageField.setVisible (n != 0);
        nextButton.setVisible (n != 0);
        previousButton.setVisible (n != 0);
        pageField.setText (new Integer (index + 1).toString () + " of " + new Integer (annotations.size ()).toString ());

        // Now setup the right buttons...
        // Which depend on the annotation corresponding to the current index

        popupAnnotation = (Annotation) annotations.get (index);

        readOnly = popupAnnotation.isReadOnly ();
        editable = popupAnnotation.isEditable ();
        // Delete enablement follows isDisplayable, while the formatting buttons follow isEditable.
        deletable = popupAnnotation.isDisplayable ();
        reviewStatusButton.setEnabled (!readOnly);

        // Delete
        deleteButton.setEnabled (deletable);

        boldButton.setEnabled (editable);
        italicButton.setEnabled (editable);
        underlineButton.setEnabled (editable);

        superscriptButton.setEnabled (editable);
        strikethroughButton.setEnabled (editable);
        subscriptButton.setEnabled (editable);

        replyButton.setEnabled (!readOnly);

        // Save is shown only for an editable annotation that is not read-only. updateSaveButton
        // then decides whether it is enabled.
        saveButton.setVisible (!readOnly && editable);
        updateSaveButton ();

    } // End updateNavigation

    /**
     * Enables save when the current annotation reports changes through hasChanges(false) or has
     * changed replies. annotations must not be null here.
     */
    public final void updateSaveButton ()
    {
        boolean v;
        Annotation ann;

        v = (ann = (Annotation) annotations.get (index)).hasChanges (false)
            || ann.hasChangedReplies ();

        saveButton.setEnabled (v);

    } // End updateSaveButton

    private void updateUndoButtons ()
    {
        // Discarding all edits drops the insertions made by loading new text, so canUndo and
        // canRedo both return false and both buttons end disabled. It also keeps saveIfChanged
        // from seeing the load as a user change.
        undoManager.discardAllEdits ();
        undoButton.setEnabled (undoManager.canUndo ());
        redoButton.setEnabled (undoManager.canRedo ());
    }

    /**
     * Sets the frame title, and the title-bar tooltip when the UI is a BasicInternalFrameUI, from
     * getSummary(true). It then loads the annotation's text and editability into the pane.
     */
    private void showCurrentAnnotation ()
    {
        InternalFrameUI ui;
        boolean v;
        String s;
        Annotation ann;

        if (annotations == null)
            return;

        ann = (Annotation) annotations.get (index);

        s = ann.getSummary (true);
        setTitle (s);

        if ((ui = getUI ()) instanceof BasicInternalFrameUI)
            ((BasicInternalFrameUI) ui).getNorthPane ().setToolTipText (s);
        try
            {

            textPane.setText (ann.getPlainText ());

            v = ann.isEditable ();
            textPane.setEditable (v);

            // fresh caret for the newly loaded text
            textPane.setCaret (new DefaultCaret ());
            }

        catch (Throwable e2)
            {
            // Any Throwable while loading is logged and printed but not rethrown, so the pane
            // keeps whatever text it already had.
            if (Log.enabled)
                {
                Log.log (Messages.getMessage ("AnnDisplayError") + ": " + e2.getMessage ());
                try
                    {
                    Log.log ("Annotation text: " + ann.getPlainText ());
                    }
                catch (Exception ex)
                    {
                    }
                }
            e2.printStackTrace ();
            }

    } // End showCurrentAnnotation

    /**
     * Saves the current editor content to the annotation
     * if there are pending undoable edits and the annotation is editable.
     */
    public final void saveIfChanged ()
    {
        String t;

        // An undoable edit is the only change signal. This relies on refresh clearing the undo
        // history after each load, so only user edits make it true.
        if (undoManager.canUndo () && ((Annotation) annotations.get (index)).isEditable ())
        {
            try
                {

                // getText returns the pane's full HTML markup, which becomes the annotation's
                // stored text.
                t = textPane.getText ();
                if (Log.enabled)
                    Log.log ("Saving changed annotation:\n" + t);

                ((Annotation) annotations.get (index)).setHtmlText (t, true);

                }
            catch (Throwable e2)
                {
                // The error is shown rather than thrown, so callers such as goNext still switch
                // annotations after a failed save.
                UiUtils.showError (this, Messages.getMessage ("AnnSaveError"), e2);
                }

        }

    } // End saveIfChanged

    /**
     * Shows the current annotation, optionally selecting all of its text,
     * and updates the toolbar state.
     */
    private void refresh (boolean selectAll)
    {
        // Aligning pendingIndex with index keeps a later activateAnnotation from switching again
        // until selectAnnotation picks another annotation.
        pendingIndex = index;
        navigating = true;

        // The order matters. The text is loaded first, the selection and controls then reflect it,
        // and updateUndoButtons comes last so the edits made by loading are discarded.
        showCurrentAnnotation ();

        if (selectAll)
            selectAllText ();

        updateNavigation ();
        updateCharCount ();
        updateUndoButtons ();

        navigating = false;

        ((Annotation) annotations.get (index)).refreshPage ();

    } // End refresh

    /**
     * Returns true if the annotation belongs to this frame's group,
     * remembering it as the one to show on the next activation.
    */
    public final boolean selectAnnotation (Annotation ann)
    {
        // Matches the annotation by identity, not equals. It records a different position only in
        // pendingIndex, and the switch happens in activateAnnotation.
        int i;

        if (annotations != null)
            for (i = 0; i < annotations.size (); i++)
                if (ann == (Annotation) annotations.get (i))
                {
                if (index != i)
                {
                    pendingIndex = i;
                }
                return true;
                }

        return  false;

    } // End selectAnnotation

    /**
     * Creates the editor frame for an annotation and its group.
     *
     * @param pane desktop that hosts the frame.
     * @param ann annotation being shown.
     * @param visible whether the initial focus and caret are set up.
     */
    public AnnotationFrame2 (JDesktopPane pane, Annotation ann, boolean visible)
    {
        // JInternalFrame(title, resizable, closable, maximizable, iconifiable). The placeholder
        // title is replaced by showCurrentAnnotation.
        super ("Title", true, true, false, false);

        annotation = ann;

        // The popup layer keeps the frame above frames on the desktop's default layer.
        pane.add (this, JLayeredPane.POPUP_LAYER);

        if ((annotations = ann.getGroup ()) != null)
        {
            // set index for selected annotation, or last one
            index = annotations.size () - 1;
            // Shows the first selected annotation, or the last one when none is selected. In a
            // group of 4, index becomes 3 with no selection, or 1 when the second is selected.
            for(int i = 0; i<annotations.size(); i++){
                if(((Annotation) annotations.get (i)).isSelected()){
                    index = i;
                    break;
                }
            }
            pendingIndex = index;
        }

        setFrameIcon (annotationIcon (ann));

        // HTMLEditorKit.setStyleSheet replaces the style sheet shared by HTMLEditorKit instances,
        // so the body rule affects the HTML kit installed on the text pane below. The flag is per
        // instance and starts false, so this runs on every construction.
        if (styleSheetReady == false)
        {
            StyleSheet s = new StyleSheet ();
            s.addRule ("body {font-family: \"Trebuchet MS\"; font-size: 12pt; color: #525D69; }");
            HTMLEditorKit k = new HTMLEditorKit ();
            k.setStyleSheet (s);
            styleSheetReady = true;
        }

        // buildUi creates every component, so it must come before any of the setup below.
        buildUi ();

        // The HTML content type must be set before indexActions, because the font actions looked
        // up below come from this kit.
        textPane.setContentType ("text/html");

        // user interface customization
        // and wrappers for clipboard services

        textPane.setTransferHandler (transferHandler);

        InputMap km = textPane.getInputMap ();

        // On Mac the Meta shortcuts are added on top of the Ctrl ones bound below for every
        // platform.
        if (MainApplet.isMac ()) // Mac is special
        {
        km.put (KeyStroke.getKeyStroke (KeyEvent.VK_B, java.awt.event.KeyEvent.META_MASK), new StyledEditorKit.BoldAction ());
        km.put (KeyStroke.getKeyStroke (KeyEvent.VK_I, java.awt.event.KeyEvent.META_MASK), new StyledEditorKit.ItalicAction ());
        km.put (KeyStroke.getKeyStroke (KeyEvent.VK_U, java.awt.event.KeyEvent.META_MASK), new StyledEditorKit.UnderlineAction ());

        km.put (KeyStroke.getKeyStroke (KeyEvent.VK_Z, java.awt.event.KeyEvent.META_MASK), undoAction);
        km.put (KeyStroke.getKeyStroke (KeyEvent.VK_Y, java.awt.event.KeyEvent.META_MASK), redoAction);

        km.put (KeyStroke.getKeyStroke (KeyEvent.VK_C, java.awt.event.KeyEvent.META_MASK), new DefaultEditorKit.CopyAction ());
        km.put (KeyStroke.getKeyStroke (KeyEvent.VK_X, java.awt.event.KeyEvent.META_MASK), new DefaultEditorKit.CutAction ());
        km.put (KeyStroke.getKeyStroke (KeyEvent.VK_V, java.awt.event.KeyEvent.META_MASK), new DefaultEditorKit.PasteAction ());

        }

        km.put (KeyStroke.getKeyStroke (KeyEvent.VK_B, java.awt.event.KeyEvent.CTRL_MASK), new StyledEditorKit.BoldAction ());
        km.put (KeyStroke.getKeyStroke (KeyEvent.VK_I, java.awt.event.KeyEvent.CTRL_MASK), new StyledEditorKit.ItalicAction ());
        km.put (KeyStroke.getKeyStroke (KeyEvent.VK_U, java.awt.event.KeyEvent.CTRL_MASK), new StyledEditorKit.UnderlineAction ());

        km.put (KeyStroke.getKeyStroke (KeyEvent.VK_Z, java.awt.event.KeyEvent.CTRL_MASK), undoAction);
        km.put (KeyStroke.getKeyStroke (KeyEvent.VK_Y, java.awt.event.KeyEvent.CTRL_MASK), redoAction);

        // Replace the transfer handler's clipboard actions
        ActionMap am = textPane.getActionMap ();
        am.put ("copy", copyAction);
        am.put ("cut", cutAction);
        am.put ("paste", pasteAction);

        indexActions (textPane);

        // "font-bold", "font-italic" and "font-underline" are the names of the styled kit's font
        // actions. setAction overwrites the button's text and icon from the action, so the icon
        // and empty text have to be set after it.
        boldButton.setAction (findAction ("font-bold"));
        boldButton.setIcon (UiUtils.loadIcon ("Bold16.gif", this));
        boldButton.setDisabledIcon (UiUtils.loadIcon ("Bold16Disabled.gif", this));
        boldButton.setText ("");
        boldButton.setToolTipText (Messages.getMessage ("AnnBoldTT"));

        italicButton.setAction (findAction ("font-italic"));
        italicButton.setIcon (UiUtils.loadIcon ("Italic16.gif", this));
        italicButton.setDisabledIcon (UiUtils.loadIcon ("Italic16Disabled.gif", this));
        italicButton.setText ("");
        italicButton.setToolTipText (Messages.getMessage ("AnnItalicTT"));

        underlineButton.setAction (findAction ("font-underline"));
        underlineButton.setIcon (UiUtils.loadIcon ("Underline16.gif", this));
        underlineButton.setDisabledIcon (UiUtils.loadIcon ("Underline16Disabled.gif", this));
        underlineButton.setText ("");
        underlineButton.setToolTipText (Messages.getMessage ("AnnUnderlineTT"));

        superscriptButton.setAction (superscriptAction);
        superscriptButton.setIcon (UiUtils.loadIcon ("superscript16.png", this));
        superscriptButton.setDisabledIcon (UiUtils.loadIcon ("superscript16disabled.png", this));
        superscriptButton.setText ("");
        superscriptButton.setToolTipText (Messages.getMessage ("AnnSuperscriptTT"));

        subscriptButton.setAction (subscriptAction);
        subscriptButton.setIcon (UiUtils.loadIcon ("subscript16.png", this));
        subscriptButton.setDisabledIcon (UiUtils.loadIcon ("subscript16disabled.png", this));
        subscriptButton.setText ("");
        subscriptButton.setToolTipText (Messages.getMessage ("AnnSubscriptTT"));

        strikethroughButton.setAction (strikethroughAction);
        strikethroughButton.setIcon (UiUtils.loadIcon ("strikethrough16.png", this));
        strikethroughButton.setDisabledIcon (UiUtils.loadIcon ("strikethrough16disabled.png", this));
        strikethroughButton.setText ("");
        strikethroughButton.setToolTipText (Messages.getMessage ("AnnStrikethroughTT"));

        undoButton.setAction (undoAction);
        // Starts disabled. Later states come from updateUndoButtons.
        undoButton.setEnabled (false);
        undoButton.setIcon (UiUtils.loadIcon ("Undo16.gif", this));
        undoButton.setDisabledIcon (UiUtils.loadIcon ("Undo16Disabled.gif", this));
        undoButton.setText ("");
        undoButton.setToolTipText (Messages.getMessage ("AnnUndoTT"));

        redoButton.setAction (redoAction);
        redoButton.setEnabled (false);
        redoButton.setIcon (UiUtils.loadIcon ("Redo16.gif", this));
        redoButton.setDisabledIcon (UiUtils.loadIcon ("Redo16Disabled.gif", this));
        redoButton.setText ("");
        redoButton.setToolTipText (Messages.getMessage ("AnnRedoTT"));

        lockButton.setIcon (UiUtils.loadIcon ("Lock16.gif", this));
        lockButton.setSelectedIcon (UiUtils.loadIcon ("Lock16Sel.gif", this));
        lockButton.setText ("");
        // The tooltip key depends on the stored popupOpen flag, and onLockToggled repeats this
        // when the flag changes.
        lockButton.setToolTipText (Messages.getMessage (annotation.popupOpen ? "AnnKeepTT2" : "AnnKeepTT"));
        lockButton.setSelected (annotation.popupOpen);

        saveButton.setIcon (UiUtils.loadIcon ("Save16.png", this));
        saveButton.setDisabledIcon (UiUtils.loadIcon ("Save16Disabled.png", this));
        saveButton.setText ("");
        saveButton.setToolTipText (Messages.getMessage ("AnnSave"));

        replyButton.setIcon (UiUtils.loadIcon ("Reply16.gif", this));
        replyButton.setDisabledIcon (UiUtils.loadIcon ("Reply16Disabled.gif", this));
        replyButton.setText ("");

        // The HTML wrapper lets the tooltip show two lines, the second chosen per platform.
        replyButton.setToolTipText (
            "<html>"
            + Messages.getMessage ("AnnReplyTT")
            + "<br>"
            + Messages.getMessage (MainApplet.isMac () ? "AnnReplyMacTT2" : "AnnReplyTT2")
            + "</html>");

        previousButton.setIcon (UiUtils.loadIcon ("Back20.gif", this));
        previousButton.setDisabledIcon (UiUtils.loadIcon ("Back20Disabled.gif", this));
        previousButton.setText ("");
        previousButton.setToolTipText (Messages.getMessage ("AnnPrevTT"));

        // Display only, because navigation is done with the arrow buttons.
        pageField.setEnabled (false);

        nextButton.setIcon (UiUtils.loadIcon ("Forward20.gif", this));
        nextButton.setDisabledIcon (UiUtils.loadIcon ("Forward20Disabled.gif", this));
        nextButton.setText ("");
        nextButton.setToolTipText (Messages.getMessage ("AnnNextTT"));

        deleteButton.setIcon (UiUtils.loadIcon ("Del16.gif", this));
        deleteButton.setDisabledIcon (UiUtils.loadIcon ("Del16Disabled.gif", this));
        deleteButton.setText ("");
        deleteButton.setToolTipText (Messages.getMessage ("AnnDelTT"));

        reviewStatusButton.setIcon (UiUtils.loadIcon ("setreviewstate16.png", this));
        reviewStatusButton.setText ("");
        reviewStatusButton.setToolTipText (Messages.getMessage ("AnnReviewStatus"));

        updateNavigation ();
        addComponentListener (new AnnotationFrameBoundsListener (this));

        showCurrentAnnotation ();
        // The listener is attached after the first text load, so loading the initial text is never
        // recorded as an undoable edit.
        textPane.getDocument ().addUndoableEditListener (new DocumentUndoListener (this));

        updateCharCount ();

        // Enlist window management handling
        addInternalFrameListener (new InternalFrameStateListener (this));

        // One handler serves both the frame and the text pane, so clicks on either reach the same
        // code.
        mouseHandler = new LinkMouseAdapter (this);
        addMouseListener (mouseHandler);
        textPane.addMouseListener (mouseHandler);

        // popupSize supplies the width in x and the height in y.
        setSize (annotation.popupSize.x, annotation.popupSize.y);
        if (visible)
            {
            if (annotation.visible)
                {
                // An annotation flagged visible opens with the focus in the pane and all its text
                // selected.
                textPane.requestFocus ();
                textPane.selectAll ();
                }
            else
                {
                // Scroll to bottom
                Document d;
                // Otherwise the caret moves to the end of the document.
                if ((d = textPane.getDocument ()) != null)
                    textPane.setCaretPosition (d.getLength ());
                }
            }
    } // End ctor

    /**
     * Hiding arms suppressAutoSave, so the activation that follows the next show does not switch
     * annotations.
     */
    @Override
    public final void setVisible (boolean b)
    {
        if (b == false)
            suppressAutoSave = true;

        super.setVisible (b);
    }

    final void selectAllText ()
    {
        int i;

        // getText returns the HTML markup, which is longer than the document. select clamps the
        // end to the document length, so the whole text is still selected.
        if ((i = textPane.getText ().length ()) > 0)
            {
            textPane.setSelectionStart (0);
            textPane.setSelectionEnd (i);
            }

    } // End selectAllText

    /**
     * Acts on a pending choice made by selectAnnotation. It saves the shown text and switches when
     * pendingIndex differs and still lies inside the group. Otherwise it only refreshes the page
     * of a visible frame.
     */
    public final void activateAnnotation ()
    {
        if (annotations != null)
            {
            if (pendingIndex != index
                && pendingIndex < annotations.size ())
                {
                // The save must come before index changes, or the text would be written to the
                // newly chosen annotation.
                saveIfChanged ();
                index = pendingIndex;
                refresh (false);
                }
            else if (isVisible ())
                {
                ((Annotation) annotations.get (index)).refreshPage ();
                }

            }

    } // End activateAnnotation

    /**
     * Creates and lays out the frame's components.
     */
    private void buildUi ()
    {
        scrollPane = new JScrollPane ();
        textPane = new JTextPane ();
        topPanel = new JPanel ();
        bottomPanel = new JPanel ();
        lockButton = new JToggleButton ();
        saveButton = new JButton ();
        replyButton = new JButton ();
        separatorOne = new JSeparator ();
        boldButton = new JButton ();
        italicButton = new JButton ();
        underlineButton = new JButton ();
        superscriptButton = new JButton ();
        subscriptButton = new JButton ();
        strikethroughButton = new JButton ();
        separatorTwo = new JSeparator ();
        undoButton = new JButton ();
        redoButton = new JButton ();
        toolPanel = new JPanel ();
        previousButton = new JButton ();
        pageField = new JTextField ();
        nextButton = new JButton ();
        separatorThree = new JSeparator ();
        deleteButton = new JButton ();
        reviewStatusButton = new JButton ();
        charCountLabel = new JLabel ();
        separatorFour = new JSeparator ();

        // The text pane scrolls inside scrollPane, which fills the centre of the content pane.
        scrollPane.setViewportView (textPane);
        scrollPane.setBorder (BorderFactory.createEmptyBorder (0, 0, -1, -1));

        getContentPane ().add (scrollPane, BorderLayout.CENTER);

        // topPanel wraps bottomPanel, which holds lock, save, reply, formatting and undo/redo, and
        // sits at the top of the frame. toolPanel holds navigation, delete and review status at
        // the bottom.
        topPanel.setLayout (new FlowLayout (FlowLayout.LEFT, 0, 0));

        bottomPanel.setLayout (new FlowLayout (FlowLayout.LEFT, 2, 2));

        bottomPanel.setMinimumSize (new Dimension (126, 22));
        lockButton.setFocusable (false);
        lockButton.setPreferredSize (new Dimension (18, 18));
        lockButton.setRolloverEnabled (true);
        lockButton.addActionListener (new EditorActionListener (this));
        bottomPanel.add (lockButton);

        saveButton.setToolTipText ("");
        saveButton.setFocusable (false);
        saveButton.setMargin (new Insets (0, 14, 0, 14));
        saveButton.setPreferredSize (new Dimension (18, 18));
        saveButton.setRolloverEnabled (true);
        saveButton.addActionListener (new EventForwardingListener (this));
        bottomPanel.add (saveButton);

        replyButton.setToolTipText ("");
        replyButton.setFocusable (false);
        replyButton.setMargin (new Insets (0, 14, 0, 14));
        replyButton.setPreferredSize (new Dimension (18, 18));
        replyButton.setRolloverEnabled (true);
        replyButton.addMouseListener (new PopupTriggerMouseListener (this));
        bottomPanel.add (replyButton);

        separatorOne.setPreferredSize (new Dimension (2, 0));
        bottomPanel.add (separatorOne);

        boldButton.setFocusable (false);
        boldButton.setPreferredSize (new Dimension (18, 18));
        boldButton.setRolloverEnabled (true);
        bottomPanel.add (boldButton);

        italicButton.setFocusable (false);
        italicButton.setPreferredSize (new Dimension (18, 18));
        italicButton.setRolloverEnabled (true);
        bottomPanel.add (italicButton);

        underlineButton.setFocusable (false);
        underlineButton.setPreferredSize (new Dimension (18, 18));
        underlineButton.setRolloverEnabled (true);

        bottomPanel.add (underlineButton);

        separatorTwo.setPreferredSize (new Dimension (2, 0));
        bottomPanel.add (separatorTwo);

        superscriptButton.setFocusable (false);
        superscriptButton.setPreferredSize (new Dimension (18, 18));
        superscriptButton.setRolloverEnabled (true);
        bottomPanel.add (superscriptButton);

        subscriptButton.setFocusable (false);
        subscriptButton.setPreferredSize (new Dimension (18, 18));
        subscriptButton.setRolloverEnabled (true);
        bottomPanel.add (subscriptButton);

        strikethroughButton.setFocusable (false);
        strikethroughButton.setPreferredSize (new Dimension (18, 18));
        strikethroughButton.setRolloverEnabled (true);
        bottomPanel.add (strikethroughButton);

        separatorFour.setPreferredSize (new Dimension (2, 0));
        bottomPanel.add (separatorFour);

        undoButton.setFocusable (false);
        undoButton.setPreferredSize (new Dimension (18, 18));
        undoButton.setRolloverEnabled (true);
        bottomPanel.add (undoButton);

        redoButton.setFocusable (false);
        redoButton.setMargin (new Insets (0, 14, 0, 14));
        redoButton.setPreferredSize (new Dimension (18, 18));
        redoButton.setRolloverEnabled (true);
        bottomPanel.add (redoButton);

        topPanel.add (bottomPanel);

        getContentPane ().add (topPanel, BorderLayout.NORTH);

        toolPanel.setLayout (new FlowLayout (FlowLayout.LEFT, 2, 2));

        toolPanel.setMinimumSize (new Dimension (84, 22));
        toolPanel.setPreferredSize (new Dimension (84, 22));
        previousButton.setFocusable (false);
        previousButton.setMargin (new Insets (0, 14, 0, 14));
        previousButton.setPreferredSize (new Dimension (18, 18));
        previousButton.setRolloverEnabled (true);
        previousButton.addActionListener (new PreviousAnnotationListener (this));
        toolPanel.add (previousButton);

        pageField.setHorizontalAlignment (SwingConstants.CENTER);
        pageField.setText ("1 of 1");
        pageField.setFocusable (false);
        pageField.setMinimumSize (new Dimension (45, 18));
        pageField.setPreferredSize (new Dimension (45, 18));
        pageField.addFocusListener (new FocusForwarder (this));
        toolPanel.add (pageField);

        nextButton.setFocusable (false);
        nextButton.setMargin (new Insets (0, 14, 0, 14));
        nextButton.setPreferredSize (new Dimension (18, 18));
        nextButton.setRolloverEnabled (true);
        nextButton.addActionListener (new ForwardingActionListener (this));
        toolPanel.add (nextButton);

        separatorThree.setPreferredSize (new Dimension (2, 0));
        toolPanel.add (separatorThree);

        // The character-count label is added only if showCharCount is already true at this point.
        if (showCharCount)
            toolPanel.add (charCountLabel);

        deleteButton.setFocusable (false);
        deleteButton.setMargin (new Insets (0, 14, 0, 14));
        deleteButton.setPreferredSize (new Dimension (18, 18));
        deleteButton.setRolloverEnabled (true);
        deleteButton.addActionListener (new ActionRelay (this));
        toolPanel.add (deleteButton);

        reviewStatusButton.setFocusable (false);
        reviewStatusButton.setMargin (new Insets (0, 14, 0, 14));
        reviewStatusButton.setPreferredSize (new Dimension (18, 18));
        reviewStatusButton.setRolloverEnabled (true);
        reviewStatusButton.addMouseListener (new ReleaseListener (this));
        toolPanel.add (reviewStatusButton);

        getContentPane ().add (toolPanel, BorderLayout.SOUTH);

        // The frame is packed before BitmapFrameUI is installed, and the constructor then resizes
        // it to popupSize.
        pack ();

        setUI (new BitmapFrameUI (this, this));

    } // End buildUi

    /**
     * Shows the toolbars and, unless this activation is to be skipped,
     * switches to the pending annotation when the frame is selected.
     */
    void onFrameActivated ()
    {
        // The toolbars are shown on every activation, even one that is skipped. A skipped
        // activation consumes suppressAutoSave, and a later one switches only if the frame is
        // selected and ignoreSelection is false.
        setPanelsVisible (true);
        if (suppressAutoSave)
            {
            suppressAutoSave = false;
            return;
            }
        if (ignoreSelection)
            return;
        if (isSelected ())
            activateAnnotation ();

    } // End onFrameActivated

/**
 * Shows or hides the top and bottom toolbars.
 */
    void setPanelsVisible (boolean visible)
    {
        topPanel.setVisible (visible);
        toolPanel.setVisible (visible);

    } // End setPanelsVisible


    /**
     * Stores the lock button state in the annotation and updates its tooltip.
     */
    void onLockToggled (ActionEvent e)
    {
        JToggleButton x;

        // The event source is the lock toggle, so its new selected state becomes the annotation's
        // popupOpen flag.
        x = (JToggleButton) e.getSource ();
        annotation.setPopupOpen (x.isSelected ());
        lockButton.setToolTipText (Messages.getMessage (annotation.popupOpen ? "AnnKeepTT2" : "AnnKeepTT"));

    } // End onLockToggled


    void forwardMouseEvent (MouseEvent movePoint)
    {

        // Passes the mouse event on to the annotation menu of the main window's side view.
        annotation.getPage ().document.getMainWindow ().sideView.annotations.showAnnotationMenu ((AWTEvent) movePoint);

    } // End forwardMouseEvent

    /**
     * Deleting the first annotation of a group needs confirmation, and a result of 1 returns
     * without deleting. The annotation at index goes together with its replies.
     */
    void deleteCurrent ()
    {
        // the first annotation of a group needs confirmation
        if (index == 0 && UiUtils.showConfirm (this, Messages.getMessage ("AnnDelete"),
            Messages.getMessage ("AnnTitle"), 0) == 1)
            return;

        try
            {
            ((Annotation) annotations.get (index)).deleteWithReplies ();
            // After a later entry is deleted, the group is re-read and the previous one is shown.
            // When index is 0 nothing is refreshed here.
            if (index > 0)
                {
                annotations = annotation.getGroup ();
                index--;
                refresh (false);
                }
            }
        catch (Exception e)
            {
            UiUtils.showError (this, Messages.getMessage ("AnnUpdateError"), e);
            }

    } // End deleteCurrent

    void clearLock ()
    {
        // Calls removeAnnotation on the opened annotation and clears the lock toggle.
        annotation.removeAnnotation ();
        lockButton.setSelected (false);

    } // End clearLock

/**
 * Sends a message to the applet's status line, if there is an applet.
 */
    public final void forwardText (String s)
    {
        MainWindow2 w;

        // The status line is written only when the main window has an applet.
        if ((w = annotation.getPage ().document.getMainWindow ()).applet != null)
            w.applet.showStatus (s);

    } //end forwardText

    static void noOp ()
    {
    }


    /**
     * Saves before index changes so the edits reach the annotation they were made in.
     * updateNavigation disables this button at the last entry.
     */
    void goNext ()
    {
        // End session for current
        saveIfChanged ();

        // Switch and update UI
        index++;
        refresh (false);

    } // End goNext

    /**
     * Same order as goNext: save, step back, then refresh.
     */
    void goPrevious ()
    {

    // End session for current
    saveIfChanged ();

    // Switch and update UI
    index--;
    refresh (false);

    } // End goPrevious

    private static void noOpStatic ()
    {
    }

    /**
     * Saves the current text, creates a reply to the current annotation
     * and shows it with its text selected.
     */

    void createAnnotation (boolean isReply)
    {
        // The reply is created only when the document allows editing. The group is then re-read
        // because creating the reply reorders it.
        Annotation current,
        created;

        saveIfChanged ();

        current = (Annotation) annotations.get (index);
        try
        {

        if (current.getPage ().document.canEdit (this))
            {
            created = current.createReply (isReply);
            // since replies have been reprocessed, set index for this reply
            annotations = annotation.getGroup ();
            // Stops at the created reply or at the last position. If the reply lands at position 2
            // of 4, index becomes 2. If it is not found, index ends at size-1.
            for (index = 0; index < annotations.size () - 1 && created != (Annotation) annotations.get (index); index++)
                ;
            }
        // refresh(true) also runs when editing is refused, reshowing the current annotation with
        // its text selected.
        refresh (true);

        }

    catch (Exception e)
        {
        // Any failure while creating or locating the reply is reported in a dialog, and the method
        // returns.
        UiUtils.showError (this, Messages.getMessage ("AnnDisplayError"), e);
        return;
        }

    } // End createAnnotation

    /**
     * Saves the current text and then the page's annotations.
     */
    void flushAnnotation ()
    {
        Annotation ann;

        // The pane's text goes into the annotation first, so the document's saveAnnotations writes
        // the current edits.
        saveIfChanged ();

        ann = (Annotation) annotations.get (index);

        ann.getPage ().document.saveAnnotations ();

    }

    /**
     * Runs the paste action on the text pane.
     */
    public final void pasteText ()
    {
        setCommandRunning (true);
        try
            {
            // The paste action is run with the text pane as the event source, and commandRunning
            // stays true for the whole call.
            pasteAction.actionPerformed (new ActionEvent (textPane, 0, "noCommand"));
            }
        finally
            {
            setCommandRunning (false);
            }

    } // End pasteText

    /**
     * Saves the current text, selects all of it and runs the copy action.
     */
    public final void copyText ()
    {
        // Saves first, then selects all, so the copy covers the whole stored text and not just a
        // partial selection.
        saveIfChanged ();

        selectAllText ();

        setCommandRunning (true);
        try
            {
            copyAction.actionPerformed (new ActionEvent (textPane, 0, "noCommand"));
            }
        finally
            {
            setCommandRunning (false);
            }

    } // End copyText

    public static ImageIcon iconForState (String state, Object anchor)
    {
        // "None", null and any unrecognised state all give blank.gif. The other four known states
        // each map to their own icon.
        return  (state != null) ? 
            state.equals ("None") ? 
            UiUtils.loadIcon ("blank.gif", anchor) : 
            state.equals ("Accepted") ? 
            UiUtils.loadIcon ("accepted16.png", anchor) : 
            state.equals ("Rejected") ? 
            UiUtils.loadIcon ("rejected16.png", anchor) : 
            state.equals ("Completed") ? 
            UiUtils.loadIcon ("completed16.png", anchor) : 
            state.equals ("Cancelled") ? 
            UiUtils.loadIcon ("cancelled16.png", anchor) : 
            UiUtils.loadIcon ("blank.gif", anchor) : 
            UiUtils.loadIcon ("blank.gif", anchor);

    } // End iconForState

    /**
     * Returns the icon name for an automatic review annotation, or null.
    */
    private static String reviewStateIconName (Annotation ann)
    {

        int i;

        // Only kind 0 with a gvType from 1 to the table length has a review icon. For example,
        // gvType 3 gives i=2, the third entry. Any other case returns null.
        return  (ann.kind == 0
            && (i = ann.gvType -1) >= 0 && i < REVIEW_ICON_NAMES.length) ? 
            REVIEW_ICON_NAMES [i] : null;

    }

    /**
     * Returns a warning icon for outdated annotations, otherwise null.
    */
    public static ImageIcon warningIcon (Annotation ann)
    {

        // The icon is loaded only for outdated annotations. Otherwise the result is null.
        return  ann.isOutdated () ? 
            UiUtils.loadIcon ("warning.png", ann) : 
            null;
    }

    public static ImageIcon annotationIcon (Annotation ann)
    {
        int n;
        String s;
        ImageIcon icon;
        Image img;
        BufferedImage badged;
        Graphics2D g;

        // A reply gets a state icon if it is a status annotation, or the reply icon otherwise. A
        // top-level annotation gets its review or kind icon, badged when its group has more than
        // one member.
        if (ann.inReplyTo != null)
            {
            icon = ann.isStatusAnnotation () ? 
                iconForState (ann.state, ann) : 
                UiUtils.loadIcon ("Reply16.gif", ann);
            }
        else
            {
            n = ann.getGroup ().size () > 1 ? 1 : 0;

            // Review icons take priority. Otherwise kinds 0 to 6 each map to their own shape icon,
            // and any other kind gets empty.gif.
            if ((s = reviewStateIconName (ann)) == null)
                s = ann.kind == 2 ? 
                    "Note16.png" : 
                    ann.kind == 0 ? 
                    "Rectangle16.png" : 
                    ann.kind == 1 ? 
                    "Line16.png" : 
                    ann.kind == 5 ? 
                    "Arrow16.png" : 
                    ann.kind == 3 ? 
                    "Freehand16.png" : 
                    ann.kind == 6 ? 
                    "Highlight16.png" : 
                    ann.kind == 4 ? 
                    "Oval16.png" : 
                    "empty.gif";
            icon = UiUtils.loadIcon (s, ann);
            if (n != 0)
                {
                // draw a small plus sign to mark a group with replies
                img = icon.getImage ();

                try
                    {
                    // The tracker blocks until the image has loaded, so getWidth and getHeight
                    // return the real size instead of -1. Any failure while waiting is ignored.
                    MediaTracker tracker = new MediaTracker (new JButton ());
                    tracker.addImage (img, 0);
                    tracker.waitForID (0);
                    }
                catch (Exception e)
                    {
                    }
                int w = img.getWidth (null);
                int h = img.getHeight (null);

                badged = new BufferedImage (w, h, BufferedImage.TYPE_INT_ARGB);
                g = badged.createGraphics ();
                g.drawImage (img, 0, 0, null);
                // The plus sits in the bottom-right 7x7 corner. For a 16x16 icon x and y are 9,
                // the white bars cover (9,11,7,3) and (11,9,3,7), and the dark bars (10,12,5,1)
                // and (12,10,1,5) sit inside them.
                int x = w - 7;
                int y = h - 7;
                // The white is partly transparent (alpha 180), so the icon shows faintly through
                // the outline.
                g.setColor (new Color (255, 255, 255, 180));
                g.fillRect (x, y + 2, 7, 3);
                g.fillRect (x + 2, y, 3, 7);
                g.setColor (new Color (15, 15, 15));
                g.fillRect (x + 1, y + 3, 5, 1);
                g.fillRect (x + 3, y + 1, 1, 5);

                return  new ImageIcon (badged);
                }

            }
        return  icon;

    } // End annotationIcon (Annotation)


    /**
     * Returns the annotation's color.
     */
    @Override
    public final Color getBackgroundColor ()
    {
        Annotation ann;

        // Uses the colour of the annotation the frame was opened for, not the one at the current
        // index.
        return (ann = annotation).color;

    } // End getBackgroundColor


    @Override
    public final Color getTextColor ()
    {

        // The text colour is computed from the opened annotation, not the one at the current
        // index.
        return  annotation.computeContrastColor ();

    } // End getTextColor


    private static void openBlank ()
    {

        new AnnotationFrame2 (null, null, true);

    }

}// end AnnotationFrame2
