/*
 * Renders filter list entries. A null value renders as a separator, and any other value uses the
 * default label rendering with an icon chosen by its type.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

import com.valvonex.core.UiUtils;

final class ItemCellRenderer extends DefaultListCellRenderer {
	    
      /**
       * One separator instance is shared and returned for every null value.
       */
      private Component emptyComponent =
        new SeparatorComponent();
	    
      private Icon noneIcon =
        AnnotationFrame2.iconForState("None", this);

      private Icon userIcon =
        UiUtils.loadIcon("user16.gif",
		    		this);

      private AnnotationListPanel owner;
	    
	    ItemCellRenderer(AnnotationListPanel owner) {
      }
	    
			@Override
			public final Component getListCellRendererComponent
          (JList list,
           Object value,
           int index,
           boolean isSelected,
           boolean cellHasFocus)
      {
        if (value == null) {
	    	return emptyComponent;
			}

        super.getListCellRendererComponent
              (list, value, index, isSelected, cellHasFocus);
	    	  // Filter expressions show their toString text. Status filters get the icon for their
	    	  // status, user filters the user icon, and other filters the "None" icon.
	    	  if (value instanceof FilterExpression) {
            FilterExpression e =
          (FilterExpression) value;
	        setText(e.toString());
		  if (value instanceof StatusFilter) {
            setIcon(AnnotationFrame2.iconForState
            (((StatusFilter) value).getStatus(), this));
          }
		  else if (value instanceof UserFilter) {
            setIcon(userIcon);
          }
		  else {
            setIcon(noneIcon);
          }
        }
		else {
      // not user name or status
          setIcon
          (noneIcon);
        }
	    	  return this;
      }
    }
