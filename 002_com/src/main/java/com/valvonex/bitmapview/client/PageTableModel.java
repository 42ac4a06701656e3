/*
 * Table model for a two-column checkbox list of Styled items. Row 0 is a synthetic header row: its
 * checkbox shows and sets whether all items are visible, and its second cell shows the description
 * in italics. Rows 1..n map to items[row-1], with visibility in column 0 and the label in column
 * 1. setValueAt toggles visibility, optionally in single-select mode. It also keeps highlighted
 * and locked items that share a link target in step, then refreshes the cached header state and
 * notifies listeners.
 */
package com.valvonex.bitmapview.client;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import com.valvonex.bitmapview.client.esvg.Styled;

final class PageTableModel extends AbstractTableModel {

    /**
     * Cached header checkbox state: true when no item is hidden, which includes a null or empty
     * list.
     */
    private boolean allSelected = false;
    private final String description;
    /**
     * Stored as passed in; the model changes the items' visibility but never adds or removes
     * elements.
     */
    private Vector items;
    /**
     * When true, checking an item shows it and hides every other item.
     */
    private boolean singleSelect = false;

    public PageTableModel(Vector vector1, String s)
    {
        items = vector1;
        // Swing renders text that starts with "<html>" as HTML, which gives the italic header
        // label.
        description = "<html><p><i>" + s + "</i></p></html>";

        refreshAllSelected();
    }

    public final void setItems(Vector vector)
    {
        items = vector;
        refreshAllSelected();
    }

    public final void setSingleSelect(boolean flag)
    {
        singleSelect = flag;
    }

    /**
     * Loops over every item, so a single hidden item makes the result false.
     */
    private boolean refreshAllSelected()
    {
        boolean allvisible = true;
        if(items != null)
        {
            Iterator iterator = items.iterator();
            Styled styled;
            do
            {
                if(!iterator.hasNext())
                    break;

                if(!(styled = (Styled)iterator.next()).isVisible())
                    allvisible = false;
            } while(true);
        }

        allSelected = allvisible;

        return allvisible;
    }

    public int getColumnCount()
    {
        return 2;
    }

    public int getRowCount()
    {
        // The extra row is the header; a null list shows no rows at all, not even the header.
        if(items == null)
            return 0;
        else
            return items.size() + 1;
    }

    /**
     * Row 0 answers from the cache and the description. Other rows answer from the item. Column -1
     * is not a table column but returns the item's color to callers that ask directly. Unknown
     * columns, and any exception such as a row past the end, yield Integer 0 after the stack trace
     * is printed.
     */
    public Object getValueAt(int rownum, int columnnum)
    {
        if(rownum == 0)
            switch(columnnum)
            {
            default:
                return null;

            case 0: // '\0'
                return allSelected ? Boolean.TRUE : Boolean.FALSE;

            case 1: // '\001'
                return description;
            }
        try
        {
            Styled styled = (Styled)items.get(rownum - 1);
            switch(columnnum)
            {
            default:
                break;

            case -1:
                return styled.getColor();

            case 0: // '\0'
                return styled.isVisible() ? Boolean.TRUE : Boolean.FALSE;

            case 1: // '\001'
                return styled.getLabel();
            }
        }
        catch(Throwable throwable)
        {
            throwable.printStackTrace();
        }
        return Integer.valueOf(0);
    }

    public Class getColumnClass(int columnnum)
    {
        switch(columnnum)
        {
        default:
            // Only columns 0 and 1 report a class; any other column gets null.
            return null;

        case 0: // '\0'
            return java.lang.Boolean.class;

        case 1: // '\001'
            return java.lang.String.class;
        }
    }

    /**
     * Column 1 reports editable, but setValueAt acts only on column 0, so label edits are
     * discarded.
     */
    public boolean isCellEditable(int rownum, int columnnum)
    {
        switch(columnnum)
        {
        default:
            return false;

        case 0: // '\0'
        case 1: // '\001'
            return true;
        }
    }

    public void setValueAt(Object obj, int rownum, int columnnum)
    {
        boolean changed = false;
        // A header click applies the new value to every item. With three items and one hidden,
        // allSelected is false, so checking the header shows the hidden item and marks the table
        // changed. Setting the same value as the cache does nothing.
        if(rownum == 0)
        {
            // the header row switches every item at once
            if(columnnum == 0)
            {
                boolean selected = ((Boolean)obj).booleanValue();
                if(allSelected != selected)
                {
                    allSelected = selected;

                    Enumeration enumeration = items.elements();
                    while(enumeration.hasMoreElements())
                    {
                        Styled styled = (Styled)enumeration.nextElement();
                        if(styled.isVisible() != allSelected)
                        {
                            styled.setVisible(allSelected);
                            changed = true;
                        }
                    }
                }
            }
        }
        else
        {
            Styled styled1 = (Styled)items.get(rownum - 1);

            if(columnnum == 0)
            {
                boolean selected = ((Boolean)obj).booleanValue();
                // Nothing happens, and no event fires, when the value matches the current
                // visibility.
                if(styled1.isVisible() != selected)
                {
                    // In single-select mode the clicked item is shown and all others hidden.
                    // selected is forced to true, so unticking a visible item still leaves it
                    // shown.
                    if(singleSelect)
                    {
                        Iterator iterator = items.iterator();
                        while(iterator.hasNext())
                        {
                            Styled styled2 = (Styled)iterator.next();
                            styled2.setVisible(styled2 == styled1);
                        }
                        selected = true;
                    }
                    else
                    {
                        styled1.setVisible(selected);
                    }

                    // A highlighted item carries its new state to every locked item with an equal
                    // link target.
                    if(styled1.isHighlighted())
                    {
                        // carry the new state over to the locked items sharing the link target
                        Iterator iterator1 = items.iterator();
                        while(iterator1.hasNext())
                        {
                            Styled styled3 = (Styled)iterator1.next();
                            if(styled1.getLinkTarget().equals(styled3.getLinkTarget()) && styled3.isLocked())
                                styled3.setVisible(selected);
                        }
                    }
                    else if(styled1.isLocked())
                    {
                        // the highlighted item follows only when all locked items agree
                        boolean allSame = true;
                        Iterator iterator1 = items.iterator();
                        while(iterator1.hasNext())
                        {
                            Styled styled3 = (Styled)iterator1.next();
                            if(styled1.getLinkTarget().equals(styled3.getLinkTarget()) && styled3.isLocked())
                                allSame &= styled3.isVisible() == styled1.isVisible();
                        }
                        Iterator iterator2 = items.iterator();
                        while(iterator2.hasNext())
                        {
                            Styled item = (Styled)iterator2.next();
                            if(item.isHighlighted() && styled1.getLinkTarget().equals(item.getLinkTarget()))
                                item.setVisible(selected && allSame);
                        }
                    }

                    // Runs after the link propagation, so in single-select mode only the clicked
                    // item ends up visible.
                    if(singleSelect)
                    {
                        Enumeration enumeration = items.elements();
                        while(enumeration.hasMoreElements())
                        {
                            Styled styled4 = (Styled)enumeration.nextElement();
                            styled4.setVisible(styled4 == styled1);
                        }
                        allSelected = items.size() == 1;
                    }
                    // Recomputes the header checkbox from the final visibility of all items.
                    refreshAllSelected();
                    changed = true;
                }
            }
        }

        // One click can change the header row and several linked rows, so the whole table is
        // refreshed rather than a single cell.
        if(changed)
            fireTableDataChanged();
    }
}
