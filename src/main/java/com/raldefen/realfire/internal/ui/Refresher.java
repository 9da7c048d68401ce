/*
 * Runs one user task at a time, either inside a progress indicator built on a parent control or as
 * a job, and rejects new requests while one is in flight. A busy flag claimed by compareAndSet
 * guards entry, and each run's token lets only the latest run release it. cancel and dispose reach
 * the live task through the stored monitor; after dispose, task failures are logged instead of
 * rethrown.
 */
package com.raldefen.realfire.internal.ui;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.raldefen.realfire.internal.view.soqlresult.ProgressIndicator;

/**
 * Implementation class to run any operation in background thread by displaying progress indicator.
 * Only one task at a time.
 */
public class Refresher {

  private static final Logger logger =
      LoggerFactory.getLogger("com.raldefen.realfire.internal.utils.Refresher");

  /**
   * Claimed atomically by both run methods; released by cancel or by the owning run's finally.
   */
  private AtomicBoolean busy = new AtomicBoolean();

  private boolean disposed;

  private ProgressIndicator resultView;
  private IProgressMonitor progressMonitor;

  /** Identifies the most recently started run; only that run's finally block releases busy. */
  private volatile Object currentRun;

  public void cancel() {
    if (progressMonitor != null) progressMonitor.setCanceled(true);
    if (resultView != null) {
      Utils.disposeControl(resultView);
    }
    // Freeing busy here lets a new run start at once; the token check stops the cancelled run's
    // finally from releasing it.
    busy.set(false);
  }

  public void run(Composite parent, String msg, Consumer<IProgressMonitor> c) {
    if (!busy.compareAndSet(false, true)) {
      Utils.logStatusError("Previous action is still in progress! Please try again later.");
      return;
    }
    final Object token = new Object();
    currentRun = token;

    resultView = Utils.createProgressIndicator(parent, msg, monitor -> {
      try {
        progressMonitor = monitor;
        // If the monitor is already cancelled on entry, the task is skipped, yet finally still
        // releases busy.
        if (!monitor.isCanceled()) c.accept(monitor);
      } catch (Throwable e) {
        if (disposed) {
          logger.warn("Widget is disposed so ignoring error thrown " + e.toString());
        } else {
          throw e;
        }
      } finally {
        // Clears busy, even on failure, unless a newer run has started, so a failed task never
        // blocks later runs.
        if (currentRun == token) {
          busy.set(false);
          progressMonitor = null;
        }
      }
    }, null);
  }

  public void dispose() {
    disposed = true;
    if (progressMonitor != null) progressMonitor.setCanceled(true);
  }

  public boolean isBusy() {
    return busy.get();
  }

  public void run(String msg, Consumer<IProgressMonitor> c) {
    if (!busy.compareAndSet(false, true)) {
      Utils.logStatusError("Previous action is still in progress! Please try again later.");
      return;
    }

    final Object token = new Object();
    currentRun = token;

    Utils.createJob(msg, (IProgressMonitor monitor) -> {
      try {
        progressMonitor = monitor;
        c.accept(monitor);
      } catch (Exception e) {
        if (disposed) {
          logger.warn("Widget is disposed so ignoring error thrown " + e.toString());
        } else {
          throw e;
        }
      } finally {
        if (currentRun == token) {
          busy.set(false);
          progressMonitor = null;
        }
      }
    });
  }
}
