/*
 * Handles annotation toolbar menu clicks by parsing each item's numeric action command and
 * dispatching on it to the toolbar, the annotation session or its preference store. Color commands
 * change either the current annotation's color or the default colors kept under settings keys 38
 * and 39. When a default actually changes, the user may recolor all selected editable annotations
 * to match.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

final class AnnotationToolbarMenuListener implements ActionListener
{
	// Fields
	private AnnotationToolbar owner;

	/**
	 * Listener for menu item clicks
	 */
	AnnotationToolbarMenuListener(AnnotationToolbar toolbar)
	{
		owner = toolbar;
	}

	/**
	 * Respond to menu item click
	 */
	@Override
	public final void actionPerformed(ActionEvent event)
	{
		AnnotationSource session = owner.session;
		PreferenceStore settings = session.settings;
		// Assumes the source is a JMenuItem whose action command parses as an integer; otherwise
		// new Integer throws.
		JMenuItem item = (JMenuItem)event.getSource();
		String command = item.getActionCommand();
		boolean changed = false;

		// Dispatch on menu command ID
		int id = (256 + (new Integer(command)).intValue()) % 256;
		// Adding 256 before the modulo folds commands from -256 to 255 into 0..255, so "-1" gives
		// 255 and "105" stays 105.
		switch (id)
		{
			case 0:		// Refresh
				owner.refresh();
				break;
			case 1:		// Annotation color
			case 2:
			{
				Annotation annot = session.getCurrentAnnotation();
				if (annot != null)
				{
					if (annot.isEditable())
					{
						Color fromColor = annot.color;
						try
						{
							// Pick replacement color
							Color toColor = fromColor;
							// Command 2 takes the stored default for the annotation's kind, key 38
							// for kind 2 and key 39 otherwise, with yellow and red as fallbacks;
							// command 1 opens the chooser instead.
							if (id == 2)			// Apply default
							{
								int colorVal = (annot.kind == 2) ? settings.getOrPutInt(38, Color.yellow.getRGB())
									: settings.getOrPutInt(39, Color.red.getRGB());
								toColor = new Color(colorVal);
							}
							else
							{
								toColor = session.pickColor(fromColor);
							}
							if (!toColor.equals(annot.color))
							{
								annot.setColor(toColor);
								changed = true;
							}
						}
						catch (Exception e)
						{
							UiUtils.showError(owner, Messages.getMessage("AnnUpdateError"), e);
						}
					}
					else
					{
						String message = Messages.getMessage("AnnAccessError");
						UiUtils.showMessage(owner.viewer, message, Messages.getMessage("AnnTitle"), JOptionPane.INFORMATION_MESSAGE);
					}
				}
				break;
			}
			case 3:		// Change default (bg color)
			case 4:		// Change default (note color)
			case 5:		// Change default (both)
			{
				// Command 3 seeds the chooser with the key 38 default; commands 4 and 5 seed it
				// with key 39.
				int colorVal = (id == 3) ? settings.getOrPutInt(38, Color.yellow.getRGB())
					: settings.getOrPutInt(39, Color.red.getRGB());
				Color toColor = new Color(colorVal);
				try
				{
					// If the chooser throws, the error is shown and toColor keeps the seed, so no
					// change is detected below.
					toColor = session.pickColor(toColor);
				}
				catch (Exception e)
				{
					UiUtils.showError(owner, Messages.getMessage("AnnUpdateError"), e);
				}
				// Command 5 writes the one picked color to both keys, so both defaults end up
				// equal.
				if (toColor.getRGB() != colorVal)
				{
					changed = true;
					if (id == 3 || id == 5)		// Background color
						settings.setIntSetting(38, toColor.getRGB());
					if (id == 4 || id == 5)
						settings.setIntSetting(39, toColor.getRGB());
				}
				break;
			}
			case 6:		// Reset default colors
				settings.setIntSetting(38, Color.yellow.getRGB());
				settings.setIntSetting(39, Color.red.getRGB());
				changed = true;
				break;
			case 7:		// Toggle show char count
				// The flag is flipped from stored setting 50, not from the static field, and then
				// both are set to the same value.
				AnnotationFrame2.showCharCount = !settings.getBoolSetting(50, false);
				settings.setBoolSetting(50, AnnotationFrame2.showCharCount);
				session.refreshAnnotations();
				break;
			case 8:		// Update (save and reload)
				owner.undoLast();
				break;
			case 9:		// Duplicate
				owner.redoLast();
				break;
			case 10:		// Revert unsaved changes
				owner.revertChanges();
				break;
			case 11:		// Reply
				owner.applyChange(false);
				break;
			case 12:		// Reply with a copy
				owner.applyChange(true);
				break;
			case 13:		// New global rectangle
				owner.saveFile();
				break;
			case 14:		// Toggle annotations on file open
			{
				boolean showOnOpen = !settings.getBoolSetting(52, false);
				settings.setBoolSetting(52, showOnOpen);
				owner.updateModeButtons();
				owner.updateButtonStates();
				break;
			}
			case 15:					// Replace text
				owner.stepBackward();
				break;
			case 16:					// Copy text
				owner.stepForward();
				break;
			case 17:					// Single annotation mode
			{
				boolean singleMode = !settings.getBoolSetting(65, false);
				settings.setBoolSetting(65, singleMode);
				break;
			}
			case 18:					// Copy
				owner.applyToCurrent(true);
				break;
			case 19:					// Copy all
				owner.applyToAll(true);
				break;
			case 20:					// Copy without text
				owner.applyToCurrent(false);
				break;
			case 21:					// Copy all without text
				owner.applyToAll(false);
				break;
			case 100:
			case 101:
			case 103:
			case 104:
			case 105:
			case 106:
			{
				// Id 102 has no case, so mode is 0, 1, 3, 4, 5 or 6; it is stored under key 53 and
				// indexes EditorCanvas.annotationTypes.
				int mode = id - 100;
				settings.setIntSetting(53, mode);
				session.settings.setDisplayMode(EditorCanvas.annotationTypes[mode]);
				owner.updateButtonStates();
				break;
			}
		}

		// Confirm update
		if ((id == 3 || id == 4 || id == 5 || id == 6) && changed)
		{
			// Only commands 3 to 6 reach here, and only when a default actually changed; commands
			// 1 and 2 never do.
			Vector annots = session.getSelectedAnnotations(true, false, false);
			if (annots != null && annots.size() > 0)
			{
				// Enforce permissions
				for (int i = annots.size() - 1; i >= 0; i--)
				{
					// Walking from the end lets remove(i) drop non-editable entries without
					// skipping any that are still to be visited.
					Annotation annot = (Annotation)annots.get(i);
					if (!annot.isEditable())
						annots.remove(i);
				}
				if (annots.size() > 0)
				{
					// Only a Yes answer recolors; each remaining annotation then takes the default
					// for its kind, key 38 for kind 2 and key 39 otherwise.
					if (UiUtils.showConfirm(owner.viewer, Messages.getMessage("AnnUpdateColors"),
						Messages.getMessage("AnnTitle"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
					{
						for (int i = annots.size() - 1; i >= 0; i--)
						{
							Annotation annot = (Annotation)annots.get(i);
							int val = (annot.kind == 2) ? session.settings.getOrPutInt(38, Color.yellow.getRGB())
								: session.settings.getOrPutInt(39, Color.red.getRGB());
							annot.setColor(new Color(val));
						}
					}
				}
			}
		}
	}
}
