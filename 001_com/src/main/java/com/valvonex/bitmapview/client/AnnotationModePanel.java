/*
 * Shows three toggle buttons for the session's annotation mode: 0 hides annotations, 1 shows the
 * current ones and 2 shows the previous ones. The panel keeps its own copies of the mode and the
 * diff flags, loaded from the session and kept current by a ViewSettingsListener. refreshSelection
 * is the one place that redraws: it selects the button for the cached mode and hides the whole
 * panel when CodeChecks.hidesAnnotations accepts the flags. A button click sends the chosen mode
 * to the session and shows an error dialog if that call fails.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Dialogs;
import com.valvonex.libndy.Messages;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Toggle buttons selecting whether no, current or previous annotations are shown
 */
public final class AnnotationModePanel extends JPanel
{	
	JToggleButton doNotShowButton = new JToggleButton();
	JToggleButton showCurrentButton = new JToggleButton();
	JToggleButton showPreviousButton = new JToggleButton();
	
	/**
	 * May be null; then no listener is registered and the cached mode and flags keep their zero
	 * defaults.
	 */
	ImageViewController session = null;
	
	/**
	 * Mode values match the button order (0, 1, 2); hiddenFlags caches the session's diff mode
	 * value.
	 */
	int mode = 0;
	int hiddenFlags = 0;
	
	public AnnotationModePanel(ImageViewController session) {
		this.session = session;
		
		// Annotation visibility
		SidebarPanel.styleButton(doNotShowButton, this, "annotations-do-not-show.png", null, "AnnShowNoneTT",
			null, new ActionListener() { public void actionPerformed(ActionEvent ev) { selectMode(0); }}, null, null);
		SidebarPanel.styleButton(showCurrentButton, this, "annotations-show-current.png", null, "AnnShowCurrentTT",
			null, new ActionListener() { public void actionPerformed(ActionEvent ev) { selectMode(1); }}, null, null);
		SidebarPanel.styleButton(showPreviousButton, this, "annotations-show-previous.png", null, "AnnShowPreviousTT",
			null, new ActionListener() { public void actionPerformed(ActionEvent ev) { selectMode(2); }}, null, null);
		
		setAlignmentX(Component.LEFT_ALIGNMENT);
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setOpaque(false);
		
		addButtons(this);
		
		// Link up UI updates to this session
		if(this.session != null) {
			
			// Loaded before the refreshSelection call at the end of the constructor, so the first
			// drawing matches the session.
			hiddenFlags = this.session.getDiffModeValue();
			mode = this.session.getAnnotationMode();
			
			session.addListener(new ViewSettingsListener() {
				@Override
				public void setEnabled(boolean ld) throws Exception {
					// true only redraws the cached state; false reads both values from the session
					// again, and the setters redraw only if something differs.
					if(ld)
						refreshSelection();
					else {
						setHiddenFlags(AnnotationModePanel.this.session.getDiffModeValue());
						setMode(AnnotationModePanel.this.session.getAnnotationMode());
					}
				}
				// Track changes in annotation mode
				@Override
				public void setSize(int cm, int acm) throws Exception {
					// In this callback the first argument carries the diff flags and the second
					// carries the annotation mode.
					setHiddenFlags(cm);
					setMode(acm);
				}
				@Override
				public void setDepth(int acm) throws Exception {
					setMode(acm);
				}
			});
		}
		// Runs even without a session, so mode 0 then selects the do-not-show button.
		refreshSelection();
	}
	
	private void addButtons(JPanel p) {
		p.add(doNotShowButton, null);
		p.add(com.valvonex.bitmapview.client.SidebarPanel.createVerticalGap());
		p.add(showCurrentButton, null);
		p.add(com.valvonex.bitmapview.client.SidebarPanel.createVerticalGap());
		p.add(showPreviousButton, null);
		p.add(com.valvonex.bitmapview.client.SidebarPanel.createVerticalGap());
	}
	
	/**
	 * Exactly one button is selected for modes 0 to 2; any other value leaves all three
	 * deselected.
	 */
	private void refreshSelection() {
		doNotShowButton.setSelected(mode == 0);
		showCurrentButton.setSelected(mode == 1);
		showPreviousButton.setSelected(mode == 2);
		setVisible(!CodeChecks.hidesAnnotations(hiddenFlags) );
	}
	
	/**
	 * Returns without redrawing when the value is unchanged, so repeated listener calls cost
	 * nothing.
	 */
	private void setHiddenFlags(int ii) {
		if(ii != hiddenFlags) {
			hiddenFlags = ii;
			refreshSelection();
		}
	}
	
	private void setMode(int ii) {
		if(ii != mode) {
			mode = ii;
			refreshSelection();
		}
	}
	
	/**
	 * The parameter shadows the field, and refreshSelection draws from the field. The buttons
	 * therefore show the new mode only after a listener callback has updated the field; until then
	 * the click is drawn back to the cached mode.
	 */
	private void selectMode(int mode) {
		try {
			session.setAnnotationMode(mode, true);
			refreshSelection();
		} catch(Throwable t) {
			Dialogs.showError(session.getFrame(), Messages.getString("AnnModeError"), t);
		}
	}
}
