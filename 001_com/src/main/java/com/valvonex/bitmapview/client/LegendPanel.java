/*
 * Builds a legend panel from a vector of legend entries. Each entry becomes one GridBagLayout row
 * of four labels: a color swatch icon, the grantee's icon and label, the annotation type text, and
 * the entry name. A single GridBagConstraints object is reused and adjusted before each add, since
 * GridBagLayout keeps its own copy per component. A trailing filler label takes all spare vertical
 * space so the rows stay packed at the top.
 */
package com.valvonex.bitmapview.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/** LegendPanel can be used to display annotation colors and grantee icons and names
  * in the context of a legend
  */
public final class LegendPanel extends JPanel
{
    /**
     * creates a LegendPanel
     */
    public LegendPanel( Vector legend )
    {
        setLayout( new GridBagLayout() );
        setBorder( new EmptyBorder( new Insets( 3, 1, 1, 1 ) ) );

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.ipadx = 6;
        constraints.ipady = 6;
        // Every label, the filler included, gets 6 pixels of internal padding and is anchored left
        // within its cell.
        constraints.anchor = GridBagConstraints.WEST;

        // layout each legend entry
        //
        for ( int i = 0; i < legend.size(); i++ ) {
            LegendEntry entry = (LegendEntry)legend.get( i );

            // annotation color
            //
            JLabel annoColor = new JLabel();
            annoColor.setIcon( IconFactory.createIcon( entry.color, this ) );
            annoColor.setText( "" );
            annoColor.setToolTipText( entry.getColorTooltip() );
            annoColor.setVerifyInputWhenFocusTarget( false );
            annoColor.setVerticalAlignment( SwingConstants.TOP );
            constraints.weightx = 0.0;
            constraints.gridwidth = 1;
            add( annoColor, constraints );

            // avatar
            //
            JLabel label = new JLabel();
            label.setIcon( IconFactory.createIcon( entry.grantee.getIconKey(), this ) );
            label.setText( entry.grantee.getLabel() );
            label.setToolTipText( entry.grantee.getTooltip() );
            label.setVerifyInputWhenFocusTarget( false );
            label.setVerticalAlignment( SwingConstants.TOP );
            constraints.weightx = 0.0;
            constraints.gridwidth = 1;
            add( label, constraints );

            // Annotation Type
            //
            JLabel amLabel = new JLabel();
            // The annotation type's toString supplies both the visible text and the tooltip, and
            // this label keeps the weightx 0 and gridwidth 1 set for the avatar just above.
            amLabel.setText( entry.annotationType.toString() );
            amLabel.setToolTipText( entry.annotationType.toString() );
            amLabel.setVerifyInputWhenFocusTarget( false );
            amLabel.setVerticalAlignment( SwingConstants.TOP );
            add( amLabel, constraints );

            // name
            //
            JLabel nameLabel = new JLabel();
            nameLabel.setText( entry.name );
            nameLabel.setToolTipText( entry.name );
            nameLabel.setVerifyInputWhenFocusTarget( false );
            nameLabel.setVerticalAlignment( SwingConstants.TOP );
            // Only the name column takes horizontal weight, so extra width goes to it, and
            // REMAINDER ends the row so the next entry's swatch starts a new one.
            constraints.weightx = 1.0;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            add( nameLabel, constraints );
        }

        // glue
        JLabel filler = new JLabel( "  " );
        // Reset the weight and width left over from the last name label; with an empty legend this
        // filler is the only component added.
        constraints.weightx = 0.0;
        constraints.weighty = 1.0;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.VERTICAL;
        add( filler, constraints );
    }
}
