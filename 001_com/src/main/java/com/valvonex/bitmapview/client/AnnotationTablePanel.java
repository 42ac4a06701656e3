/*
 * Shows annotations in a three-column Swing table where each annotation takes two consecutive
 * rows: a summary row at an even index and a content row at the odd index after it. reloadTable
 * fetches a sorted list from the controller and installs a new table model, with one CellRenderer
 * instance shared by all three columns. Each resize of the table runs layoutRows, which renders
 * every content cell to measure it. While the renderer reports text wider than the available width
 * through the textOverflow field, layoutRows narrows the model's column width and measures again.
 * scrollToItem and itemAt map between annotations and rows by this two-rows-per-annotation rule.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DebugLog;
import com.valvonex.libndy.FormattedException;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.TextNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellRenderer;

public final class AnnotationTablePanel extends JPanel {
	/**
	 * Set by CellRenderer when a column-2 content cell is wider than maxTextWidth; cleared at the
	 * start of each pass in layoutRows and checked after every rendered row.
	 */
	private boolean textOverflow;

	/**
	 * Starting at Integer.MAX_VALUE means the first smaller width passed to updateTextWidth is
	 * stored and triggers applyColumnWidth.
	 */
	private int maxTextWidth			=	Integer.MAX_VALUE;
	/**
	 * shrinkColumns throws instead of shrinking once the model's total width is at or below this
	 * value.
	 */
	private int overflowLimit			=	10;
	private int columnWidth				= 	120;
	private int fontSize				=	8;

	/**
	 * One entry per annotation, covering table rows 2k and 2k+1; stays null until reloadTable
	 * runs, which the constructor does.
	 */
	private Vector items				=	null;

	private boolean monospaced;
	private ImageViewController model;
	private boolean includeAll;

	private JPanel innerPanel;
	private JPanel wrapPanel;
	private JScrollPane scrollPane;
	private JTable table;


	public AnnotationTablePanel(ImageViewController model, int fontSize, boolean selectable, boolean includeAll) {
		this.model = model;
		this.fontSize = fontSize;
		this.includeAll = includeAll;
		monospaced = !selectable;

		initComponents();

		// Selection settings are applied here because the table exists only after initComponents.
		if (selectable) {
			this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			this.table.setSelectionBackground(Color.yellow);
		}

		reloadTable();
    }


	private void initComponents() {

		scrollPane = new javax.swing.JScrollPane();
		wrapPanel = new javax.swing.JPanel();
		innerPanel = new javax.swing.JPanel();
		table = new javax.swing.JTable();

		setLayout(new java.awt.BorderLayout());

		scrollPane.setPreferredSize(new java.awt.Dimension(300, 100));

		wrapPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0 , 0));

		innerPanel.setLayout(new javax.swing.BoxLayout(innerPanel, javax.swing.BoxLayout.Y_AXIS));

		// A placeholder model with 15 empty rows and an editable third column; the constructor
		// replaces it through reloadTable.
		table.setModel(new javax.swing.table.DefaultTableModel(
			new Object [][] {
				{null, null, null},
				{null, null, null},
				{null, null, null},
				{null, null, null},
				{null, null, null},
				{null, null, null},
				{null, null, null},
				{null, null, null},
				{null, null, null},
				{null, null, null},
				{null, null, null},
				{null, null, null},
				{null, null, null},
				{null, null, null},
				{null, null, null}
			},
			new String [] {
				"", "", ""
			}
		) {
			boolean[] canEdit = new boolean [] {
				false, false, true
			};

			@Override
			public final boolean isCellEditable(int rowIndex, int columnIndex) {
				return canEdit [columnIndex];
			}
		});

        table.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
			public final void componentResized(java.awt.event.ComponentEvent evt) {
                onResize();
            }
        });

        innerPanel.add(table);

        // The first two columns are pinned to 24 pixels; reloadTable applies this again because
        // setModel rebuilds the columns.
        table.getColumnModel().getColumn(0).setMinWidth(24);
        table.getColumnModel().getColumn(0).setPreferredWidth(24);
        table.getColumnModel().getColumn(0).setMaxWidth(24);
        table.getColumnModel().getColumn(1).setMinWidth(24);
        table.getColumnModel().getColumn(1).setPreferredWidth(24);
        table.getColumnModel().getColumn(1).setMaxWidth(24);

        wrapPanel.add(innerPanel);

        scrollPane.setViewportView(wrapPanel);

        add(scrollPane, java.awt.BorderLayout.CENTER);

	}


	private void onResize() {
		try {
			// Failures are printed rather than propagated, so the resize event still completes;
			// this includes the FormattedException from shrinkColumns.
			layoutRows(table.getWidth());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	final JTable getTable() {
		return table;
	}

	final JScrollPane getScrollPane() {
		return scrollPane;
	}


	final JPanel getInnerPanel() {
		return innerPanel;
	}


    final void scrollToItem(Annotation ann) {
    	// select and scroll to the given annotation, or clear the selection
    	if (items == null) {
    		return;
    	}

		JTable thisTable = getTable();

		if (ann != null) {
	    	for (int row = 0; row < items.size(); row++) {
	    		Annotation item = (Annotation)items.get(row);
	    		// Annotations are matched by the identity of their root object, not by equals.
	    		if (item.getRoot() == ann.getRoot()) {
		    		// Selects the content row. For example, the annotation at index 2 selects row
		    		// 5, and the scroll rectangle spans rows 4 and 5 of column 2.
		    		int toRow = row * 2 + 1;

		    		thisTable.setRowSelectionInterval(toRow, toRow);
		    		thisTable.setColumnSelectionInterval(0, thisTable.getColumnCount() - 1);

		        	Rectangle cellRect = thisTable.getCellRect(toRow - 1, 2, true);
		        	cellRect.add(getTable().getCellRect(toRow, 2, true));
		        	// Clipping the height to the visible area keeps the top of the rectangle, the
		        	// summary row, in view.
		        	if (cellRect.height > thisTable.getVisibleRect().height) {
		        		cellRect.setSize(cellRect.width, thisTable.getVisibleRect().height);
		        	}
		           	thisTable.scrollRectToVisible(cellRect);
		        	return;
    			}
    		}
		}
    	// Reached when ann is null or when no item shares its root.
    	thisTable.clearSelection();
    }


	/**
	 * Rows 2k and 2k+1 both return items[k], so row 5 gives index 2; rows outside 0 to 2*size-1
	 * give null. When resolve is set, an item with a review state is swapped for the controller's
	 * reviewed version.
	 */
	final Annotation itemAt(int row, boolean resolve) {
    	if (items == null || row < 0 || row >= 2 * items.size())
    		return null;
    	Annotation item = (Annotation)items.get(row / 2);
    	if (resolve && item != null && item.hasReviewState()){
    		item = model.getReviewedAnnotation(item);
    	}
    	return item;
    }


	final Annotation getSelectedItem() {
		// getSelectedRow returns -1 when nothing is selected, and itemAt turns that into null.
		return itemAt(getTable().getSelectedRow(), false);
	}


    final void reloadTable() {
    	// layoutRows locks the same object, so a model swap cannot interleave with a measuring
    	// pass.
    	synchronized (table) {
			model.resetAnnotations();

			items = model.getSortedAnnotations(includeAll);
			AnnotationTableModel tableModel = new AnnotationTableModel(items);

			table.setModel(tableModel);

			CellRenderer renderer = new CellRenderer(monospaced);
			table.getColumnModel().getColumn(0).setCellRenderer(renderer);
			table.getColumnModel().getColumn(1).setCellRenderer(renderer);
			table.getColumnModel().getColumn(2).setCellRenderer(renderer);

			table.getColumnModel().getColumn(0).setMinWidth(24);
			table.getColumnModel().getColumn(0).setPreferredWidth(24);
			table.getColumnModel().getColumn(0).setMaxWidth(24);
			table.getColumnModel().getColumn(1).setMinWidth(24);
			// Column 1 gets a fixed width only when the model says it is fixed; otherwise only its
			// minimum is set.
			if (tableModel.isColumnFixed(1)) {
				table.getColumnModel().getColumn(1).setPreferredWidth(24);
				table.getColumnModel().getColumn(1).setMaxWidth(24);
			}
    	}
    }


    final void layoutRows(int scrollPaneWidth) throws FormattedException {
        // Subtracting 48 leaves out the two 24-pixel columns.
        updateTextWidth(scrollPaneWidth - 48);

        synchronized (table) {
        	// Every row is reset to 20 pixels so the renderer can grow each one again to fit the
        	// current widths.
        	table.setRowHeight(20);
            table.validate();

            // Column 0's renderer is the same instance used for all columns, so it can measure
            // column-2 values.
            TableCellRenderer renderer = table.getColumnModel().getColumn(0)
            		.getCellRenderer();
            do {
				textOverflow = false;
				for (int i = 0; i < table.getRowCount(); i++) {
					Object value = table.getModel().getValueAt(i, 2);

					// This call is a measuring pass: the renderer sets textOverflow and grows row
					// heights as a side effect.
					Component comp = renderer.getTableCellRendererComponent(table, value, false, false, i, 2);
					comp.repaint();

					if (textOverflow) {
						// After a shrink the for loop stops, and the do loop measures every row
						// again from the start.
						shrinkColumns();
						break;
					}
				}
				// The inner panel's height follows the table, since rows may have grown during the
				// pass.
				innerPanel.setPreferredSize(new Dimension(innerPanel.getPreferredSize().width,
						table.getPreferredSize().height));
            } while (textOverflow);

    		scrollPane.validate();
    		table.repaint();
        }
    }


    private final void shrinkColumns() throws FormattedException {
    	AnnotationTableModel tableModel = (AnnotationTableModel) table.getModel();

    	// If getTotalWidth reports 120, the model is set to 96, then 76 with integer division, and
    	// so on until the value is at or below overflowLimit.
    	int h = tableModel.getTotalWidth();
    	if (h > overflowLimit) {
            tableModel.setColumnWidth(h * 4 / 5);
    	} else {
    		throw new FormattedException("Table column width over-flow cannot be resolved. This can result in some data not being printed correctly!");
    	}
    }


    private final void applyColumnWidth() {
    	AnnotationTableModel tableModel = (AnnotationTableModel) table.getModel();

    	// This sets the model back to columnWidth, undoing earlier shrinks; it runs only when the
    	// available width changes.
    	tableModel.setColumnWidth(columnWidth);
	}


    private final void updateTextWidth(int width) {
        if (width != maxTextWidth) {
            maxTextWidth = width;
            applyColumnWidth();
        }
    }


    /**
     * One JLabel is reused for every cell, so each call resets alignment, colours, tooltip, icon
     * and text. As an inner class it reads fontSize and maxTextWidth and writes textOverflow on
     * the panel.
     */
    protected final class CellRenderer extends JLabel implements TableCellRenderer {
        private final Color greyBackground = new Color(235, 235, 235);
        private final Color yellowBackground = new Color(255, 255, 85);
        private final Color lightYellow = new Color(255, 255, 192);
        private final Color paleYellow = new Color(240, 240, 160);
        private final Color beige = new Color(240, 240, 220);


        public CellRenderer(boolean monospaced) {
        	setOpaque(true);
        	setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2)); // top, left, bottom, right
            setFont(new Font(monospaced ? "Monospaced" : "SansSerif", Font.PLAIN, fontSize));	//$NON-NLS-1$ //$NON-NLS-2$
        }


        @Override
		public final Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {

			// column -1 yields the annotation shown in this row
			Annotation data = (Annotation) table.getModel().getValueAt(row, -1);
			boolean pending = data.isPendingSave(false);

			setHorizontalAlignment(column < 2 ? JLabel.CENTER : JLabel.LEFT);

			// In summary rows, the background shows review state and highlighting. When
			// colorColumnEnabled, column 0 shows the annotation's colour instead, except for
			// replies.
			if (row % 2 == 0) {
				if (column != 0 || ! Annotation.colorColumnEnabled) {
					setBackground(data.hasReviewState() ?
							(AnnotationTablePanel.this.model.isHighlighted(data) ? yellowBackground : (pending ? beige : Color.white)) :
							(AnnotationTablePanel.this.model.isHighlighted(data) ? yellowBackground : greyBackground));
					setForeground(Color.BLACK);
				} else {
					if (data.inReplyTo != null) {
						setBackground(pending ? beige : Color.white);
					} else {
						setBackground(data.getColor());
					}
					setForeground(data.computeContrastColor());
				}
				setVerticalAlignment(JLabel.CENTER);
			} else {
				// Selection tints are applied only to content rows.
				setVerticalAlignment(JLabel.TOP);
				if (column != 0 || ! Annotation.colorColumnEnabled) {
					if (pending) {
	                    setBackground(isSelected ? paleYellow : beige);
					} else {
						setBackground(isSelected ? lightYellow : Color.white);
					}
                    setForeground(Color.BLACK);
				} else {
					setBackground(pending ? beige : Color.white);
					setForeground(Color.BLACK);
				}
			}

			/* set the tool tip (hover text) */
			if (row % 2 == 0) {
				setToolTipText(data.getSummary(false));
			} else {
				// In a content row, column 0 shows a warning tooltip when a child is pending; the
				// other cells show the annotation's HTML content.
				if (column == 0 && data.hasPendingChild()) {
					setToolTipText(Messages.getString("AnnOutdatedWarning"));	//$NON-NLS-1$
				} else {
					/* use annotation content for tool tip */
					if (data.content != null) {
						try {
							setToolTipText(data.getHtmlContent());
						} catch (Exception e) {
							DebugLog.log("getHTMLText() failed - tooltip not set"); //$NON-NLS-1$
			    		}
					} else {
						setToolTipText(null);
					}
				}
			}

			/* figure out icon and set it */
			setIcon(value instanceof Icon ? (Icon) value : null);

			/* figure out text and set it */
			if (value instanceof String) {
				String text = (String) value;
				// Plain strings are escaped and wrapped in bold HTML; strings that already start
				// with <html> are passed through as they are.
				setText(text.startsWith("<html>") ? text : "<html><body><b>" +  //$NON-NLS-1$ //$NON-NLS-2$
						TextNode.escape(text) + "</b></body><html>");	//$NON-NLS-1$
			} else {
				setText(null);
    		}

			if (value instanceof String) {
				if (column == 2) {
					if (row % 2 != 0) {
						// The check allows a 5-pixel margin. Requiring maxTextWidth > 0 turns the
						// check off when the table is 48 pixels wide or narrower.
						if ((getPreferredSize().width + 5 > maxTextWidth) && maxTextWidth > 0) {
							if (DebugLog.debugEnabled) {
								DebugLog.log("...............Text max width : " + maxTextWidth); //$NON-NLS-1$
								DebugLog.log("...............Table preferred width (r,c)=(" +  //$NON-NLS-1$
										row + ", " + column + ") : " + getPreferredSize().width); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							}
							textOverflow = true;
						}
					}
				}
			}

			// Summary rows of annotations with a nonzero visionType are capped at 20 pixels and
			// never grow.
			if (data.visionType != 0 && row % 2 == 0) {
				if (table.getRowHeight(row) > 20) {
					table.setRowHeight(row, 20);
				}
				return this;
			}

			/* change row height if we occupy more space */
			int borderSize = 0;
			// Rows only grow here, so a row ends up as tall as the tallest cell rendered for it
			// since the last reset to 20.
			if (getPreferredSize().height + borderSize > table.getRowHeight(row)) {
				if (DebugLog.debugEnabled) {
					DebugLog.log("...............Table cell height (r,c)=(" +  //$NON-NLS-1$
							row + ", " + column + ") : " + table.getRowHeight(row)); //$NON-NLS-1$ //$NON-NLS-2$
					DebugLog.log("...............Table preferred size: " + table.getPreferredSize().width +  //$NON-NLS-1$
							", " + table.getPreferredSize().height); //$NON-NLS-1$
				}
				table.setRowHeight(row, getPreferredSize().height + borderSize);
			}

			return this;
        }
    }

}
