/*
 * Builds the annotation tool strip for an image view and turns its button clicks, popup menus and
 * menu choices into calls on an ImageViewController and its settings store. Drawing-tool buttons
 * set a tool code in the settings. The sort button steps through annotations. The update button
 * saves or reloads. Right-click popups encode one action number per item, which the shared
 * contextMenuListener decodes with a modulo of 256 and dispatches in a switch. The toolbar caches
 * the view mode, filter index, visible-annotation count and selection state that the controller
 * pushes through listeners, and updateEnablement recomputes button visibility and enablement from
 * those fields plus the settings.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;
import com.valvonex.libndy.SwingHelper;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;

/**
 * A JPanel whose button rows are laid out horizontally when embedded and vertically otherwise; the
 * constructor wires every listener, so later state changes arrive only through the controller and
 * settings callbacks registered there.
 */
public final class AnnotationToolbar extends JPanel {
	/**
	 * Used as the parent for message dialogs and repainted after delete and navigation so the
	 * change shows at once.
	 */
	ChannelModel document;
	JButton deleteButton = new JButton();
	JToggleButton rectangleButton = new JToggleButton();
	JToggleButton ovalButton = new JToggleButton();
	JToggleButton freehandButton = new JToggleButton();
	JToggleButton lineButton = new JToggleButton();
	JToggleButton arrowButton = new JToggleButton();
	JToggleButton highlightButton = new JToggleButton();
	JToggleButton noteButton = new JToggleButton();
	JToggleButton hideAnnotationsToggle = new JToggleButton();
	JButton sortButton = new JButton();
	JButton updateButton = new JButton();

	/**
	 * Nearly every method reads controller.settings, so the toolbar needs a non-null controller
	 * once its listeners fire.
	 */
	ImageViewController controller = null;

	/**
	 * Rebuilt from scratch on each showSortMenu call, so the radio check marks reflect the current
	 * sort indices.
	 */
	JPopupMenu sortMenu;

	/**
	 * Both panels take the same oval, freehand, line, arrow and highlight buttons; updateLayout
	 * moves those shared buttons into whichever panel is active.
	 */
	JPanel normalPanel;
	JPanel reviewPanel;

	JPanel historyPanel;
	/**
	 * Stays null unless embedded, and updateEnablement tests for null before touching the hide
	 * toggle.
	 */
	JPanel hideRowPanel = null;
	JPanel toolPanel;

	/**
	 * Starting at -1 makes the first setAnnSortIndex or setDateSortIndex call count as a change,
	 * so the loaded values are written back and the tooltip is built.
	 */
	int annSortIndex = -1;
	int dateSortIndex = -1;

	/**
	 * Sort-menu items 0 to 3 take these labels, and the date labels follow at 4 and 5, so an
	 * action command below this array's length selects an annotation sort.
	 */
	private final String[] annSortLabels = {
		Messages.getString("AnnSortDate"),
		Messages.getString("AnnSortThread"),
		Messages.getString("AnnSortThreadFit"),
		Messages.getString("AnnSortAreaFit"),
		};

	private final String[] dateSortLabels = {
		Messages.getString("DateSortModification"),
		Messages.getString("DateSortCreation"),
		};

	/**
	 * Cached copies of controller state, refreshed by the ViewSettingsListener callbacks;
	 * updateEnablement reads them instead of querying the controller.
	 */
	int viewMode = 0;
	int filterIndex = 1;
	int statusFilter = 0;
	int annotationCount = 0;
	boolean hasSelection = false;
	/**
	 * Appended after the reverse-order line of the sort button tooltip.
	 */
	String reverseOrderSuffix = SidebarPanel.rightClickTip;

	/**
	 * Swapped onto the update button by updateSaveIcon, depending on whether there are unsaved
	 * annotation changes.
	 */
	Icon updateIcon, updateDisabledIcon, saveIcon, saveDisabledIcon;

	/**
	 * Built once in the constructor and shared by every menu item that showSortMenu creates.
	 */
	ActionListener sortMenuListener;
	/**
	 * Shared by the tool popup and the copy popup; both encode their choice as an integer action
	 * command.
	 */
	ActionListener contextMenuListener;

