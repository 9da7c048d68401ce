/*
 * UI-thread job that ExplorerFilteredTree schedules on each filter change. It hands the filter
 * text to the pattern filter and, with redraw suspended, refreshes the viewer. Before refreshing
 * it collapses expanded top-level items unless the filter only narrowed. It then expands matching
 * items depth first, within a budget of about one screenful of rows plus a 200 ms deadline. The
 * finally block restores the top item and selection and turns redraw back on for every exit path,
 * including cancellation.
 */
package com.raldefen.realfire.internal.view.explorer;

import com.raldefen.realfire.internal.view.explorer.model.ExplorerChildField;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerConnection;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerFields;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerObject;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerParentField;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerSearchSettings;
import com.raldefen.realfire.ui.preferences.Preferences;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.progress.WorkbenchJob;

class FilterRefreshJob extends WorkbenchJob {
  FilterRefreshJob(ExplorerFilteredTree filteredTree, String name) {
    super(name);
    this.filteredTree = filteredTree;
  }

  private boolean updateSelection = true;
  final ExplorerFilteredTree filteredTree;

  @Override
  public IStatus runInUIThread(IProgressMonitor monitor) {

    // A disposed tree ends the job without touching any widget.
    if (filteredTree.getViewer().getControl().isDisposed()) return Status.CANCEL_STATUS;

    String text = filteredTree.getFilterString();
    if (text == null) {
      return Status.OK_STATUS;
    }
    Tree tree = filteredTree.getViewer().getTree();
    TreeItem[] selection = tree.getSelection();
    ISelection previousSelection = null;
    // When the text equals the placeholder prompt, the pattern is set to null, which
    // ExplorerPatternFilter stores as "" so every node shows.
    boolean initial = filteredTree.getInitialText() != null && filteredTree.getInitialText().equals(text);
    if (initial) filteredTree.patternFilter.setPattern(null);
    else if (text != null) {
      // only set pattern if they've passed characters to match
      filteredTree.patternFilter.setPattern(text);
      // The selection is saved only for real filter text, and the finally block restores it.
      previousSelection = filteredTree.getViewer().getSelection();
    }
    // Redraw is suspended on the tree composite when there is one, so scrollbars do not jump while
    // items change.
    Control redrawControl =
        filteredTree.getTreeComposite() != null
            ? filteredTree.getTreeComposite()
            : filteredTree.getViewer().getControl();
    try {
      redrawControl.setRedraw(false);
      // don't want the user to see updates that will be made to the tree
      // we are setting redraw(false) on the composite to avoid dancing
      // scrollbar
      if (!filteredTree.filterNarrowed) {
        // collapse all
        TreeItem[] items = filteredTree.getViewer().getTree().getItems();
        // When the text was shortened or replaced, expanded top-level items are collapsed, so
        // expansion from the previous filter does not linger.
        for (TreeItem item : items) {
          if (item.getExpanded()) {
            filteredTree.getViewer().setExpandedState(item.getData(), false);
          }
        }
      }
      // expand elements based on matches
      filteredTree.getViewer().refresh(true);

      // Matches are expanded only for non-empty, non-placeholder text; otherwise the toolbar is
      // hidden.
      if (text.length() > 0 && !initial) {
        TreeItem[] items = filteredTree.getViewer().getTree().getItems();
        // The budget is the number of visible rows. For example, a 400 pixel tall tree with 20
        // pixel items gives 20.
        int nItemsToExpand =
            filteredTree.getViewer().getTree().getBounds().height
                / filteredTree.getViewer().getTree().getItemHeight();

        boolean cancelled = false;
        // Deadline for the expansion walk, 200 ms from now.
        long start = 200 + System.currentTimeMillis();
        // A one-element array lets every recursive call decrement the same counter.
        int cnt[] = {nItemsToExpand};
        if (items.length > 0) {
          if (this.expandMatchingItems(items, monitor, start, cnt)) {
            cancelled = true;
          }
        }
        filteredTree.updateToolbar(true);
        // The finally block still runs before the cancel status is returned.
        if (cancelled) return Status.CANCEL_STATUS;
      } else {
        filteredTree.updateToolbar(false);
      }

    } finally {
      TreeItem[] items = filteredTree.getViewer().getTree().getItems();
      if (items.length > 0) {
        // With nothing selected, the tree scrolls back to its first item.
        if (filteredTree.getViewer().getTree().getSelectionCount() == 0) {
          filteredTree.getViewer().getTree().setTopItem(items[0]);
        }
      }
      if (updateSelection) filteredTree.updateTreeSelection(false);
      if (previousSelection != null) {
        // The earlier selection is restored, and the tree scrolls to its first selected item.
        filteredTree.getViewer().setSelection(previousSelection);
        items = filteredTree.getViewer().getTree().getSelection();
        if (items != null && items.length > 0)
          filteredTree.getViewer().getTree().setTopItem(items[0]);
      }
      redrawControl.setRedraw(true);
    }
    return Status.OK_STATUS;
  }

  /**
   * Returns true when the walk stopped early. Each visited item uses one unit of cnt; while units
   * remain, the deadline is ignored. For example, with cnt 20 the first 21 items (counter values
   * 20 down to 0) are always processed, and from the 22nd item on the walk stops once the deadline
   * has passed. A cancelled monitor stops it at any item.
   */
  private boolean expandMatchingItems(TreeItem[] items, IProgressMonitor monit, long start, int[] cnt) {
    boolean cancelled = false;
    for (int i = 0; !cancelled && i < items.length; i++) {
      TreeItem item = items[i];
      boolean b = cnt[0]-- >= 0;
      if (monit.isCanceled() || (!b && System.currentTimeMillis() > start)) {
        cancelled = true;
        return cancelled;
      }
      Object elem = item.getData();
      if (elem == null) continue;

      boolean doSearch = true;
      // Search settings are read again for every item.
      ExplorerSearchSettings searchSettings = Preferences.getExplorerSearchSettings();

      // Disconnected connections, objects whose children are not yet present and relationship
      // nodes are not expanded, so the walk does not open them.
      if (elem instanceof ExplorerConnection) {
        if (!((ExplorerConnection) elem).getConnection().isConnected()) doSearch = false;
      } else if (elem instanceof ExplorerObject) {
        if (((ExplorerObject) elem).getChildrenWithoutCheck() == null)
          doSearch = false;
      } else if (elem instanceof ExplorerParentField || elem instanceof ExplorerChildField) {
        doSearch = false;
      }

      // The fields group node is left closed when field search is off.
      if (elem instanceof ExplorerFields && !searchSettings.isSearchFields()) {
        doSearch = false;
      }

      if ((elem instanceof ExplorerParentField || elem instanceof ExplorerChildField)
          && !searchSettings.isSearchRels()) {
        doSearch = false;
      }

      if (doSearch) {
        // Expanding first makes the viewer create the child items that getItems returns below.
        if (!item.getExpanded()) filteredTree.getViewer().setExpandedState(elem, true);

        TreeItem[] children = item.getItems();
        if (children.length > 0) {
          // A cancelled result from the recursion also ends this loop, so cancellation reaches the
          // top call.
          cancelled = expandMatchingItems(children, monit, start, cnt);
        }
      }
    }
    return cancelled;
  }
}
