/*
 * Maps the main window's keyboard shortcuts onto its header bar, navigator, session and settings.
 * When a binding matches, handleKeyEvent consumes the event and returns true. For most bindings
 * the action runs only on KEY_PRESSED, but events with other IDs for the same key are still
 * consumed, so they do not reach later handlers. A key whose modifier test fails returns false, so
 * other components still receive it. Any Throwable from an action is shown as an error on the
 * window, and the key is reported as not consumed.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import com.valvonex.core.KeyEventHandler;
import com.valvonex.core.UiUtils;

final class KeyBindingHandler extends KeyEventHandler {
	
	private MainWindow2 window;

	KeyBindingHandler(MainWindow2 owner) {
		super();
		this.window = owner;
	}
	
    /**
	 * Returns true if the key event was consumed.
	 */
	@Override
	public final boolean handleKeyEvent(final KeyEvent e) {
		// Nothing is handled while repaintPaused is set or repaintPending is clear; the key is
		// returned unconsumed.
		if (window.repaintPaused || !window.repaintPending) {
			return false;
		}
		
		try {
			final int mod = e.getModifiers();
			switch (e.getKeyCode()) {
			case KeyEvent.VK_PAGE_UP:
				// Page Up and Page Down yield when a text area or a list has focus. Home and End
				// below test isTextFocused instead of isTextAreaFocused.
				if (e.getID() == KeyEvent.KEY_PRESSED && window.headerBar != null && !isTextAreaFocused() && !isListFocused()) {
					window.headerBar.previousPage();
					e.consume();
					return true;
				}
				return false;
			case KeyEvent.VK_PAGE_DOWN:
				if (e.getID() == KeyEvent.KEY_PRESSED && window.headerBar != null && !isTextAreaFocused() && !isListFocused()) {
					window.headerBar.nextPage();
					e.consume();
					return true;
				}
				return false;
			case KeyEvent.VK_END:
				if (e.getID() == KeyEvent.KEY_PRESSED && window.headerBar != null && !isTextFocused() && !isListFocused()) {
					window.headerBar.lastPage();
					e.consume();
					return true;
				}
				return false;
			case KeyEvent.VK_HOME:
				if (e.getID() == KeyEvent.KEY_PRESSED && window.headerBar != null && !isTextFocused() && !isListFocused()) {
					window.headerBar.firstPage();
					e.consume();
					return true;
				}
				return false;
			case KeyEvent.VK_LEFT:
			case KeyEvent.VK_UP:
			case KeyEvent.VK_RIGHT:
			case KeyEvent.VK_DOWN:
				// Arrow keys go to the overview on press but return false in every case, so the
				// focused component still receives them.
				if (e.getID() == KeyEvent.KEY_PRESSED) {
					window.overview.handleArrowKey(e);
				}
				return false;
			case KeyEvent.VK_0:
			case KeyEvent.VK_1:
			case KeyEvent.VK_2:
			case KeyEvent.VK_3:
			case KeyEvent.VK_4:
			case KeyEvent.VK_5:
			case KeyEvent.VK_6:
			case KeyEvent.VK_7:
			case KeyEvent.VK_8:
			case KeyEvent.VK_9:				
			case KeyEvent.VK_NUMPAD0:
			case KeyEvent.VK_NUMPAD1:
			case KeyEvent.VK_NUMPAD2:
			case KeyEvent.VK_NUMPAD3:
			case KeyEvent.VK_NUMPAD4:
			case KeyEvent.VK_NUMPAD5:
			case KeyEvent.VK_NUMPAD6:
			case KeyEvent.VK_NUMPAD7:
			case KeyEvent.VK_NUMPAD8:
			case KeyEvent.VK_NUMPAD9:
				// Digits need Ctrl, or exactly Meta alone on a Mac; plain digits are returned
				// unconsumed.
				if ((mod & InputEvent.CTRL_MASK) == 0 && !(MainApplet.isMac() && mod == InputEvent.META_MASK)) {
					return false;
				}
				if (e.getID() == KeyEvent.KEY_PRESSED) {
					if ((mod & InputEvent.SHIFT_MASK) != 0) {
						// with Shift, digits select channels from index 9 on
						Vector channels = window.session.getChannels();
						// For example, Ctrl+Shift+3 gives kn = 3 + 9 = 12, the thirteenth channel.
						// An index past the end of the channel list is ignored.
						int kn = e.getKeyCode() + 9;
						if (e.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD) {
							kn -= KeyEvent.VK_NUMPAD0;
						} else {
							kn -= KeyEvent.VK_0;
						}
						if (channels.size() > kn) {
							window.navigator.setViewId(((ColorChannel) channels.get(kn)).mask);
						}
					} else {
						// Without Shift, 0 switches to the primary view; if the primary view is
						// already shown, it snapshots the navigator state instead.
						if (e.getKeyCode() == KeyEvent.VK_0 || e.getKeyCode() == KeyEvent.VK_NUMPAD0) {
							if (window.navigator.getViewId() == window.session.getPrimaryViewId()) {
								window.navigator.snapshotState(true);
							} else {
								window.navigator.setViewId(window.session.getPrimaryViewId());
							}
						} else {
							Vector channels;
							if ((channels = window.session.getChannels()) != null) {
								// Digits 1 to 9 map to channel indexes 0 to 8: key 4 gives kn =
								// VK_4 - VK_1 = 3. A missing channel is ignored.
								int kn = e.getKeyCode();
								if (e.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD) {
									kn -= KeyEvent.VK_NUMPAD1;
								} else {
									kn -= KeyEvent.VK_1;
								}
								if (channels.size() > kn) {
									window.navigator.setViewId(((ColorChannel) channels.get(kn)).mask);
								}
							}
						}
					}
				}
				e.consume();
				return true;
			case KeyEvent.VK_A:
				// When loading is enabled, Ctrl+Shift+A first searches for the channel readout
				// text and selects it. If that search fails, control reaches the exact-Ctrl test
				// below, which rejects Shift and returns false.
				if (window.settings.loadEnabled && (mod & InputEvent.CTRL_MASK) != 0
						&& (mod & InputEvent.SHIFT_MASK) != 0 && e.getID() == KeyEvent.KEY_PRESSED) {
					final String text = window.sideView.channels.getReadoutText(false);
					if (window.navigator.searchAndSelect(text, false)) {
						e.consume();
						return true;
					}
				}
				// Plain Ctrl+A selects the current area, except when a text area has focus; then
				// the key is returned unconsumed.
				if ((mod != InputEvent.CTRL_MASK && !(MainApplet.isMac() && mod == InputEvent.META_MASK))
						|| isTextAreaFocused()) {
					return false;
				}
				if (e.getID() == KeyEvent.KEY_PRESSED) {
					window.navigator.selectCurrentArea();
				}
				e.consume();
				return true;
			case KeyEvent.VK_D:
				// Only exact Ctrl, or exact Meta on a Mac, clears the selection; any extra
				// modifier passes the key on.
				if (mod != InputEvent.CTRL_MASK && !(MainApplet.isMac() && mod == InputEvent.META_MASK)) {
					return false;
				}
				if (e.getID() == KeyEvent.KEY_PRESSED) {
					window.navigator.clearSelection();
				}
				e.consume();
				return true;
			case KeyEvent.VK_H:
				if (mod == InputEvent.CTRL_MASK) {
					if (e.getID() == KeyEvent.KEY_PRESSED) {
						// The highlight toggles only when a session exists and is not busy; the
						// key is consumed either way.
						if (window.session != null && window.session.isBusy() == false) {
							window.session.toggleHighlight();
						}
					}
					e.consume();
					return true;
				}
				return false;
			case KeyEvent.VK_L:
				if (mod == InputEvent.CTRL_MASK) {
					// Ctrl+L needs an idle session that has a selection, on a page where the main
					// image is applied. It passes 11 to applyAlign for a committed circle
					// selection and 12 otherwise.
					if (e.getID() == KeyEvent.KEY_PRESSED && window.session != null && window.session.isBusy() == false
							&& window.session.hasSelection() && window.session.currentPage.isMainApplied()) {
						if (window.headerBar instanceof HeaderBar
								&& window.headerBar.print != null) {
							if (window.selection != null && window.selection.isCircle() && window.selection.isCommitted()) {
								window.headerBar.print.applyAlign(11);
							} else {
								window.headerBar.print.applyAlign(12);
							}
						}
					}
					e.consume();
					return true;
				}
				return false;
			case KeyEvent.VK_M:
				if (mod == InputEvent.CTRL_MASK) {
					if (e.getID() == KeyEvent.KEY_PRESSED  && window.session != null) {
						window.session.toggleMarkup();
					}
					e.consume();
					return true;
				}
				return false;
			case KeyEvent.VK_N:
				if ((mod & InputEvent.CTRL_MASK) != 0) {
					if (e.getID() == KeyEvent.KEY_PRESSED) {
						Vector channels = window.session.getChannels();
						// Ctrl+N moves to the channel after the one whose mask equals the current
						// view id, wrapping to 0. With 3 channels, index 2 becomes 0. If no mask
						// matches, ix ends at size, is incremented past it and wraps to 0. An
						// empty list selects nothing.
						int ix = 0;
						long id = window.navigator.getViewId();
						for (; ix < channels.size(); ++ix) {
							if (id == ((ColorChannel) channels.get(ix)).mask) {
								break;
							}
						}
						++ix;
						if (ix >= channels.size()) {
							ix = 0;
						}
						if (channels.size() > ix) {
							window.navigator.setViewId(((ColorChannel) channels.get(ix)).mask);
						}
					}
					e.consume();
					return true;
				}
				return false;
			case KeyEvent.VK_O:
				if ((mod & InputEvent.CTRL_MASK) == 0 && !(MainApplet.isMac() && mod == InputEvent.META_MASK)) {
					return false;
				}
				if (e.getID() == KeyEvent.KEY_PRESSED) {
					// Ctrl+Shift+O opens the dialog only while the session is idle. Every other
					// Ctrl or Meta+O, including Shift while busy, calls openFile with a null flag.
					if ((mod & InputEvent.SHIFT_MASK) != 0 && !window.session.isBusy()) {
						window.headerBar.openDialog();
					} else {
						window.headerBar.openFile((Boolean) null);
					}
				}
				e.consume();
				return true;
			case KeyEvent.VK_P:
				if ((mod & InputEvent.CTRL_MASK) != 0 && (mod & InputEvent.SHIFT_MASK) != 0) {
					// The setting changes only when the confirm dialog returns 0; the key is
					// consumed whether or not the change is confirmed.
					if (e.getID() == KeyEvent.KEY_PRESSED && UiUtils.showConfirm(
							window.session.getParentComponent(),
							"Are you sure you wish to change L&F?\nApplication restart needed to apply the change.",
							"Change Look and Feel",
							0) == 0) {
						// setting 119 holds the look and feel choice
						int laf = window.settings.getOrPutInt(119, 0);
						// This toggles between 0 and 1; any other stored value becomes 1 only if
						// it was 0, so every nonzero value turns into 0.
						laf = (laf == 0) ? 1 : 0;
						window.settings.setIntSetting(119, laf);
					}
					e.consume();
					return true;
				}
				return false;
			case KeyEvent.VK_R:
				if (mod == InputEvent.CTRL_MASK) {
					if (e.getID() == KeyEvent.KEY_PRESSED && window.session != null && window.session.isBusy() == false) {
						window.session.refreshView();
					}
					e.consume();
					return true;
				}
				return false;
			case KeyEvent.VK_S:
				if (mod == InputEvent.CTRL_MASK) {
					if (e.getID() == KeyEvent.KEY_PRESSED) {
						if (window.session != null) {
							// Ctrl+S calls saveAs when the main image is applied. It calls
							// saveDocument only when the diff is applied with scale on. In any
							// other page state it does nothing but still consumes the key.
							if (window.session.currentPage.isMainApplied()) {
								window.session.saveAs();
							} else {
								if (window.session.currentPage.isDiffApplied()) {
									if (window.session.currentPage.isScaleOn()) {
										window.session.saveDocument();
									}
								}
							}
						}
					}
					e.consume();
					return true;
				}
				return false;
			case KeyEvent.VK_U:
				if ((mod & InputEvent.CTRL_MASK) != 0) {
					if (e.getID() == KeyEvent.KEY_PRESSED) {
						// Ctrl+U steps the unit index modulo the label count, so with 4 labels, 3
						// becomes 0. Ctrl+Shift+U steps the resolution index the same way but
						// skips 0, so 3 wraps to 1, and copies the result to the screen index.
						final int unitRange = MeasureUnits.getUnitLabels(false).length;
						if ((mod & InputEvent.SHIFT_MASK) == 0) {
							int unitIx = window.session.settings.sync.getUnitIndex();
							unitIx = (unitIx + 1) % unitRange;
							window.session.settings.sync.setUnitIndex(unitIx);
						} else {
							int unitIx = window.session.settings.sync.getResolutionIndex();
							unitIx = (unitIx + 1) % unitRange;
							if (unitIx == 0) {
								unitIx++;
							}
							window.session.settings.sync.setResolutionIndex(unitIx);
							window.session.settings.sync.setScreenIndex(unitIx);
						}
					}
					e.consume();
					return true;
				}
				return false;
			case KeyEvent.VK_V:
				if ((mod & InputEvent.CTRL_MASK) != 0 && e.getID() == KeyEvent.KEY_PRESSED
						&& (mod & InputEvent.SHIFT_MASK) != 0) {
					window.navigator.flash(true, true, true);
					e.consume();
					return true;
				}
				return false;
			// With Ctrl and Shift, keypad plus and minus zoom the session, with false for plus and
			// true for minus. Without Shift, plus breaks out to zoomIn after the switch, and minus
			// falls into the F6 zoomOut case.
			case KeyEvent.VK_ADD:
				if ((mod & InputEvent.CTRL_MASK) == 0 && !(MainApplet.isMac() && mod == InputEvent.META_MASK)) {
					return false;
				}
				if (e.getID() == KeyEvent.KEY_PRESSED && (mod & InputEvent.SHIFT_MASK) != 0) {
					if (window.session != null) {
						window.session.doZoom(false);
					}
					e.consume();
					return true;
				}
				// without Shift this is handled after the switch
				break;
			case KeyEvent.VK_SUBTRACT:
				if ((mod & InputEvent.CTRL_MASK) == 0 && !(MainApplet.isMac() && mod == InputEvent.META_MASK)) {
					return false;
				}
				if (e.getID() == KeyEvent.KEY_PRESSED && (mod & InputEvent.SHIFT_MASK) != 0) {
					if (window.session != null) {
						window.session.doZoom(true);
					}
					e.consume();
					return true;
				}
				//fall through: without Shift this acts like F6
			case KeyEvent.VK_F6:
				// F6 zooms out whatever modifiers are held.
				if (e.getID() == KeyEvent.KEY_PRESSED) {
					window.navigator.zoomOut();
				}
				e.consume();
				return true;
			case KeyEvent.VK_F1:
				if (e.getID() == KeyEvent.KEY_PRESSED) {
					final boolean show = ((mod & InputEvent.SHIFT_MASK) != 0);
					window.openHelp(show);
				}
				e.consume();
				return true;
			case KeyEvent.VK_F2:
				if (e.getID() == KeyEvent.KEY_PRESSED) {
					// F2 moves through navigator history: Ctrl+Shift goes forward all the way,
					// Shift goes back all the way, and Ctrl steps forward. Any other modifier set,
					// including none, steps back once.
					if (mod == (InputEvent.SHIFT_MASK + InputEvent.CTRL_MASK)) {
						window.navigator.goForwardAll();
					} else if (mod == InputEvent.SHIFT_MASK) {
						window.navigator.goBackAll();
					} else if (mod == InputEvent.CTRL_MASK) {
						window.navigator.goForward();
					} else {
						window.navigator.goBack();
					}
				}
				e.consume();
				return true;
			case KeyEvent.VK_F5:
				// handled after the switch
				break;
			case KeyEvent.VK_F9:
				if (e.getID() == KeyEvent.KEY_PRESSED) {
					window.navigator.snapshotState(true);
				}
				e.consume();
				return true;
			case KeyEvent.VK_LESS:
				// Ctrl+< steps back and Ctrl+Shift+< goes back all the way; Ctrl+> below accepts
				// only exact Ctrl.
				if (mod != InputEvent.CTRL_MASK && mod != (InputEvent.SHIFT_MASK + InputEvent.CTRL_MASK)) {
					return false;
				}
				if (e.getID() == KeyEvent.KEY_PRESSED) {
					if (mod == InputEvent.CTRL_MASK) {
						window.navigator.goBack();
					} else {
						window.navigator.goBackAll();
					}
				}
				e.consume();
				return true;
			case KeyEvent.VK_GREATER:
				if (mod == InputEvent.CTRL_MASK) {
					if (e.getID() == KeyEvent.KEY_PRESSED) {
						window.navigator.goForward();
					}
					e.consume();
					return true;
				}
				return false;
			default:
				return false;
			}
			// F5 and Ctrl-Plus without Shift
			if (e.getID() == KeyEvent.KEY_PRESSED) {
				window.navigator.zoomIn();
			}
			e.consume();
			return true;
		} catch (Throwable t) {
			UiUtils.showError(window, null, t);
			return false;
		}
	}
     
}
