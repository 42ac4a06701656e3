package com.valvonex.core;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

public abstract class KeyEventHandler {
	
	private KeyEventDispatcher dispatcher = null;

	public KeyEventHandler() {
		// The dispatcher is registered in the constructor, so events can arrive before a subclass
		// constructor finishes.
		install();
	}
		
	/**
	 * 
	 * Detect key strokes. Steal them, or pass them on to the application.
	 * Use KeyEventDispatcher instead of KeyListeners so that we respond to them
	 * even if the canvas doesn't have focus.
	 * The main window must be focused to respond to keys.
	 * 
	 * @param evt the key event
	 * @return	true to "consume" it, false to pass it on to the application.
	 */
	public abstract boolean handleKeyEvent(KeyEvent evt);
	
	private void install() {
		
		// The null check keeps one dispatcher per handler, however often this is called.
		if (dispatcher == null) {
		
			dispatcher = new KeyEventDispatcherImpl(this);
			
			KeyboardFocusManager manager =
				KeyboardFocusManager.getCurrentKeyboardFocusManager();
			
			manager.addKeyEventDispatcher(dispatcher);
		}
	}
	
	public final void uninstall() {
		
		// Safe to call repeatedly. The focus manager keeps calling this handler until it is
		// removed.
		if (dispatcher != null) {
			KeyboardFocusManager manager =
				KeyboardFocusManager.getCurrentKeyboardFocusManager();
			
			manager.removeKeyEventDispatcher(dispatcher);
			dispatcher = null;
		}
	}
	
	public static boolean isTextAreaFocused() {
		
		KeyboardFocusManager manager = 
			KeyboardFocusManager.getCurrentKeyboardFocusManager();
		
		Component focused =
			manager.getFocusOwner();
		
		// Only multi-line areas and editor panes count; a null focus owner gives false.
		return (focused instanceof JTextArea || focused instanceof JEditorPane);
	}
	
	public static boolean isTextFocused() {

		KeyboardFocusManager manager = 
			KeyboardFocusManager.getCurrentKeyboardFocusManager();
		
		Component focused =
			manager.getFocusOwner();
		
		// Any text component counts, including single-line fields.
		return ( focused instanceof JTextComponent );
	}

	public static boolean isListFocused() {
		
		KeyboardFocusManager manager = 
			KeyboardFocusManager.getCurrentKeyboardFocusManager();
		
		Component focused =
			manager.getFocusOwner();
		
		// Popups and combo boxes count as list-like focus here.
		return (focused instanceof JList
			|| focused instanceof JPopupMenu
			|| focused instanceof JComboBox
			|| focused instanceof ComboBoxEditor);
	}
}
