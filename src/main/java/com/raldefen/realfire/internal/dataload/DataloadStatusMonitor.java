/*
 * Polls the run files of launched dataloads from a background Eclipse job and turns their changes
 * into application events. Runs are registered by run-file path through addItem or addRun. Each
 * pass re-reads every registered file and publishes an update. A path is unregistered once its run
 * reports finished, its file disappears, or it stays unreadable for too long. A finished run also
 * has its output paths added to recent files and its API usage counts passed to ApiUsageService.
 * With nothing to watch, the job ends itself after several idle passes.
 */
package com.raldefen.realfire.internal.dataload;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.realfire.internal.connection.ApiUsageService;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.dataload.model.DataloadMonitorItem;
import com.raldefen.realfire.internal.dmljobs.model.DmlJob;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.logging.Logger2;
import com.raldefen.realfire.internal.recent.RecentFilesManager;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class DataloadStatusMonitor extends Job {
    private static final Logger2 log = new Logger2(DataloadStatusMonitor.class.getName());

    /**
     * Keyed by run-file path. A concurrent map lets addItem register runs while a pass is
     * iterating the keys.
     */
    private ConcurrentMap<String, DataloadMonitorItem> items = new ConcurrentHashMap<>();

    private EventService eventBroker = EventService.INSTANCE;

    private Thread monitorThread;

    /**
     * Counts consecutive passes that found no items; any non-empty pass resets it to zero.
     */
    private int idleChecks = 0;

    private boolean running = true;

    public DataloadStatusMonitor() {
        super("Dataload Run Status Monitor");
        setPriority(LONG);
        // A system job doesn't appear in the Eclipse progress UI.
        setSystem(true);
    }

    /**
     * All three conditions must hold: no exit has been flagged, run() has started, and its thread
     * is still alive.
     */
    public boolean isMonitoring() {
        return running && monitorThread != null && monitorThread.isAlive();
    }

    public void setItems(ConcurrentMap<String, DataloadMonitorItem> items) {
        this.items = items;
    }

    public ConcurrentMap<String, DataloadMonitorItem> getItems() {
        return items;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        // Records the job thread so that stopMonitor can interrupt it.
        monitorThread = Thread.currentThread();
        log.info("Starting Dataload Status Monitoring");

        while(!monitor.isCanceled()) {
            try {
                // Finished paths are collected first and removed only after the scan, so each path
                // is checked once per pass. A path whose check throws is logged and kept, and the
                // scan goes on.
                List<String> completed = new ArrayList<>();
                try {
                    items.keySet().forEach(path -> {
                        try {
                            if(isRunFinished(path)) {
                                log.info("Run completed and hence stopping the monitoring of " + path);
                                completed.add(path);
                            }
                        } catch (Throwable ex) {
                            Utils.logError(ex);
                        }
                    });
                    completed.forEach(path -> {
                        items.remove(path);    // remove completed runs
                    });
                } catch (Throwable ex) {
                    Utils.logError(ex);
                }
                // An empty map sleeps 30 s per pass, and the job exits on the sixth consecutive
                // empty pass, when idleChecks reaches 6. That is roughly 150 s of sleeping with no
                // runs. A non-empty pass polls again after 2 s.
                if(items.isEmpty()) {
                    idleChecks++;
                    if(idleChecks > 5) {
                        monitor.setCanceled(true);
                        log.info("No dataloads are running so exiting the run monitor");
                        running = false;
                        return Status.OK_STATUS;
                    }
                    Dtils.sleepSecs(30);
                } else {
                    idleChecks = 0;
                    Dtils.sleepSecs(2);
                }
            } catch (Throwable ex) {
                // The outer catch keeps the loop alive after an unexpected error.
                Utils.logError(ex);
            }
        }

        log.info("Exiting the DataloadService Run status monitor");
        running = false;

        return Status.OK_STATUS;
    }

    /**
     * Returns true when the path should be unregistered. Events for an existing, readable file are
     * published on every call, not only at the end.
     */
    private boolean isRunFinished(String path) {
        if(!Dtils.isValidFile(path)) {
            log.info("Dataload Run file not found so concluding it as run completed");
            return true;
        }
        DataloadMonitorItem item = items.get(path);
        DataloadRun run = WorkspaceManager.instance.readJson(path, DataloadRun.class);
        if (run == null) {
            // A failed read is retried on later passes, and the count is compared before it is
            // incremented. Starting from zero, failures 1 to 31 retry and the 32nd consecutive
            // failure ends monitoring, about a minute at the 2 s interval.
            if(item.getReadErrors() > 30) {
                log.info("Dataload Run file could not be read upto configured attempts of 30 tries so concluding the run as finished");
                return true;
            }
            item.setReadErrors(item.getReadErrors() + 1);
            return false;   // Needs to retry
        } else {
            // A successful read clears the error count and publishes an update, through the DML
            // job when there is one.
            item.setReadErrors(0);   // reset
            item.setDataloadRun(run);
            if(item.getDmlExecution() == null) {
                eventBroker.publish(EventType.DataloadRun_Updated, item.getDataloadRun());
            } else {
                eventBroker.publish(EventType.Dml_Updated, item.getDmlExecution());
            }
            // notify status
        }

        // process the run to check for api usage
        if(run.getStatus().isFinished()) {
            // add all datasets to recent files lists
            RecentFilesManager.INSTANCE.addPaths(DataloadService.instance.getOutputUrls(run));
            updateApiUsage(run);    // updates api usage
            if(item.getDmlExecution() == null) {
                eventBroker.publish(EventType.DataloadRun_Completed, item.getDataloadRun());
            } else {
                eventBroker.publish(EventType.Dml_Updated, item.getDmlExecution());
            }
            log.info("Dataload run status shows as finished so concluding it as finished " + run.getStatus());
            return true;
        }
        return false;
    }

    /**
     * api_usage maps a connection name to a map of API key to count. Counts are cast to Long and
     * narrowed to int, and names with no matching connection are skipped.
     */
    private void updateApiUsage(DataloadRun run) {
        Map api = run.getApi_usage();
        if(api == null) {
            return;
        }
        Set keys = api.keySet();
        for (Object key : keys) {
            SalesforceConnection conn = ConnectionService.INSTANCE.findByName(key.toString());
            if(conn == null) {
                continue;
            }
            Map connApiMap = (Map) api.get(key);
            Set connApiKeys = connApiMap.keySet();
            for(Object apiKey : connApiKeys) {
                ApiUsageService.instance.recordApiUsage(conn, apiKey.toString(), ((Long) connApiMap.get(apiKey)).intValue());
            }
        }
    }

    public void addRun(Dataload dataload, DataloadRun dataloadRun, String runFile) {
        addItem(null, dataload, dataloadRun, runFile);
    }

    /**
     * Registering the same run-file path again replaces the earlier item.
     */
    public void addItem(DmlJob dml, Dataload dataload, DataloadRun dataloadRun, String runFile) {
        DataloadMonitorItem item = new DataloadMonitorItem()
                .setDataload(dataload)
                .setDataloadRun(dataloadRun)
                .setDmlExecution(dml);
        items.put(runFile, item);
    }

    /**
     * Interrupts the job thread only while monitoring, then pauses 50 ms.
     */
    public void stopMonitor() {
        if(isMonitoring()) {
            monitorThread.interrupt();
            Dtils.sleepMs(50); // take a breather
        }
    }
}
