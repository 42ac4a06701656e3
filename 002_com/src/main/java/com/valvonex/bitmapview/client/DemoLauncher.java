/*
 * Builds sample filter choices and opens a modal FilterDialog on them so the editor can run on its
 * own. The choices map lists, per FilterTypeChoice, the filters a row may offer: one UserFilter
 * per sample user, six StatusFilters, and for each user an ItemFilter with no status followed by
 * one per status. Closing the dialog exits the process through DialogCloseListener.
 */
package com.valvonex.bitmapview.client;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JFrame;

final class DemoLauncher implements Runnable {
    
  public final void run() {
      Object[] users = new Object[] {"User 1", "User 2", "User 3", "User 4"};
      
      HashMap choices = new HashMap();
      
      ArrayList userChoices = new ArrayList();

      for (int i = 0; i < users.length; i++) {
            userChoices.add(new UserFilter((String) users[i]));
      }

      choices.put(FilterTypeChoice.AUTHOR, userChoices);

      ArrayList statusChoices = new ArrayList();
      
      statusChoices.add(new StatusFilter(null));
      
      for (int i = 0; i < 5; i++) {
        // (i+1) % 5 visits indexes 1, 2, 3, 4 and then 0, so the first status name is listed last.
        statusChoices.add(new StatusFilter(Annotation.statusNames[(i+1) % 5]));
      }
      
      choices.put(FilterTypeChoice.REVIEW_STATE, statusChoices);

      ArrayList authorStatusChoices = new ArrayList();
      
      for (int i = 0; i < users.length; i++) {
          // Each user gets a null-status entry first, then five entries in the same 1, 2, 3, 4, 0
          // order.
          authorStatusChoices.add(new ItemFilter(null, (String) users[i]));                    
          
          for (int j = 0; j < 5; j++) {
                authorStatusChoices.add(new ItemFilter(Annotation.statusNames[(j+1) % 5], (String) users[i]));
          }        
      }
      
      choices.put(FilterTypeChoice.AUTHOR_REVIEW_STATE, authorStatusChoices);
      
      try {
          // The dialog is modal, so setVisible below blocks until it closes; renderer and listener
          // are passed as null.
          FilterDialog dialog = new FilterDialog(new JFrame(), true,
                                                 choices,
                                                 new NamedFilterNode("Custom...", null),
                                                 null,
                                                 null);
          dialog.addWindowListener(new DialogCloseListener(this));
          dialog.setVisible(true);
      }
      catch (Exception x) {
          x.printStackTrace();
      }
  }
}
