/*
 * Keeps a DocumentVersionPanel in step with view changes. setIndex stores the new status and
 * refreshes history only when it crosses between tool status (an active tool mode or 9) and any
 * other. apply refreshes unless a commit is pending, and the no-argument apply clears the version
 * links.
 */
package com.valvonex.bitmapview.client;

final class HistoryPanelListener extends ViewAdjuster {

  private DocumentVersionPanel panel;

    HistoryPanelListener(DocumentVersionPanel panel) {
	    this.panel = panel;
    }

      @Override
      public final void setIndex(int index) {
	      boolean tool = (ToolModes.isActive(panel.status) ||
	        panel.status == 9);
	      boolean newTool = (ToolModes.isActive(index) ||
	        index == 9);
	      boolean changed = (tool != newTool);
	      panel.status = index;
	      if (changed) {
	        panel.refreshHistory(false);
	      }
      }

      @Override
      public final void apply(boolean commitPending) {
	      if (!commitPending) {
	        panel.refreshHistory(false);
	      }
      }

      @Override
      public final void apply() {
	      panel.clearVersionLinks();
      }
    }
