/*
 * Shows a popup menu of choices labelled with each item's toString text and reports the user's
 * pick to the subclass through onItemSelected with the item's index, or -1 when the menu is
 * dismissed. Both constructors store the items, then build and show the menu at once.
 */
package com.valvonex.libndy;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public abstract class ChoicePopupMenu extends JPopupMenu {
    public Object[] items;

    public abstract void onItemSelected(int n);

    public ChoicePopupMenu(Vector itemsVect, Component comp, int x, int y)
            throws Exception {

        items = new Object[itemsVect.size()];
        // Copied into an array so reported indexes follow the vector's order at construction time.
        for (int i = 0; i < itemsVect.size(); i++)
            items[i] = itemsVect.elementAt(i);

        showAt(comp, x, y);
    }

    public ChoicePopupMenu(Object[] pItems, Component comp, int x, int y)
            throws Exception {

        // The array is kept by reference, not copied.
        items = pItems;

        showAt(comp, x, y);
    }

    private void showAt(Component comp, int x, int y)
    {
        for (int i = 0; i < items.length; i++) {
            JMenuItem mi = new JMenuItem(items[i].toString());
            add(mi);
            // One shared listener serves every entry and finds the index by matching the label
            // text.
            mi.addActionListener(itemListener);
        }

        addMouseListener(new MouseAdapter() {
            @Override
            public final void mouseExited(MouseEvent event) {
                // Leaving the popup counts as a cancel and reports -1.
                dismiss();
            }
        });

        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public final void mouseMoved(MouseEvent event) {
                if ((event.getID() & 0x1f9) != 0)
                    dismiss();
            }
        });

        show(comp, x, y);
    }

    /**
     * Guards dismiss so -1 is reported at most once per menu.
     */
    boolean dismissed = false;

    private void dismiss() {
        if (dismissed)
            return;

        dismissed = true;
        onItemSelected(-1);
        setVisible(false);
    }

    ActionListener itemListener = new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
            String cmd = ((JMenuItem)e.getSource()).getText();

            // There is no break after a match, so items with equal text each trigger
            // onItemSelected, one call per matching index.
            for (int i = 0; i < items.length; i++) {
                if (items[i].toString().equals(cmd))
                    onItemSelected(i);
            }
        }
    };
}
