/*
 * Filters a list of sobject summaries on a background job and passes the matches to a consumer on
 * the UI thread. The job is marked as a system job, so Eclipse keeps it out of the progress views.
 * A blank filter lets every summary through. Otherwise the filter is lower-cased and trimmed, and
 * a summary matches when its lower-cased name fits the wildcard pattern, or its label does when it
 * has one.
 */
package com.raldefen.realfire.internal.connection.picker;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.sfsql.utils.WildCardCompare;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Background job that filters sobjects by wildcard text on name or label and hands the matches to
 * the UI thread.
 */
public class SobjectSearchJob extends Job {
  private List<SobjectSummary> summaries;
  private String filterText;
  private Consumer<List<SobjectSummary>> onResults;

  public SobjectSearchJob(List<SobjectSummary> summaries, String filterText,
      Consumer<List<SobjectSummary>> onResults) {
    super("Searching for Objects...");
    this.summaries = summaries;
    this.filterText = filterText;
    this.onResults = onResults;
    setSystem(true);
  }

  @Override
  protected IStatus run(IProgressMonitor monitor) {
    List<SobjectSummary> matched = summaries.stream().filter(this::matches).collect(Collectors.toList());
    // The callback runs on the UI thread, so it can update widgets with the result.
    Utils.acceptInUiThread(onResults, matched);
    return Status.OK_STATUS;
  }

  private boolean matches(SobjectSummary s) {
    if (Dtils.isBlank(filterText)) {
      return true;
    }
    // Recomputed for each summary, since matches is called once per element.
    String filter = filterText.toLowerCase().trim();
    return WildCardCompare.matches(s.getName().toLowerCase(), filter)
        || (s.getLabel() != null && WildCardCompare.matches(s.getLabel().toLowerCase(), filter));
  }
}
