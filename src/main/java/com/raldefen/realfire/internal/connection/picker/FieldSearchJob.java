/*
 * Background job that filters one sobject's fields against a text pattern and hands the matching
 * list to a callback. run first waits until at least 250 ms have passed since the job was built.
 * It then streams details.getFields() through matches, and passes the result to the callback
 * through Utils.acceptInUiThread.
 */
package com.raldefen.realfire.internal.connection.picker;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.sfsql.utils.WildCardCompare;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class FieldSearchJob extends Job {
  private String filterText;
  /**
   * Set once at construction, so the wait in run is measured from when the job was created, not
   * from when it starts running.
   */
  private long startTime = System.currentTimeMillis();
  private Consumer<List<SobjectField>> onResults;
  private SobjectDetails details;

  public FieldSearchJob(
      SobjectDetails details,
      String filterText,
      Consumer<List<SobjectField>> onResults) {
    super("Searching for Fields...");
    this.details = details;
    this.filterText = filterText;
    this.onResults = onResults;
  }

  @Override
  protected IStatus run(IProgressMonitor monitor) {
    // Wait briefly so that quick successive keystrokes settle before searching
    while (startTime + 250 > System.currentTimeMillis()) {
      // Sleeps come in 200 ms steps: a job built at t=0 and started at t=10 wakes at about 210, is
      // still short of 250, and sleeps again to about 410.
      Dtils.sleepMs(200);
    }

    long searchStartTime = System.currentTimeMillis();
    List<SobjectField> matched = details.getFields().stream().filter(o -> matches(o))
        .collect(Collectors.toList());
    Utils.acceptInUiThread(onResults, matched);

    if (startTime > searchStartTime) {
      run(monitor);
    }

    return Status.OK_STATUS;
  }

  private boolean matches(SobjectField f) {
    // A null or blank filter keeps every field. Otherwise the lowercased name is tried first, then
    // the lowercased label, against the trimmed, lowercased filter, and a hit on either is enough.
    if (Dtils.isNotBlank(filterText)) {
      if (WildCardCompare.matches(f.getName().toLowerCase(), filterText.toLowerCase().trim())) {
        return true;
      }

      if (WildCardCompare.matches(f.getLabel().toLowerCase(), filterText.toLowerCase().trim())) {
        return true;
      }
      return false;
    } else {
      return true;
    }
  }

}