	/**
	 * Order matters here: buttons are styled before they are placed, the sort indices are loaded
	 * before the listeners exist, and updateLayout and updateEnablement run last so the first
	 * display matches the stored settings.
	 */
	public AnnotationToolbar (ImageViewController controller, ChannelModel document, boolean embedded) {
		this.controller = controller;
		this.document = document;
		updateIcon = SwingHelper.loadIcon("Update20.gif", this);
		updateDisabledIcon = SwingHelper.loadIcon("Update20Disabled.gif", this);
		saveIcon = SwingHelper.loadIcon("Save20.png", this);
		saveDisabledIcon = SwingHelper.loadIcon("Save20Disabled.png", this);

		// A plain action listener deletes the current selection; the shape buttons below take a
		// MouseHandler instead, so a right-click can open the tool menu.
		SidebarPanel.styleButton(deleteButton, this, "Del20.gif", "Del20Disabled.gif",
			"AnnDeleteTT2",
			null,
			new ActionListener() {
				public final void actionPerformed (ActionEvent event) {
					deleteAnnotation();
				}
			},
			null, null);
		// A left click picks the tool and a popup trigger opens the tool menu. The second argument
		// to showToolMenu is the tool type, which is packed into the upper bits of each menu
		// action.
		SidebarPanel.styleButton(rectangleButton, this, "Rectangle20.png", "Rectangle20Disabled.png",
			null,
			"<html>" + "&nbsp;" + Messages.getString("AnnRectTT") + "<br>&nbsp;" + Messages.getString("AnnAddTT") + "</html>",
			null,
			null,
			new MouseHandler() {
				@Override
				public final void onClick (MouseEvent event) {
					selectRectangleTool(event);
				}
				@Override
				public final void onPopup (MouseEvent event) {
					showToolMenu(event, 0);
				}
			});
		SidebarPanel.styleButton(ovalButton, this, "Oval20.png", "Oval20Disabled.png",
			null,
			"<html>" + "&nbsp;" + Messages.getString("AnnOvalTT") + "<br>&nbsp;" + Messages.getString("AnnAddTT") + "</html>",
			null,
			null,
			new MouseHandler() {
				@Override
				public final void onClick (MouseEvent event) {
					selectOvalTool(event);
				}
				@Override
				public final void onPopup (MouseEvent event) {
					showToolMenu(event, 4);
				}
			});
		SidebarPanel.styleButton(freehandButton, this, "Freehand20.png", "Freehand20Disabled.png",
			null,
			"<html>" + "&nbsp;" + Messages.getString("AnnFreehandTT") + "<br>&nbsp;" + Messages.getString("AnnAddTT") + "</html>",
			null,
			null,
			new MouseHandler() {
				@Override
				public final void onClick (MouseEvent event) {
					selectFreehandTool(event);
				}
				@Override
				public final void onPopup (MouseEvent event) {
					showToolMenu(event, 3);
				}
			});
		SidebarPanel.styleButton(lineButton, this, "Line20.png", "Line20Disabled.png",
			null,
			"<html>" + "&nbsp;" + Messages.getString("AnnLineTT") + "<br>&nbsp;" + Messages.getString("AnnAddTT") + "</html>",
			null,
			null,
			new MouseHandler() {
				@Override
				public final void onClick (MouseEvent event) {
					selectLineTool(event);
				}
				@Override
				public final void onPopup (MouseEvent event) {
					showToolMenu(event, 1);
				}
			});
		SidebarPanel.styleButton(arrowButton, this, "Arrow20.png", "Arrow20Disabled.png",
			null,
			"<html>" + "&nbsp;" + Messages.getString("AnnArrowTT") + "<br>&nbsp;" + Messages.getString("AnnAddTT") + "</html>",
			null,
			null,
			new MouseHandler() {
				@Override
				public final void onClick (MouseEvent event) {
					selectArrowTool(event);
				}
				@Override
				public final void onPopup (MouseEvent event) {
					showToolMenu(event, 5);
				}
			});

		SidebarPanel.styleButton(highlightButton, this, "Highlight20.png", "Highlight20Disabled.png",
			null,
			"<html>" + "&nbsp;" + Messages.getString("AnnHighlightTT") + "<br>&nbsp;" + Messages.getString("AnnAddTT") + "</html>",
			null,
			null,
			new MouseHandler() {
				@Override
				public final void onClick (MouseEvent event) {
					selectHighlightTool(event);
				}
				@Override
				public final void onPopup (MouseEvent event) {
					showToolMenu(event, 6);
				}
			});

		SidebarPanel.styleButton(noteButton, this, "Note20.png", "Note20Disabled.png",
			null,
			"<html>" + "&nbsp;" + Messages.getString("AnnNoteTT") + "<br>&nbsp;" + Messages.getString("AnnAddTT") + "</html>",
			null,
			null,
			new MouseHandler() {
				@Override
				public final void onClick (MouseEvent event) {
					selectNoteTool(event);
				}
				@Override
				public final void onPopup (MouseEvent event) {
					showToolMenu(event, 2);
				}
			});

		// The icon given here is replaced by updateSaveIcon with the update or save pair as
		// changes come and go.
		SidebarPanel.styleButton(updateButton, this, "Update20.gif", "Update20Disabled.gif",
			null,
			"<html>" + "&nbsp;" + Messages.getString("AnnUpdateTT") + "<br>&nbsp;" + Messages.getString("AnnUpdate2TT") + "</html>",
			new ActionListener() {
					public final void actionPerformed (ActionEvent event) {
						updateAnnotations(event);
					}
				},
			null,
			null);

		// A click steps to the next annotation in the current sort order, and Shift reverses the
		// direction. A popup trigger opens the sort-order menu.
		SidebarPanel.styleButton(sortButton, this, "Down20.gif", "Down20Disabled.gif",
			null,
			"<html>" + "&nbsp;" + Messages.getString("AnnNoteTT") + "<br>&nbsp;" + Messages.getString("AnnAddTT") + "</html>",
			null,
			null,
			new MouseHandler() {
				@Override
				public final void onClick (MouseEvent event) {
					navigateAnnotation(annSortIndex, (event.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
				}
				@Override
				public final void onPopup (MouseEvent event) {
					showSortMenu();
				}
			});

		// Flips setting 107; the settings change listener registered below then calls
		// updateEnablement, which syncs the toggle's selected state.
		SidebarPanel.styleButton(hideAnnotationsToggle, this, "annotations-do-not-show.png", null,
			null,
			Messages.getString("AnnShowNoneTT"),
			new ActionListener() {
				public final void actionPerformed (ActionEvent event) {
					toggleShowAnnotations();
				}
			},
			null,
			null);

		// Setting 4 holds the annotation sort index (default 1) and setting 54 holds the date sort
		// index (default 0).
		if (controller != null) {
			setAnnSortIndex(controller.settings.getInt(4, 1));
			setDateSortIndex(controller.settings.getInt(54, 0));
		}

		setAlignmentX(0);
		// Embedded, the toolbar sits as a horizontal strip. Otherwise its history, general and
		// review panels stack vertically.
		setLayout(new BoxLayout(this, embedded ? BoxLayout.X_AXIS:BoxLayout.Y_AXIS));
		setOpaque(false);
		JPanel generalPanel = SidebarPanel.createButtonRow();
		historyPanel = new AnnotationModePanel(controller);
		toolPanel = SidebarPanel.createButtonRow();;

		// The hide toggle and the history panel go into the general row only when embedded; when
		// not embedded the history panel is added directly further down.
		if (embedded) {
			hideRowPanel = SidebarPanel.createButtonRow();
			hideRowPanel.add(hideAnnotationsToggle);
			hideRowPanel.add(SidebarPanel.createVerticalGap());
			generalPanel.add(hideRowPanel);
			generalPanel.add(historyPanel);
		}

		// The rectangle button, the normal or review row, the note, delete, sort and update
		// buttons follow in that order, with gaps between them.
		generalPanel.add(toolPanel);

		toolPanel.add(rectangleButton, null);
		normalPanel = SidebarPanel.createButtonRow();
		toolPanel.add(normalPanel);
		toolPanel.add(SidebarPanel.createVerticalGap());
		// Created in both modes, but placed inside toolPanel only when embedded; otherwise it is
		// added to the toolbar itself after generalPanel.
		reviewPanel = SidebarPanel.createButtonRow();
		if (embedded) {
			toolPanel.add(reviewPanel);
		}

		toolPanel.add(noteButton, null);
		toolPanel.add(SidebarPanel.createVerticalGap());
		toolPanel.add(deleteButton, null);
		toolPanel.add(SidebarPanel.createVerticalGap());
		toolPanel.add(sortButton, null);
		toolPanel.add(SidebarPanel.createVerticalGap());
		toolPanel.add(updateButton, null);

		// The embedded layout wraps the general row under an "AnnToolsTitle" heading, with
		// horizontal gaps on both sides.
		if (embedded) {
			JPanel panel2;
			(panel2 = SidebarPanel.createButtonRow()).setLayout(new BoxLayout(panel2, BoxLayout.Y_AXIS));
			SidebarPanel.addHeading(panel2, Messages.getString("AnnToolsTitle"));
			add(SidebarPanel.createHorizontalGap());
			panel2.add(generalPanel);
			add(panel2);
			add(SidebarPanel.createHorizontalGap());
		} else {
			add(historyPanel);
			add(generalPanel);
			add(reviewPanel);
		}

		// Decodes the sort menu's action command. For example, command 2 is below 4 and sets
		// annotation sort 2, while command 5 sets date sort 5 - 4 = 1.
		sortMenuListener =
			new ActionListener() {
				public final void actionPerformed (ActionEvent event) {
					Integer act;
					int i;

					if ((i = (act = new Integer(((JMenuItem)event.getSource()).getActionCommand())).intValue()) < annSortLabels.length) {
						setAnnSortIndex(i);

						// Changing the annotation order jumps straight to an annotation in the new
						// order, but only when the sort button is enabled, which needs at least
						// one annotation to move to.
						if (sortButton.isEnabled()) {
							navigateAnnotation(annSortIndex, false);
						}
					} else {
						// Date sort changes only persist the index and update the tooltip; they do
						// not navigate.
						setDateSortIndex(i - annSortLabels.length);
					}
				}
			};

		// The menus encode each action as base + toolType * 256, so the modulo below recovers the
		// base. For example, oval from the freehand menu is 100 + 3 * 256 + 4 = 872, and (256 +
		// 872) % 256 = 104. The copy menu's negative codes map the same way, for example -238
		// becomes 18.
		contextMenuListener =
			new ActionListener() {
				public final void actionPerformed (ActionEvent event) {
					Settings settings;
					boolean changed = false;
					int action;

					// Set to true only when a color actually changes or the defaults are reset;
					// the bulk recolor prompt after the switch depends on it.
					settings = controller.settings;
					/* popup actions carry the tool type in the upper bits; only the low byte selects the action */
					action = (256 + new Integer(((JMenuItem)event.getSource()).getActionCommand()).intValue()) % 256;

					switch (action) {
						case 0:

						{
							deleteAnnotation();

							break;
						}

						case 1:
						case 2:
						case 3:
						case 4:
						case 5:

						{
							Color color;
							Annotation annotation;
							Color originalColor;

							// Actions 3, 4 and 5 edit the stored default colors; actions 1 and 2
							// act on the selected annotation. Action 3 reads setting 38 (default
							// yellow), while 4 and 5 read setting 39 (default red).
							if (action != 1 && action != 2) {
								int storedRgb = settings.getInt(action == 3 ? 38:39, (action == 3 ? Color.yellow:Color.red).getRGB());
								originalColor = new Color(storedRgb);
								color = originalColor;

								// If the color picker throws, color keeps the stored value, so the
								// comparison below sees no change and nothing is written.
								try {
									color = controller.pickAnnotationColor(color);
								} catch (Exception e) {
									SwingHelper.showError(AnnotationToolbar.this, Messages.getString("AnnUpdateError"), e);
								}

								// Action 3 writes only setting 38, action 4 only 39, and action 5
								// writes the picked color to both. Action 5's comparison is made
								// against the value read from 39.
								if (color.getRGB() != storedRgb) {
									changed = true;

									if (action == 3 || action == 5) {
										settings.setInt(38, color.getRGB());
									}

									if (action == 4 || action == 5) {
										settings.setInt(39, color.getRGB());
									}
								}

								break;
							} else {
								// Uses the resolved selection; with nothing selected the action
								// does nothing.
								if ((annotation = controller.getResolvedSelected()) != null) {
									if (annotation.isEditable()) {
										originalColor = annotation.getColor();

										try {
											// Action 2 resets the annotation to its default:
											// setting 38 for subtype 2, setting 39 otherwise.
											// Action 1 opens the picker starting from the
											// annotation's current color.
											Color tentativeColor = action == 2 ? new Color(settings.getInt(annotation.subtype == 2 ? 38:39, (annotation.subtype == 2 ? Color.yellow:Color.red).getRGB())):controller.pickAnnotationColor(color = originalColor);

											// Skips setColor when the color is unchanged. Actions
											// 1 and 2 set changed but are excluded from the bulk
											// recolor below, so only this annotation is touched.
											if (!(tentativeColor.equals(annotation.getColor()))) {
												annotation.setColor(tentativeColor);
												changed = true;
											}

											break;
										} catch (Exception e) {
											SwingHelper.showError(AnnotationToolbar.this, Messages.getString("AnnUpdateError"), e);
										}
									} else {
										// Annotations that are not editable get an information
										// message instead of a color change.
										SwingHelper.showMessage(document, Messages.getString("AnnAccessError"), Messages.getString("AnnTitle"), JOptionPane.INFORMATION_MESSAGE);
									}
								}

								break;
							}
						}

						// Restores both defaults, yellow for setting 38 and red for 39, and always
						// marks a change, so the bulk recolor prompt follows.
						case 6:

						{
							settings.setInt(38, Color.yellow.getRGB());
							settings.setInt(39, Color.red.getRGB());
							changed = true;

							break;
						}

						case 7:

						{ /* toggle display of annotation counts */
							Formatters.AnnotationDialog.showCount = !settings.getBoolean(50, false);
							settings.setBoolean(50, Formatters.AnnotationDialog.showCount);
							// Deactivating the annotations makes the new count setting take effect
							// on the display.
							controller.deactivateAnnotations();

							break;
						}

						case 8:

						{
							reloadAnnotations();

							break;
						}

						case 9:

						{
							goToPreviousAnnotation();

							break;
						}

						case 10:

						{
							revertChanges();

							break;
						}

						case 11:

						{
							duplicateAnnotation(false);

							break;
						}

						case 12:

						{
							duplicateAnnotation(true);

							break;
						}

						case 13:

						{
							saveFile();

							break;
						}

						case 14:

						{ /* show/hide the extra tool options */
							settings.setBoolean(52, !settings.getBoolean(52, false));
							updateLayout();
							updateEnablement();

							break;
						}

						case 15:

						{
							goToNextAnnotation();

							break;
						}

						case 16:

						{
							goToFirstAnnotation();

							break;
						}

						case 17:

						{ /* toggle display of sequence labels */
							settings.setBoolean(65, !settings.getBoolean(65, false));

							break;
						}

						case 18:

						{
							copyAnnotation(true);

							break;
						}

						case 19:

						{
							copyAllAnnotations(true);

							break;
						}

						case 20:

						{
							copyAnnotation(false);

							break;
						}

						case 21:

						{
							copyAllAnnotations(false);

							break;
						}

						case 100:
						case 101:
						case 103:
						case 104:
						case 105:
						case 106:

						{ /* tool Mode */
							// The menu offsets 0, 1, 3, 4, 5 and 6 match the toolMode values that
							// updateEnablement uses for rectangle, line, freehand, oval, arrow and
							// highlight. Offset 2 is not offered.
							int toolMode = action - 100;
							settings.setInt(53, toolMode);
							// Setting 53 remembers the choice, and the mode is turned into a tool
							// through the ChannelModel.TOOL_MODES table.
							controller.settings.setTool(ChannelModel.TOOL_MODES[toolMode]);
							updateEnablement();

							break;
						}

						default:

						{
							break;
						}
					}

					// Only edits to the default colors (actions 3 to 6) offer to recolor existing
					// annotations.
					if ((action == 3 || action == 4 || action == 5 || action == 6) && changed) {
						Vector affectedAnnotations;

						if ((affectedAnnotations = controller.getVisibleAnnotations(true, false, false)) != null && affectedAnnotations.size() > 0) {
							// Iterates backwards so that removing a non-editable entry does not
							// shift the indexes still to be visited.
							for (int i = affectedAnnotations.size() - 1; i >= 0; i--) {
								Annotation annotation;
								if (!(annotation = (Annotation)affectedAnnotations.get(i)).isEditable()) {
									affectedAnnotations.remove(i);
								}
							}

							if (affectedAnnotations.size() > 0) {
								// The user must confirm. Each editable visible annotation then
								// gets the default for its subtype, re-read from settings so it
								// reflects the value just stored.
								if (SwingHelper.showConfirm(document, Messages.getString("AnnUpdateColors"), Messages.getString("AnnTitle"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
									for (int i = affectedAnnotations.size() - 1; i >= 0; i--) {
										Annotation annotation = (Annotation)affectedAnnotations.get(i);
										int defaultColor;
										if (annotation.subtype == 2) {
											defaultColor = controller.settings.getInt(38, Color.yellow.getRGB());
										} else {
											defaultColor = controller.settings.getInt(39, Color.red.getRGB());
										}

										annotation.setColor(new Color(defaultColor));
									}
								}
							}
						}
					}
				}
			};

		// Seeds the cached count, view mode and selection before the first updateEnablement call
		// at the end of the constructor.
		if (controller != null) {
			annotationCount = controller.getVisibleAnnotations(false, false, false).size();
			viewMode = controller.getDiffModeValue();
			hasSelection = controller.getSelectedAnnotation() != null;

			// A change to setting 105 re-syncs which tool button appears pressed.
			controller.settings.addChangeListener(105,
				new ResultCallback() {
					public final void accept (Object event) {
						syncToolSelection();
					}
				});
			
			// Setting 107 is the show-annotations flag, so toggling it re-enables or disables the
			// drawing tools.
			controller.settings.addChangeListener(107,
				new ResultCallback() {
					public final void accept (Object event) {
						updateEnablement();
					}
				});
			// Forwards controller notifications into the cached fields; each setter calls
			// updateEnablement only when its value really changes.
			controller.addListener(new ViewSettingsListener() {
				@Override
				public final void setEnabled (boolean value) throws Exception {
					// A true value just re-evaluates enablement. A false value also re-reads the
					// annotation count and selection first.
					if (value) {
						updateEnablement();
					} else {
						refreshCount();
					}
				}
				@Override
				public final void setSize (int imageMode, int imageSize) throws Exception {
					setViewMode(imageMode);
					setFilterIndex(imageSize);
				}
				@Override
				public final void setDepth (int filterIndex) throws Exception {
					setFilterIndex(filterIndex);
				}
				@Override
				public final void setRotation (int statusFilter) throws Exception {
					setStatusFilter(statusFilter);
				}
				@Override
				public final void setFilters (boolean fit, boolean show, boolean best, boolean lead, boolean draw) throws Exception {
					refreshCount();
				}
			});
		}

		updateLayout();
		updateEnablement();
	}

	/**
	 * Clears the target panel and re-adds the five shared shape buttons. With separators, each
	 * button is followed by a vertical gap.
	 */
	private void addToolButtons (JPanel panel, boolean separators) {
		panel.removeAll();
		panel.add(ovalButton, null);

		if (separators) {
			panel.add(SidebarPanel.createVerticalGap());
		}

		panel.add(freehandButton, null);

		if (separators) {
			panel.add(SidebarPanel.createVerticalGap());
		}

		panel.add(lineButton, null);

		if (separators) {
			panel.add(SidebarPanel.createVerticalGap());
		}

		panel.add(arrowButton, null);

		if (separators) {
			panel.add(SidebarPanel.createVerticalGap());
		}

		panel.add(highlightButton, null);

		if (separators) {
			panel.add(SidebarPanel.createVerticalGap());
		}
	}

	/**
	 * A Swing component has only one parent, so the buttons are added to the active panel and the
	 * other panel is emptied and hidden.
	 */
	private void updateLayout() {
		JPanel activePanel;
		// The review layout needs both the global extendedTools flag and setting 52, which the
		// options item (action 14) toggles.
		boolean showReview = Annotation.extendedTools && controller.settings.getBoolean(52, false);
		if (showReview) {
			normalPanel.removeAll();
			activePanel = reviewPanel;
		} else {
			reviewPanel.removeAll();
			activePanel = normalPanel;
		}
		addToolButtons(activePanel, showReview);
		normalPanel.setVisible(!showReview);
		reviewPanel.setVisible(showReview);
	}

	/**
	 * Also refreshes the save or update icon. It runs after almost every state change, so it must
	 * stay cheap and free of side effects beyond the tool reset at the end.
	 */
	private void updateEnablement () {
		updateSaveIcon();
		boolean showReview = Annotation.extendedTools && controller.settings.getBoolean(52, false);
		// Without extended tools the mode is forced to 0, so only the rectangle button shows among
		// the shape buttons.
		int toolMode = Annotation.extendedTools ? controller.settings.getInt(53, 0):0;
		// In the review layout all shape buttons show. Otherwise only the button whose mode equals
		// setting 53 is visible; for example, mode 3 shows the freehand button alone.
		rectangleButton.setVisible(showReview || toolMode == 0);
		ovalButton.setVisible(showReview || toolMode == 4);
		freehandButton.setVisible(showReview || toolMode == 3);
		lineButton.setVisible(showReview || toolMode == 1);
		arrowButton.setVisible(showReview || toolMode == 5);
		highlightButton.setVisible(showReview || toolMode == 6);

		// open is false while the controller refuses to let the current edit be left, and that
		// disables every editing button.
		boolean open = controller.checkCanLeave((Component)null);
		// In an annotatable view mode the tools follow the show-annotations setting 107. In any
		// other mode they follow whether filterIndex is non-zero.
		boolean shown = CodeChecks.isAnnotatable(viewMode) ? controller.settings.getBoolean(107, true):(filterIndex != 0);
		rectangleButton.setEnabled(open && shown);
		ovalButton.setEnabled(open && shown);
		freehandButton.setEnabled(open && shown);
		lineButton.setEnabled(open && shown);
		arrowButton.setEnabled(open && shown);
		highlightButton.setEnabled(open && shown);
		noteButton.setEnabled(open && shown);
		// Delete also needs a selection.
		deleteButton.setEnabled(open && shown && hasSelection);
		/* limit sorting to two or more annotations, or one visible annotation that isn't selected */
		sortButton.setEnabled(shown && (annotationCount > 1 || (annotationCount == 1 && !hasSelection)));
		// Update stays usable whenever annotations are shown, even when editing is blocked.
		updateButton.setEnabled(shown);
		if (hideRowPanel != null) {
			// The toggle shows as pressed when annotations are hidden. Its row is shown only in
			// view modes where annotations apply.
			hideAnnotationsToggle.setSelected(!controller.settings.getBoolean(107, true));
			hideRowPanel.setVisible (CodeChecks.isAnnotatable(viewMode));
		}

		// If editing is blocked while an annotation tool is active, the tool falls back to code 1,
		// so a drawing tool is never left armed on a disabled toolbar.
		if (!open && ChannelModel.isAnnotationTool(controller.settings.getTool())) {
			controller.settings.setTool(1);
		}
	}

	/**
	 * hasAnnotationsMatching(false) is used as the unsaved-changes test here, so the button shows
	 * the save icons when it is true.
	 */
	private void updateSaveIcon() {
		boolean hasChanges = controller.hasAnnotationsMatching(false);
		updateButton.setIcon(hasChanges ? saveIcon:updateIcon);
		updateButton.setDisabledIcon(hasChanges ? saveDisabledIcon:updateDisabledIcon);
	}

	/**
	 * Counts with the third argument true, while the constructor and setFilterIndex pass false. It
	 * then re-runs enablement even when nothing changed.
	 */
	private void refreshCount () {
		int imageCount = controller.getVisibleAnnotations(false, false, true).size();
		boolean hasSelection = controller.getSelectedAnnotation() != null;

		if (annotationCount != imageCount || this.hasSelection != hasSelection) {
			annotationCount = imageCount;
			this.hasSelection = hasSelection;
		}

		updateEnablement();
	}

	/**
	 * The change guard skips redundant enablement passes when the controller repeats the same
	 * mode.
	 */
	private void setViewMode (int mode) {
		if (mode != viewMode) {
			viewMode = mode;
			updateEnablement();
		}
	}

	/**
	 * Re-reads the visible count before storing the new index, because the filter change alters
	 * which annotations are visible.
	 */
	private void setFilterIndex (int filterIndex) {
		if (filterIndex != this.filterIndex) {
			annotationCount = controller.getVisibleAnnotations(false, false, false).size();;
			this.filterIndex = filterIndex;
			updateEnablement();
		}
	}

	private void setStatusFilter (int status) {
		if (status != statusFilter) {
			statusFilter = status;
			updateEnablement();
		}
	}

	/**
	 * Marks as pressed the one button whose tool code matches the current tool, for example 9 for
	 * rectangle and 21 for highlight. Codes without a button leave all unpressed.
	 */
	private void syncToolSelection () {
		int toolMode = controller.settings.getTool();
		rectangleButton.setSelected(9 == toolMode);
		ovalButton.setSelected(19 == toolMode);
		freehandButton.setSelected(16 == toolMode);
		lineButton.setSelected(18 == toolMode);
		arrowButton.setSelected(20 == toolMode);
		noteButton.setSelected(10 == toolMode);
		highlightButton.setSelected(21 == toolMode);
	}

	/**
	 * Any failure from the controller is shown as an error dialog instead of propagating into the
	 * Swing event thread.
	 */
	final void deleteAnnotation() {
		try {
			controller.deleteSelectedAnnotation();
			document.repaint();
		} catch (Exception e) {
			SwingHelper.showError(this, Messages.getString("AnnUpdateError"), e);
		}
	}

	/**
	 * Each select method sets its tool code; the settings change listener on 105 then updates the
	 * pressed buttons.
	 */
	final void selectRectangleTool (MouseEvent event) {
		controller.settings.setTool(9);

		// A plain click clears the selection so the next drag draws a new shape, while Shift keeps
		// the current selection.
		if ((event.getModifiers() & ActionEvent.SHIFT_MASK) == 0) {
			controller.selectAnnotation((Annotation)null);
		}
	}

	final void selectOvalTool (MouseEvent event) {
		controller.settings.setTool(19);

		if ((event.getModifiers() & ActionEvent.SHIFT_MASK) == 0) {
			controller.selectAnnotation((Annotation)null);
		}
	}

	final void selectFreehandTool (MouseEvent event) {
		controller.settings.setTool(16);

		if ((event.getModifiers() & ActionEvent.SHIFT_MASK) == 0) {
			controller.selectAnnotation((Annotation)null);
		}
	}

	final void selectLineTool (MouseEvent event) {
		controller.settings.setTool(18);

		if ((event.getModifiers() & ActionEvent.SHIFT_MASK) == 0) {
			controller.selectAnnotation((Annotation)null);
		}
	}

	final void selectArrowTool (MouseEvent event) {
		controller.settings.setTool(20);

		if ((event.getModifiers() & ActionEvent.SHIFT_MASK) == 0) {
			controller.selectAnnotation((Annotation)null);
		}
	}

	final void selectHighlightTool (MouseEvent event) {
		controller.settings.setTool(21);

		if ((event.getModifiers() & ActionEvent.SHIFT_MASK) == 0) {
			controller.selectAnnotation((Annotation)null);
		}
	}

	final void selectNoteTool (MouseEvent event) {
		controller.settings.setTool(10);

		if ((event.getModifiers() & ActionEvent.SHIFT_MASK) == 0) {
			controller.selectAnnotation((Annotation)null);
		}
	}

	/**
	 * Catches Throwable, not only Exception, so any failure while selecting becomes an error
	 * dialog.
	 */
	final void navigateAnnotation (int sort, boolean reverse) {
		try {
			// Passes the sort index and direction to the controller, which picks and selects the
			// annotation and returns; the view is then repainted.
			controller.selectAnnotationAt(sort, reverse, true, true);
			document.repaint();
		} catch (Throwable e) {
			SwingHelper.showError(document, Messages.getString("AnnNextError"), e);
		}
	}

	/**
	 * The look-and-feel switch is undone in finally, so a failure while building the menu does not
	 * leave it switched.
	 */
	final void showSortMenu () {
		try {
			controller.setLookAndFeel();
			sortMenu = new JPopupMenu();

			// The radio mark goes on the item whose index equals the current sort; with
			// annSortIndex at -1 no item is marked.
			for (int i = 0; i < annSortLabels.length; i++) {
				JMenuItem item;
				(item = sortMenu.add(new JRadioButtonMenuItem(annSortLabels[i], i == annSortIndex))).setActionCommand(String.valueOf(i));
				item.addActionListener(sortMenuListener);
			}

			sortMenu.addSeparator();

			// Date items get commands offset by the annotation label count, which sortMenuListener
			// subtracts again.
			for (int i = 0; i < dateSortLabels.length; i++) {
				JMenuItem item;
				(item = sortMenu.add(new JRadioButtonMenuItem(dateSortLabels[i], i == dateSortIndex))).setActionCommand(String.valueOf(i + annSortLabels.length));
				item.addActionListener(sortMenuListener);
			}

			// Opens the menu against the right edge of the sort button.
			sortMenu.show(sortButton, sortButton.getWidth(), 0);
		} finally {
			controller.restoreLookAndFeel();
		}
	}

	/**
	 * Writes only the setting; the listener registered for 107 does the visible update.
	 */
	private void toggleShowAnnotations () {
		controller.settings.setBoolean(107, !controller.settings.getBoolean(107, true));
	}

	/**
	 * Fills a menu with five status choices whose action command is their index 0 to 4. Choosing
	 * one sets that status on the thread's root annotation for the current user.
	 */
	private void populateStatusMenu (JPopupMenu popup, Annotation annotation) {
		final String[] statuses = new String[] { Messages.getString("AnnStatusNone"), Messages.getString("AnnStatusAccepted"), Messages.getString("AnnStatusRejected"), Messages.getString("AnnStatusCancelled"), Messages.getString("AnnStatusCompleted") };
		ActionListener al = new ActionListener() {
			public final void actionPerformed (ActionEvent event) {
				int selectedIndex = new Integer(((JMenuItem)event.getSource()).getActionCommand()).intValue();
				try {
					annotation.getRoot().setStatusByIndex(selectedIndex, controller.settings.getCurrentUser(), controller.settings);
				} catch (Exception e) {
					e.printStackTrace();
					SwingHelper.showError(annotation.dialog, Messages.getString("AnnReviewStatusChangeError"), e);
				}
			}
		};
		String currentStatus;
		// The user's stored status is turned into its message text so it can be matched against
		// the labels, and that match pre-checks the current choice.
		if ((currentStatus = annotation.getRoot().getStatusOf(controller.settings.getCurrentUser())) != null) {
			currentStatus = Messages.getString("AnnStatus" + currentStatus);
		}
		for (int i = 0; i < statuses.length; i++) {
			ImageIcon icon = Formatters.AnnotationDialog.statusIcon(statuses[i], this);
			JMenuItem it;
			(it = popup.add(new JRadioButtonMenuItem(statuses[i], icon, statuses[i].equals(currentStatus)))).setActionCommand("" + i);
			it.addActionListener(al);
		}
	}

	/**
	 * Lists the selected annotation's status choices and, below a separator, one entry per status
	 * reply showing the reply's author name, its status text and a date tooltip.
	 */
	public final void showContextMenu (AWTEvent event) {
		try {
			Annotation annotation = controller.getSelectedAnnotation();
			// With no selection the method returns before building a menu.
			if (annotation == null) {
				return;
			}

			controller.setLookAndFeel();
			JPopupMenu popup = new JPopupMenu();
			populateStatusMenu(popup, annotation);
			Collection replies = annotation.getStatusReplies();
			if (replies != null) {
				popup.addSeparator();
				Iterator rp = replies.iterator();
				while (rp.hasNext()) {
					Annotation reply = (Annotation)rp.next();
					String statusText = Messages.getString("AnnStatus" + reply.state);
					String itemText = reply.getDisplayName() + ": " + statusText + " ";
					ImageIcon icon = Formatters.AnnotationDialog.statusIcon(reply.state, this);
					JMenuItem it;
					(it = new JMenuItem(itemText, icon)).setToolTipText(reply.getDateText());
					popup.add(it);
				}
			}
			// The menu is placed at the right edge of the component that raised the event, which
			// must be a Component.
			Component source = (Component)event.getSource();
			popup.show(source, source.getWidth(), 0);
		} finally {
			controller.restoreLookAndFeel();
		}
	}

	/**
	 * Builds the tool popup from parallel arrays: items, icons and action codes share positions,
	 * null items pair with -1 actions, and toolType is folded into every code as toolType * 256.
	 */
	public final void showToolMenu (MouseEvent event, int toolType) {
		// Nothing is shown while the controller refuses to leave the current edit.
		if (!controller.checkCanLeave((Component)null)) {
			return;
		}
		boolean showCount = Formatters.AnnotationDialog.showCount;
		boolean showLabels = controller.settings.getBoolean(65, false);
		boolean collapsed = Annotation.extendedTools && controller.settings.getBoolean(52, false);
		// Shape switching is off for the note button (type 2) and for type -1.
		boolean canEdit = Annotation.extendedTools && (toolType != 2 && toolType != -1);
		Annotation annotation = controller.getResolvedSelected();
		boolean hasSelection = annotation != null;
		// Color editing items depend on the settings' colorEditable flag.
		boolean canCopy = controller.settings.colorEditable;
		Annotation applicableStatus = controller.getSelectedAnnotation();
		boolean canEditSelected = hasSelection;
		JMenu statusSubmenu = null;
		boolean statusCurrent = false;
		boolean canDeleteSelected = hasSelection;
		// The review status submenu exists only with a selection. The same lookup also narrows
		// edit and delete rights to what the selected annotation allows.
		if (applicableStatus != null) {
			statusSubmenu = new JMenu(Messages.getString("AnnReviewStatus"));
			populateStatusMenu(statusSubmenu.getPopupMenu(), applicableStatus);
			if (applicableStatus.getRoot().getStatusOf(controller.settings.getCurrentUser()) != null) {
				statusCurrent = true;
			}
			canEditSelected &= applicableStatus.isEditable();
			canDeleteSelected &= applicableStatus.isDeletable();
		}
		// Used to enable Update when nothing is unsaved, and Save and Revert when something is.
		boolean hasChanges = controller.hasAnnotationsMatching(false);
		Object [] items = new Object[] { Messages.getString("AnnRectTT"), Messages.getString("AnnOvalTT"), Messages.getString("AnnFreehandTT"), Messages.getString("AnnLineTT"), Messages.getString("AnnArrowTT"), Messages.getString("AnnHighlightTT"), null, Messages.getString(collapsed ? "AnnOptionsHide":"AnnOptionsShow"), null, Messages.getString("AnnUpdate"), Messages.getString("AnnSave"), Messages.getString("AnnRevert"), null, Messages.getString("AnnNewRectGlobal"), null, Messages.getString("AnnDeleteTT2"), Messages.getString("AnnReply"), Messages.getString("AnnReplyCopy"), Messages.getString("AnnDuplicateTT"), Messages.getString("AnnReplaceTextTT"), Messages.getString("AnnCopyTextTT"), null, Messages.getString("AnnColorChange"), Messages.getString("AnnColorReset"), null, Messages.getString("AnnColorDefaultNote"), Messages.getString("AnnColorDefaultRect"), Messages.getString("AnnColorDefaultBoth"), Messages.getString("AnnColorDefaultsReset"), null, statusSubmenu, null, Messages.getString(showCount ? "AnnCountHide":"AnnCountShow"), Messages.getString(showLabels ? "AnnSeqLabelHide":"AnnSeqLabelShow") };

		// Both the Update and Save entries use base 8, so either one reloads annotations.
		int [] actions = new int [] { 100 + toolType * 256 + 0, 100 + toolType * 256 + 4, 100 + toolType * 256 + 3, 100 + toolType * 256 + 1, 100 + toolType * 256 + 5, 100 + toolType * 256 + 6, -1, 14 + toolType * 256, -1, 8 + toolType * 256, 8 + toolType * 256, 10 + toolType * 256, -1, 13 + toolType * 256, -1, 0 + toolType * 256, 11 + toolType * 256, 12 + toolType * 256, 9 + toolType * 256, 15 + toolType * 256, 16 + toolType * 256, -1, 1 + toolType * 256, 2 + toolType * 256, -1, 3 + toolType * 256, 4 + toolType * 256, 5 + toolType * 256, 6 + toolType * 256, -1, -1, -1, 7 + toolType * 256, 17 + toolType * 256 };

		// Each flag sets whether the entry at that position is enabled; with the review layout
		// shown, the shape entries are disabled.
		boolean [] enablement = new boolean[] { !collapsed && canEdit, !collapsed && canEdit, !collapsed && canEdit, !collapsed && canEdit, !collapsed && canEdit, !collapsed && canEdit, !collapsed && canEdit, canEdit, canEdit, !hasChanges, hasChanges, hasChanges, true, true, true, canDeleteSelected, hasSelection, hasSelection, hasSelection, canEditSelected && hasSelection, hasSelection, hasSelection, canCopy && hasSelection, canCopy && hasSelection, canCopy && hasSelection, canCopy, canCopy, canCopy, canCopy, canCopy, hasSelection, hasSelection, true, true, true };

		// The default swatches come from settings 38 and 39, falling back to yellow and red as the
		// color actions do.
		Color yellow = new Color(controller.settings.getInt(38, Color.yellow.getRGB()));
		Color red = new Color(controller.settings.getInt(39, Color.red.getRGB()));

		// The current-color swatch needs a selection; the status entry scales the user's status
		// icon to 20 by 20 pixels.
		Icon [] icons = new Icon[] { SwingHelper.loadIcon("Rectangle20.png", this), SwingHelper.loadIcon("Oval20.png", this), SwingHelper.loadIcon("Freehand20.png", this), SwingHelper.loadIcon("Line20.png", this), SwingHelper.loadIcon("Arrow20.png", this), SwingHelper.loadIcon("Highlight20.png", this), null, SwingHelper.loadIcon("empty20.gif", this), null, SwingHelper.loadIcon("Update20.gif", this), SwingHelper.loadIcon("Save20.png", this), SwingHelper.loadIcon("Undo20.gif", this), null, SwingHelper.loadIcon("Rectangle20.png", this), null, SwingHelper.loadIcon("Del20.gif", this), SwingHelper.loadIcon("Reply20.png", this), SwingHelper.loadIcon("Reply20.png", this), SwingHelper.loadIcon("empty20.gif", this), SwingHelper.loadIcon("empty20.gif", this), SwingHelper.loadIcon("empty20.gif", this), null, hasSelection ? DiffModePanel.swatchIcon(annotation.getColor()):null, SwingHelper.loadIcon("Undo20.gif", this), null, DiffModePanel.swatchIcon(yellow), DiffModePanel.swatchIcon(red), DiffModePanel.pairSwatchIcon(yellow, red), SwingHelper.loadIcon("Undo20.gif", this), null, statusCurrent ? new ImageIcon(Formatters.AnnotationDialog.statusIcon(applicableStatus.getRoot().getStatusOf(controller.settings.getCurrentUser()), this).getImage().getScaledInstance(20,20,java.awt.Image.SCALE_SMOOTH)):SwingHelper.loadIcon("empty20.gif", this), null, SwingHelper.loadIcon("empty20.gif", this), SwingHelper.loadIcon("empty20.gif", this) };

		try {
			controller.setLookAndFeel();
			SidebarPanel.showMenu(event, items, icons, actions, enablement, null, null, contextMenuListener);
		} finally {
			controller.restoreLookAndFeel();
		}
	}

	/**
	 * Offers copy actions only when the controller has a non-zero annotation set that holds
	 * annotations.
	 */
	public final void showCopyMenu (MouseEvent event) {
		if (controller.getAnnotationSet() == 0) {
			return; 
		}
		if (!controller.hasAnnotationsAt(controller.getAnnotationSet())) {
			return;
		}

		Annotation current = controller.getSelectedAnnotation();
		boolean selection = current != null;
		boolean selectedText = current != null && current.content != null;
		boolean canEdit = controller.checkCanLeave((Component)null);		

		Object [] items = new Object[] { Messages.getString("AnnCopy"), Messages.getString("AnnCopyAll"), null, Messages.getString("AnnCopyNoText"), Messages.getString("AnnCopyAllNoText"), null, Messages.getString("AnnCopyTextTT") };

		// These negative codes decode in contextMenuListener: -238 and -236 become 18 and 20 (copy
		// selected with and without text), -237 and -235 become 19 and 21 (copy all), and -240
		// becomes 16.
		int [] actions = new int [] { -238, -237, -1, -236, -235, -1, -240 };

		boolean [] enablement = new boolean[] { selection && canEdit, canEdit, selectedText && canEdit, selectedText && canEdit, selectedText && canEdit, selectedText && canEdit, selectedText };

		Icon empty = SwingHelper.loadIcon("empty20.gif", this);

		Icon [] icons = new Icon[] { empty, empty, null, empty, empty, null, empty };

		try {
			controller.setLookAndFeel();
			SidebarPanel.showMenu(event, items, icons, actions, enablement, null, null, contextMenuListener);
		} finally {
			controller.restoreLookAndFeel();
		}
	}

	/**
	 * Reached through the Update and Save popup entries (action 8).
	 */
	private void reloadAnnotations () {
		controller.refreshAnnotations();
	}

	/**
	 * Asks for confirmation only when there are unsaved changes, then calls saveAnnotations with a
	 * false first argument.
	 */
	private void revertChanges () {
		try {
			boolean hasChanges = controller.hasAnnotationsMatching(false);

			if (hasChanges) {
				if (SwingHelper.showConfirm(this, Messages.getString("AnnRevertPrompt"), Messages.getString("AnnTitle"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					controller.saveAnnotations(false, true, (String)null);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			SwingHelper.showError(document, Messages.getString("AnnUpdateError"), e);
		}
	}

	/**
	 * Makes a reply to the selected annotation, passing the local flag through, refreshes the
	 * annotation display and then refreshes the new reply. Nothing happens without a selection or
	 * when leaving the current edit is refused.
	 */
	private void duplicateAnnotation (boolean local) {
		try {
			Annotation annotation;

			if ((annotation = controller.getSelectedAnnotation()) != null && controller.checkCanLeave(this)) {
				annotation = annotation.createReply(local);
				controller.deactivateAnnotations();
				annotation.refreshAnnotation();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			SwingHelper.showError(document, Messages.getString("AnnUpdateError"), e);
		}
	}

	/**
	 * Uses the resolved selection and quietly does nothing when there is none.
	 */
	private void copyAnnotation (boolean copyText) {
		Annotation annotation = controller.getResolvedSelected();

		if (annotation == null) {
			return;
		}

		copyAnnotationText(annotation, copyText);
	}

	private void copyAnnotationText (Annotation annotationToCopy, boolean copyText) {
		try {
			// The copy keeps the source's bounds; its text is exported with the argument 1000 only
			// when copyText is set, and is null otherwise.
			controller.createAnnotation(annotationToCopy.getBounds(), copyText ? annotationToCopy.exportText(1000):null);
		} catch (Exception e) {
			e.printStackTrace();
			SwingHelper.showError(document, Messages.getString("AnnUpdateError"), e);
		}
	}


	/**
	 * copyAnnotationText shows and swallows its own errors, so a failure on one annotation does
	 * not stop the rest; the outer catch covers fetching the list.
	 */
	private void copyAllAnnotations (boolean copyText) {
		try {
			Vector itemsToCopy = controller.getAnnotationsFiltered(true, false, true, false);

			for (Iterator i = itemsToCopy.iterator(); i.hasNext(); ) {
				Annotation annotationToCopy = (Annotation)i.next();
				copyAnnotationText(annotationToCopy, copyText);
			}

		} catch (Throwable e) {
			e.printStackTrace();
			SwingHelper.showError(document, Messages.getString("AnnUpdateError"), e);
		}
	}

	/**
	 * Reached through popup action 13; it calls addGlobalRectangle on the document with a null
	 * name and true.
	 */
	private void saveFile () {
		try {
			document.addGlobalRectangle((String)null, true);
		} catch (Throwable e) {
			e.printStackTrace();
			SwingHelper.showError(document, Messages.getString("AnnUpdateError"), e);
		}
	}

	/**
	 * Shift selects local mode. Without Shift and with unsaved changes, the user must be allowed
	 * to leave the current edit before saving. With Shift and changes, a revert confirmation is
	 * asked instead. With no changes, it saves straight away.
	 */
	final void updateAnnotations (ActionEvent event) {
		try {
			boolean local = (event.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
			boolean hasChanges = controller.hasAnnotationsMatching(false);
			boolean needCheckCanLeave = hasChanges && !local;

			if (!needCheckCanLeave || controller.checkCanLeave(this)) {
				// Trace: with changes and Shift held, needCheckCanLeave is false, so the prompt
				// decides, and a yes calls saveAnnotations(false, true, null).
				if (needCheckCanLeave || !hasChanges || SwingHelper.showConfirm(this, Messages.getString("AnnRevertPrompt"), Messages.getString("AnnTitle"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					controller.saveAnnotations(!local, true, (String)null);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			SwingHelper.showError(document, Messages.getString("AnnUpdateError"), e);
		}
	}

	/**
	 * Math.max clamps a -1 index to 0, so the tooltip can be built before both sort indices have
	 * been loaded.
	 */
	private void updateSortTooltip() {
		sortButton.setToolTipText ("<html>" + "&nbsp;" + Messages.format("AnnNextTT2", new Object[] { annSortLabels[Math.max(annSortIndex, 0)], dateSortLabels[Math.max(dateSortIndex, 0)] }) + "<br>&nbsp;" + Messages.getString("AnnSortReverseOrder") + reverseOrderSuffix + "</html>");
	}

	/**
	 * Persists to setting 4 only on a real change, which also keeps the constructor's initial load
	 * from running twice.
	 */
	private void setAnnSortIndex (int sortIndex) {
		if (sortIndex != annSortIndex) {
			annSortIndex = sortIndex;
			controller.settings.setInt(4, annSortIndex);
			updateSortTooltip();
		}
	}

	/**
	 * Same pattern as setAnnSortIndex, but stored in setting 54.
	 */
	private void setDateSortIndex (int sortIndex) {
		if (sortIndex != dateSortIndex) {
			dateSortIndex = sortIndex;
			controller.settings.setInt(54, dateSortIndex);
			updateSortTooltip();
		}
	}

	/**
	 * Popup action 9 reaches this, and it calls controller.duplicateAnnotation; errors become a
	 * dialog.
	 */
	private void goToPreviousAnnotation() {
		try {
			controller.duplicateAnnotation();
		} catch (Throwable e) {
			e.printStackTrace();
			SwingHelper.showError(document, Messages.getString("AnnUpdateError"), e);
		}
	}
	/**
	 * Popup action 15 reaches this, and it calls controller.editAnnotation.
	 */
	private void goToNextAnnotation() {
		try {
			controller.editAnnotation();
		} catch (Throwable e) {
			e.printStackTrace();
			SwingHelper.showError(document, Messages.getString("AnnUpdateError"), e);
		}
	}

	/**
	 * Popup action 16, and the copy menu's -240 entry, reach this, and it calls
	 * controller.copyAnnotationText.
	 */
	private void goToFirstAnnotation() {
		try {
			controller.copyAnnotationText();
		} catch (Throwable e) {
			e.printStackTrace();
			SwingHelper.showError(document, Messages.getString("AnnUpdateError"), e);
		}
	}

}
