/*
 * Extends the workbench FilteredTree so that filter changes are handled by FilterRefreshJob.
 * textChanged records whether the new text only extends the previous one, then restarts that job.
 * The job reads filterNarrowed, patternFilter, the tree composite and the redeclared protected
 * methods. The superclass creates the job through doCreateRefreshJob, and refreshJob must exist
 * before textChanged runs.
 */
package com.raldefen.realfire.internal.view.explorer;

import com.raldefen.common.core.utils.Dtils;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.eclipse.ui.progress.WorkbenchJob;

/** FilteredTree whose refresh job expands the explorer nodes that match the filter. */
public class ExplorerFilteredTree extends FilteredTree {
  PatternFilter patternFilter;
  private String lastFilterText;
  boolean filterNarrowed;
  private Job refreshJob;

  public ExplorerFilteredTree(
      Composite parent, int treeStyle, PatternFilter filter, boolean useNewLook) {
    super(parent, treeStyle, filter, useNewLook);
    this.patternFilter = filter;
    setQuickSelectionMode(true);
  }

  private boolean quickSelectionMode = true;

  @Override
  protected void textChanged() {
    // Narrowed when there was no earlier text, when the earlier text was the placeholder message,
    // or when the new text extends it. For example, "acc" to "acco" is narrowed, while "acco" to
    // "ac" is not, which makes the job collapse the tree first.
    filterNarrowed =
        lastFilterText == null
            || lastFilterText.equals(WorkbenchMessages.FilteredTree_FilterMessage)
            || getFilterString().startsWith(lastFilterText);
    lastFilterText = getFilterString();
    // Cancelling before scheduling restarts the delay, so fast typing leads to one refresh after
    // the last keystroke.
    refreshJob.cancel();
    refreshJob.schedule(getRefreshJobDelay());
  }

  @Override
  public void setInitialText(String text) {
    // The argument is ignored; the prompt is always this fixed text.
    super.setInitialText("type here to filter objects (at least 3 chars)");
  }

  @Override
  protected WorkbenchJob doCreateRefreshJob() {
    // The reference is kept because textChanged cancels and reschedules this same job.
    refreshJob = new FilterRefreshJob(this, "Refresh Filter");
    refreshJob.setSystem(true);
    return (WorkbenchJob) refreshJob;
  }

  public void setQuickSelectionMode(boolean enabled) {
    this.quickSelectionMode = enabled;
  }

  // Redeclared so that the refresh job, in this package, may call them.
  @Override
  protected String getFilterString() {
    return super.getFilterString();
  }

  @Override
  protected String getInitialText() {
    return super.getInitialText();
  }

  @Override
  protected void updateToolbar(boolean visible) {
    super.updateToolbar(visible);
  }

  @Override
  protected void updateTreeSelection(boolean setFocus) {
    super.updateTreeSelection(setFocus);
  }

  /**
   * Gives the job, in this package, access to the protected treeComposite so it can suspend redraw
   * on it.
   */
  Composite getTreeComposite() {
    return treeComposite;
  }

  /** Re-applies the current filter text, if there is any. */
  public void refreshFilter() {
    // Blank filter text skips the refresh entirely.
    if (!Dtils.isBlank(this.getFilterString())) textChanged();
  }
}
