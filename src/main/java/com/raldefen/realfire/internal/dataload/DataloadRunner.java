/*
 * Starts a dataload run by checking the dataload, resolving its data sources and launching an
 * external dataloader jar as a separate Java process. startNewRun drives the whole sequence. It
 * first runs the connection checks and an optional user confirmation. It then collects the sources
 * and attaches Salesforce session details and Google account details to them. Finally it writes
 * JSON files for the sources, the run record and the options. Those file paths go to the child
 * process as command-line arguments, and the run file is handed to DataloadStatusMonitor, which
 * polls it for progress. A failed launch or a non-zero exit is recorded by writing an error status
 * into that same run file.
 */
package com.raldefen.realfire.internal.dataload;

import com.raldefen.realfire.internal.settings.DebugSettings;
import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.network.NetworkConfig;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.dataloader.common.model.DataSource;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadNotifications;
import com.raldefen.dataloader.common.model.DataloadOptions;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.dataloader.common.model.StepSourceMode;
import com.raldefen.realfire.internal.common.AppInfo;
import com.raldefen.realfire.internal.common.widgets.DataloadWarningDialog;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.raldefen.realfire.internal.dataaccounts.AccountRegistry;
import com.raldefen.realfire.internal.dataaccounts.GoogleAuthService;
import com.raldefen.realfire.internal.dmljobs.model.DmlJob;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.logging.ErrorLogger;
import com.raldefen.realfire.internal.logging.Logger2;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.update.DataloaderUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.preferences.ProxyProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public  class DataloadRunner {

    private static final Logger2 log = new Logger2(DataloadRunner.class.getName());


    /**
     * Every check here runs before the sources file is written, and a failed check throws
     * BusinessException or UserCanceledException. The run-file save, the launch and the monitor
     * registration all happen inside the job created by Utils.createJob. The returned DataloadRun
     * is the object built by createRun.
     */
    public DataloadRun startNewRun(
            DataloadStatusMonitor dataloadStatusMonitor,
            DmlJob dmlJob,
            Dataload dataload,
            RunOptions runOptions) {
        ErrorLogger.INSTANCE.trace("DataloadService.startNewRun");

        // Checks the connection targeted by the first active modifying step. connectSources then
        // preloads every Salesforce connection used by active steps.
        prepareConnection(dataload);
        connectSources(dataload);
        // The confirmation dialog is skipped for silent runs, dry runs and DML runs. Only an
        // interactive real run can be cancelled at this point.
        if(!runOptions.isSilent() && !runOptions.isDryRun() && !runOptions.isDml()) {
            if(!confirmSfdcChanges(dataload)) {
                throw new UserCanceledException();
            }
        }
        // 1. Collect and login to sources
        if (dataload.getSteps().isEmpty()) {
            throw new BusinessException("Dataload [" + dataload.getName() + "] doesn't have any steps!");
        }
        // Reached when steps exist but none is active. For example, a dataload with two steps that
        // are both inactivated ends here, because findAny finds nothing.
        if (!dataload.getSteps().stream().filter(s -> s.isActive()).findAny().isPresent()) {
            throw new BusinessException("All Steps in the Dataload [" +
                    dataload.getName() + "] are inactivated. Please activate at least one step and try again.");
        }
        // Sources are gathered and then enriched in place. Salesforce entries get session details,
        // and Google Sheet entries get an account id and a credentials folder. Either stage throws
        // if a named account or connection is missing.
        List<DataSource> dataSources = collectSources(dataload);
        dataSources = loginSfdc(dataSources);
        dataSources = checkGoogleAccounts(dataSources);

        // 2. Check dataload binaries exist
        File dataloaderJar = new File(DataloaderUtils.getJarPath());
        // The jar is checked before the sources file is written and before the run is created, so
        // a missing jar stops the run with no new sources or run file.
        if (!dataloaderJar.exists()) {
            throw new BusinessException("Dataloader jar file doesn't exist at path "
                    + Dtils.getAbsolutePath(dataloaderJar) +
                    ". Please download dataloader and try again.");
        }

        // 3. dataload info to configs
        File dataloadInfoFile = getDataloadInfoFile(dataload, runOptions);
        File dataloadSourcesFile = writeDataSourcesFile(dataload, dataSources);
        // The run exists only in memory here. getRunFile persists it inside the job.
        DataloadRun dataloadRun = createRun(dataload, runOptions);

        Utils.createJob("Starting new run", monitor -> {
            // Saving the run first yields the path that the DML job, the child process and the
            // status monitor all share.
            File dataloadRunFile = getRunFile(dataload, dataloadRun, runOptions);
            // A DML job is linked to the run id and the normalized run-file path before the
            // process starts. The update is then broadcast with Dml_Updated.
            if(dmlJob != null) {
                dmlJob.setDataloadRunId(dataloadRun.getId());
                dmlJob.setDataloadRunFile(Dtils.normalizeFilePath(dataloadRunFile.getAbsolutePath()));
                EventService.INSTANCE.publish(EventType.Dml_Updated, dmlJob);
            }
            // 4. Start the dataloader
            launchProcess(dataload, dataloadRun, dataloadInfoFile,
                    dataloadSourcesFile, dataloadRunFile, runOptions.isDebug(), runOptions.getCallback());
            // launchProcess has already been called whatever shouldLaunch says; the flag only
            // decides whether the run is tracked. A plain run without a DML job is announced with
            // DataloadRun_Added, while DML runs report through Dml_Updated.
            if(runOptions.shouldLaunch()) {
                DataloadService.instance.restartRunMonitorIfStopped();
                dataloadStatusMonitor.addItem(dmlJob, dataload, dataloadRun, Dtils.getAbsolutePath(dataloadRunFile));
                if (dmlJob == null) {
                    EventService.INSTANCE.publish(EventType.DataloadRun_Added, dataloadRun);
                }
            }
        });

        return dataloadRun;
    }


    /**
     * Folder precedence: an explicit folder from the options comes first, then the DML dataloads
     * dir for DML runs, then the general dataloads dir. For example, a DML run with a blank folder
     * resolves to getDmlDataloadsDir().
     */
    private File getDataloadInfoFile(Dataload dataload, RunOptions runOptions) {
        String folder = runOptions.getFolder();
        if(Dtils.isBlank(folder) && runOptions.isDml()) {
            folder = WorkspaceManager.instance.getDmlDataloadsDir();
        }
        if(Dtils.isBlank(folder)) {
            folder = WorkspaceManager.instance.getDataloadsDir();
        }
        return new File(DataloadService.instance.dataloadInfoFile(folder, dataload.getId()));
    }

    /**
     * Returns true to proceed. Only active data-copy or import steps count as modifying. Their
     * target connections are deduplicated by name, and names that don't resolve are dropped. The
     * dialog appears only if at least one of those connections has confirmDataloads set, yet the
     * message lists all of them. The first connection in the list is passed to the dialog, and a
     * dialog result of zero means continue.
     */
    private boolean confirmSfdcChanges(Dataload dataload) {
        List<DataloadStep> modifiers = dataload.getSteps().stream().filter(s -> (s.getType().isDataCopy() || s.getType().isImportType())
                && s.isActive()).collect(Collectors.toList());
        if(modifiers.isEmpty()) {
            return true;
        }
        List<SalesforceConnection> sfdcConns = modifiers.stream().map(s -> getStepConnectionName(s))
                .distinct()
                .map(ConnectionService.INSTANCE::findByName)
                .filter(c->c != null)
                .collect(Collectors.toList());
        if(!sfdcConns.stream().filter(s -> s.isConfirmDataloads()).findAny().isPresent()) {
            return true;
        }

        String msg = "The Dataload [" + dataload.getName() + "] you are about to run, has one or more steps which modifies Salesforce data in "
            + sfdcConns.stream().map(SalesforceConnection::getName).collect(Collectors.toSet()) + ". Once modified, "
            + "unless you have backup, it cannot be reverted.\n\nAre you sure you want to continue?";
       SalesforceConnection conn = Dtils.firstOrNull(sfdcConns);
       return Utils.isZero(Utils.openDialogForResult(new DataloadWarningDialog(Utils.getModalShell(), conn,
               "Continue with Dataload?", msg)));
    }

    /**
     * DML steps act on their input connection and other steps act on their output. A non-DML step
     * without an output yields null.
     */
    private String getStepConnectionName(DataloadStep s) {
        if (s.getType().isDml()) {
            return s.getInput().getName();
        }
        return s.getOutput() != null ? s.getOutput().getName() : null;
    }

    /**
     * Each Salesforce input and output of an active step is looked up with requireByName and
     * preloaded. A connection used by several steps is preloaded once per use.
     */
    private void connectSources(Dataload dataload) {
        dataload.getSteps().stream().filter(s->s.isActive()).forEach(step -> {
            if (step.getInput() != null && step.getInput().getUrlObj().isSfdc()) {
                ConnectionService.INSTANCE.requireByName(step.getInput().getUrlObj().getName()).preload();
            }
            if (step.getOutput() != null && step.getOutput().getUrlObj().isSfdc()) {
                ConnectionService.INSTANCE.requireByName(step.getOutput().getUrlObj().getName()).preload();
            }
        });
    }

    /**
     * Checks, via checkNotReadonly, only the connection of the first active import or data-copy
     * step. That is the input for a DML step and the output otherwise. With no such step, nothing
     * is checked.
     */
    private void prepareConnection(Dataload dataload) {
        Optional<DataloadStep> step = dataload.getSteps().stream()
                .filter(s -> s.isActive()
                        && (s.getType().isImportType() || s.getType().isDataCopy()))
                .findFirst();
        if (!step.isPresent()) {
            return;
        }

        String name = null;
        DataloadStep firstStep = step.get();
        if (firstStep.getType().isDml()) {
            name = firstStep.getInput().getUrlObj().getName();
        } else {
            name = firstStep.getOutput().getUrlObj().getName();
        }
        ConnectionService.INSTANCE.requireByName(name).checkNotReadonly();

        return;
    }

    /**
     * saveRun writes the run and returns its path, which becomes the run file passed to the
     * dataloader and the monitor.
     */
    private File getRunFile(Dataload dataload, DataloadRun dataloadRun, RunOptions options) {
        String path = DataloadService.instance.saveRun(dataload, dataloadRun, options);
        return new File(path);
    }

    /**
     * The run number comes from DataloadService for this dataload and these options, and the id
     * comes from Utils.uniqueTimestamp. The default notification emails and Slack webhook are
     * copied from preferences only when notifications are requested.
     */
    private DataloadRun createRun(Dataload dataload, RunOptions runOptions) {
        DataloadRun dataloadRun = new DataloadRun().setDataload_id(dataload.getId());
        dataloadRun.setRun_num(DataloadService.instance.nextRunNumber(dataload, runOptions));
        dataloadRun.setId(Utils.uniqueTimestamp());
        dataloadRun.setDry_run(runOptions.isDryRun());
        dataloadRun.setEnv(DebugSettings.INSTANCE.getEnvironment());
        if(runOptions.isWithNotifications()) {
            DataloadNotifications notifications = new DataloadNotifications();
            notifications.setEmails(Preferences.getNotificationDefaultEmails());
            notifications.setSlack_webhook_url(Preferences.getNotificationsDefaultSlackUrl());
            dataloadRun.setDefault_notifications(notifications);
        }
        return dataloadRun;
    }

    /**
     * Groups the sources by type string and then by name, giving the JSON shape dataSources → type
     * → name → source, next to a network block. A name seen twice under the same type keeps the
     * last entry. For example, a step that reads connection A followed by a step that writes A
     * leaves a single entry for A, whose mode is output.
     */
    private File writeDataSourcesFile(Dataload dataload, List<DataSource> dataSources) {
        HashMap<String, Map<String, DataSource>> dataSourceMap = new HashMap<>();
        dataSources.forEach(source -> {
            Map<String, DataSource> dss = dataSourceMap.get(source.getType().toString());
            if (dss == null) {
                dss = new HashMap<>();
                dataSourceMap.put(source.getType().toString(), dss);
            }
            dss.put(source.getName(), source);
        });

        // Proxy settings fall back to an empty NetworkConfig when none is configured. The
        // ignore-certificate preference is applied in either case.
        NetworkConfig networkInfo = Dtils.firstNotNull(ProxyProvider.INSTANCE.getProxyInfo(), new NetworkConfig());
        networkInfo.setIgnoreCertErrors(Preferences.isIgnoreCertErrors());
        Map<String, Object> sourcesMap = Dtils.mapOf("dataSources", dataSourceMap,
                "network", networkInfo);

        // The path depends only on the dataload id, so each run of the same dataload rewrites this
        // file.
        String path = WorkspaceManager.instance.getTempDir() + "/dataloader-configs/dataload-" +
                dataload.getId() + "/dataload-datasources.json";
        JsonMapper.INSTANCE.writeFile(path, JsonMapper.INSTANCE.toJsonUnchecked(sourcesMap));

        return new File(path);
    }


    /**
     * Mutates each Salesforce source in place and returns the same list. getSession throws when
     * the named connection doesn't exist. The session id, partner URL and org type are stored as
     * string properties, which are later written to the sources file.
     */
    private List<DataSource> loginSfdc(List<DataSource> dataSources) {

        ConnectionService service = ConnectionService.INSTANCE;

        dataSources.stream().filter(src -> src.getType().isSfdc()).forEach(src -> {
            SalesforceConnection conn = service.findByName(src.getName());
            SfdcSession sfdcSession = getSession(src.getName(), conn);
            src.setString("session_id", sfdcSession.getSessionId());
            src.setString("server_url", sfdcSession.getPartnerUrl());
            src.setString("org_type", sfdcSession.getOrgType().toString());
        });

        return dataSources;
    }

    /**
     * Both failures throw before any property is set on the failing source. These failures are an
     * unknown account name and an account with no user info from GoogleAuthService.
     */
    private List<DataSource> checkGoogleAccounts(List<DataSource> dataSources) {

        dataSources.stream().filter(src -> src.getType().isGsheet()).forEach(source -> {
            DataAccount ds = AccountRegistry.instance.findByName(source.getName());
            if(ds == null) {
                throw new BusinessException("Google Account not found for [" + source.getName() + "]!");
            }
            if(GoogleAuthService.instance.getUserInfo(ds.getId()) == null) {
                throw new BusinessException("Google Account [" + ds.getName() + "] is not " +
                        "authorized. Please goto Data Accounts view, open the said Data Account and authorize it.");
            }

            // set account id and credentials path
            source.setString("gsheet_ds_id", ds.getId());
            source.setString("gsheet_creds_dir", WorkspaceManager.instance.getGauthDir());
        });

        return dataSources;
    }

    /**
     * conn is the result of findByName. A null there means the dataload names a connection that
     * isn't registered.
     */
    private SfdcSession getSession(String name, SalesforceConnection conn) {
        if(conn == null) {
            throw new BusinessException("Salesforce connection [" + name +
                    "] doesn't exist but is referred in the Dataload configuration");
        }

        return conn.getSession();
    }

    /**
     * Visits every step, active or not, adding its input and then its output. toDataSource drops
     * null sources, sources without a URL and file sources. Duplicates are kept here and collapse
     * later in writeDataSourcesFile.
     */
    private List<DataSource> collectSources(Dataload dataload) {
        List<DataSource> sources = new ArrayList<>();
        dataload.getSteps().stream().forEach(s -> {
            DataSource toAdd = toDataSource(s.getInput(), StepSourceMode.input);
            if (toAdd != null) sources.add(toAdd);
            toAdd = toDataSource(s.getOutput(), StepSourceMode.output);
            if (toAdd != null) sources.add(toAdd);
        });
        return sources;
    }

    /**
     * getUrl() is tested before getUrlObj(), so a source with no URL returns null without touching
     * the URL object.
     */
    private DataSource toDataSource(StepSource src, StepSourceMode mode) {
        if (src == null || src.getUrl() == null || src.getUrlObj().isFile())
            return null;

        DataSource ds = new DataSource();
        ds.setType(src.getType());
        ds.setName(src.getUrlObj().getName());
        ds.setMode(mode);

        return ds;
    }

    /**
     * Builds the java command for the dataloader jar and runs it inside a job, waiting for the
     * process to end. A non-zero exit or a thrown error is written into the run file. The callback
     * runs after a non-zero exit too, but not after an exception.
     */
    private void launchProcess(Dataload dataload, DataloadRun dataloadRun, File dataloadInfoFile,
                               File dataloadSourcesFile, File dataloadRunFile, boolean debug,
                               Consumer<DataloadRun> callback) {
        // Ensures a monitor is running before the process can start updating the run file.
        DataloadService.instance.restartRunMonitorIfStopped();

        // The dataloader's log file sits in the run file's folder.
        String outfile = dataloadRunFile.getParent() + "/" + "raldefen-dataload-run.log";
        String dataloaderBinary = DataloaderUtils.getJarPath();
        // Flags gated on the Java version become empty strings when they don't apply, and the
        // isNotBlank filter removes them. On Java 11, for example, the --add-modules and
        // --add-opens arguments stay while --illegal-access is dropped; below 9, all four are
        // dropped. Building this list also writes a new options file.
        List<String> execArgs = Dtils.listOf(System.getProperty("java.home") + "/bin/java",
                DataloaderUtils.getJavaMajorVersion() >= 16 ? "--illegal-access=permit" : "",
                DataloaderUtils.getJavaMajorVersion() >= 9 ? "--add-modules=ALL-SYSTEM" : "",
                DataloaderUtils.getJavaMajorVersion() >= 9 ? "--add-opens" : "",
                DataloaderUtils.getJavaMajorVersion() >= 9 ? "java.base/java.lang=ALL-UNNAMED" : "",
                "-jar", dataloaderBinary,
                "--dataloader.dataloadUrls=" + Dtils.getAbsolutePath(dataloadInfoFile)
                        + "," + Dtils.getAbsolutePath(dataloadSourcesFile),
                "--dataloader.dataloadRunUrl=" + Dtils.getAbsolutePath(dataloadRunFile),
                "--logging.file=" + outfile,
                "--dataloader.optionsUrl=" + writeOptionsFile(debug)
        ).stream().filter(s -> StringUtils.isNotBlank(s)).collect(Collectors.toList());


        ProcessBuilder processBuilder = new ProcessBuilder(execArgs);
        // The child process runs with the run file's folder as its working directory.
        processBuilder.directory(dataloadRunFile.getParentFile());
        // stderr is merged into stdout and goes to raldefen-dataload-run.out next to the run file.
        // That file's contents are quoted in failure messages.
        processBuilder.redirectErrorStream(true);
        File processOutErr = new File(dataloadRunFile.getParentFile(), "raldefen-dataload-run.out");
        processBuilder.redirectOutput(ProcessBuilder.Redirect.to(processOutErr));

        // The joined command is reused in the start log and in both error messages.
        String commandLine = execArgs.stream().collect(Collectors.joining(" "));
        log.info("Starting the Dataload [" + dataload.getName() + "] with command " + commandLine);
        Utils.createJob("Running the Dataload [" + dataload.getName() + "]", monitor -> {
            try {
                Process process = processBuilder.start();
                process.waitFor();
                // exitValue is read only after waitFor has returned.
                int exitCode = process.exitValue();
                if (exitCode != 0) {
                    String msg = "Dataloader process is terminated with non-successful exit code " + exitCode +
                            ".\n\nCommand: " + commandLine + ".\n\n" +
                            "Output: " + Dtils.readFile(processOutErr);
                    writeError(dataloadRunFile, msg);
                }
                if (callback != null) {
                    callback.accept(dataloadRun);
                }
            } catch (Throwable ex) {
                // Any throwable, including one from starting the process or reading its output, is
                // logged and written into the run file, so the monitor sees an error status.
                String msg = "Error while starting the dataloader " + ex.toString() + ".\n\nCommand: " + commandLine + ".\n\n" +
                        "Output: " + Dtils.readFile(processOutErr);
                ErrorLogger.INSTANCE.error(msg, ex);
                writeError(dataloadRunFile, msg);
            }
        });
    }

    /**
     * Merges into the run file's existing JSON when the file exists and starts from an empty map
     * otherwise. If the status is already "error" (case-insensitive), the existing status and
     * message are kept, so the first recorded error wins.
     */
    private void writeError(File dataloadRunFile, String msg) {
        Map json;
        if(dataloadRunFile.exists()) {
            json = JsonMapper.INSTANCE.toObject(Dtils.readFile(dataloadRunFile));
        } else {
            json = new HashMap();
        }
        if(!TypeUtils.toString(json.get("status")).equalsIgnoreCase("error")) {
            json.put("status", "error");
            json.put("message", msg);
        }

        JsonMapper.INSTANCE.toJson(dataloadRunFile, json);
    }

    /**
     * Writes a new temp JSON file on each launch and returns its normalized path for
     * --dataloader.optionsUrl. The file holds the environment, installation id, edition, app
     * version, license key and debug flag.
     */
    private String writeOptionsFile(boolean debug) {
        DataloadOptions options = new DataloadOptions()
                .setEnv(DebugSettings.INSTANCE.getEnvironment().name())
                .setEnvId(LicenseService.INSTANCE.getInstallationId())
                .setRealfireEdition(LicenseService.INSTANCE.getEdition()
                        .name()).setRealfireVersion(AppInfo.VERSION_STRING)
                .setLicenseKey(LicenseService.INSTANCE.getLicenseKey())
                .setDebug(debug);

        File optionsFolder = Dtils.createTempFile("realfire-dataloader-options", ".json");

        JsonMapper.INSTANCE.writeFile(optionsFolder.getAbsolutePath(), options);
        return Dtils.normalizeFilePath(optionsFolder.getAbsolutePath());
    }
}
