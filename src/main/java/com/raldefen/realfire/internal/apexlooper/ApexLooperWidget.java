/*
 * Runs an Apex script again and again against a chosen connection, and can fill each run with
 * values from one row of a CSV input file. The Run button starts a job in runLooper. It loops
 * until the set count is reached, the input rows run out, an error occurs (unless
 * continue-on-error is on) or the run is cancelled. Each pass goes through executeApex, which can
 * retry, then writes the debug log to the console and can save it to a directory. The worker job
 * and the UI share the counters and the running/waitingBetweenRuns flags, and every console or
 * toolbar update goes through Utils.runInUiThread. At the end a summary is logged, and Slack or
 * email notices go out according to the notification settings.
 */
package com.raldefen.realfire.internal.apexlooper;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.DelayState;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.csv.CsvContent;
import com.raldefen.common.csv.CsvUtils;
import com.raldefen.dataloader.common.formula.FormulaService;
import com.raldefen.dataloader.common.internal.FormulaServiceImpl;
import com.raldefen.dataloader.common.model.DataloadNotifications;
import com.raldefen.dataloader.common.notification.email.EmailService;
import com.raldefen.dataloader.common.notification.email.model.SendEmailRequest;
import com.raldefen.dataloader.common.notification.slack.SlackService;
import com.raldefen.dataloader.common.notification.slack.model.SlackAttachment;
import com.raldefen.dataloader.common.notification.slack.model.SlackRequest;
import com.raldefen.dataloader.common.restclient.RestClientOptions;
import com.raldefen.realfire.internal.apexlooper.model.ApexLooperSettings;
import com.raldefen.realfire.internal.common.ColoredTextArea;
import com.raldefen.realfire.internal.common.widgets.EditorLanguage;
import com.raldefen.realfire.internal.common.widgets.ResizableSplitPane;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.TextMateViewer;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.ConnectionComboPicker;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.ExecuteApexResponse;
import com.raldefen.realfire.internal.debuglogs.DebugLogParser;
import com.raldefen.realfire.internal.debuglogs.model.DebugLog;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.ExecutionHistoryService;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.apexeditor.ApexExecutionConsoleLogType;
import com.raldefen.realfire.ui.editor.apexeditor.DebugLogLevelsDialog;
import com.raldefen.realfire.ui.editor.apexeditor.model.DebugLogLevels;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.preferences.ProxyProvider;
import com.github.underscore.$;
import com.github.underscore.Function;
import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The panel's connection is kept in step through setConnection each time the picker selection
 * changes.
 */
public class ApexLooperWidget extends ConnectionPanel {
  private static final Logger LOG = LoggerFactory
      .getLogger("com.raldefen.realfire.internal.apexlooper.ApexLooperWidget");
  /**
   * Static, so one parser is shared by every widget instance.
   */
  private static DebugLogParser debugLogParser = new DebugLogParser();
  private Toolbar toolBar;
  private ToolItem runItem;
  private Label statusLabel;
  /**
   * Loaded once from the "apexlooper.settings" preference, then replaced and saved back only when
   * the settings dialog is accepted.
   */
  private ApexLooperSettings settings = Preferences.getJson("apexlooper.settings",
      ApexLooperSettings.class);
  /**
   * True from a confirmed Run until the finally block of runLooper; updateRunButton and
   * openLoopSettings branch on it.
   */
  private boolean running;
  /**
   * Set when the loop starts; overallStatusText measures elapsed time, delays included, from here.
   */
  private long startTime;
  private boolean waitingBetweenRuns;
  /**
   * Cleared on each Run attempt and set only by the catch in runLooper, so the final status shows
   * "Completed with Error" only for a thrown failure, not for failed Apex responses.
   */
  private Throwable lastError;
  /**
   * Fed back into Dtils.getDelay on each wait so the next delay can depend on the previous state;
   * reset at the start of every run.
   */
  private DelayState delayState;
  /**
   * The set loop count, or the number of input rows when the count is zero or below and a file is
   * given; with neither it stays at the set value.
   */
  private int loopTotal;
  /**
   * Raised at the start of each pass, so during a pass it holds that pass's number, and at the end
   * it holds how many passes began.
   */
  private int loopCount;
  private int errorCount;
  /**
   * Monitor of the current job, kept so cancelExecution and dispose can reach it; null until the
   * first run.
   */
  private IProgressMonitor progressMonitor;

  private ConnectionComboPicker connectionSelector;
  private DebugLogLevels logLevels = Preferences.getLooperDebugLogLevels();
  private TextMateViewer scriptEditor;
  private ColoredTextArea consoleText;
  private FormulaService formulaService = new FormulaServiceImpl();
  private SalesforceConnection selectedConnection;
  private String initialScript;
  private SlackService slackService;
  private EmailService emailService;
  private Toolbar logToolBar;

  /**
   * Gets the title text "Apex Looper - <connection name>" whenever a non-null connection is
   * selected.
   */
  private Consumer<String> outputConsumer;

  public ApexLooperWidget(Composite parent, SalesforceConnection connection, String script,
      Consumer<String> onConnectionSelected) {
    super(parent, connection);
    this.selectedConnection = connection;
    this.initialScript = script;
    this.outputConsumer = onConnectionSelected;
    // Must come before the final onConnectionSelected call, because it creates connectionSelector.
    createToolBar(this);
    createWrapper(this);
    createScriptEditor(this);

    RestClientOptions restOptions = new RestClientOptions()
        .setNetworkConfig(ProxyProvider.INSTANCE.getProxyInfo());
    slackService = new SlackService(restOptions);
    emailService = new EmailService(null, restOptions);

    // Pushes the picker's starting selection through the same path as a user change, so the panel
    // connection and the title consumer are set from the start.
    onConnectionSelected(connectionSelector.getSelectedConnection());
  }

  /**
   * Adds the wrapping summary label below the toolbar and fills it from the current settings.
   */
  private void createWrapper(Composite composite) {
    statusLabel = new Label(composite, SWT.WRAP);
    statusLabel.setLayoutData(Utils.grabHorizontalGridData());

    updateStatus();
  }

  /**
   * Builds the one-line summary from the settings. For example, a count of 0 and no file gives
   * "Run below script till end of the input file, with delay of … ms between runs", and a count of
   * 5 with file x.csv gives "Run below script 5 times, … , loading input from file [x.csv]".
   */
  private void updateStatus() {
    StringBuilder b = new StringBuilder();

    b.append("Run below script");
    if (settings.getLoopCount() <= 0) {
      b.append(" till end of the input file,");
    } else {
      b.append(" " + settings.getLoopCount() + " times,");
    }
    b.append(String.format(" with delay of %s ms between runs",
        settings.getBetweenRunDelaySettings().toString()));

    if (settings.getInputFile() != null) {
      b.append(String.format(", loading input from file [%s]", settings.getInputFile()));
    }

    statusLabel.setText(b.toString());
    // The panel is laid out again because the wrapped label can change height when its text
    // changes.
    this.layout();
  }

  /**
   * Shows Stop or Run and one of four status texts, chosen by running, waitingBetweenRuns and
   * lastError. For loopCount 3, loopTotal 10 and errorCount 1 while executing, it shows "Executing
   * Loop# 3 of 10 (1 errors)...".
   */
  private void updateRunButton() {
    // The worker calls this through runInUiThread, including from its finally block, which can run
    // after the widget is gone, so a disposed item is skipped.
    if (runItem.isDisposed()) {
      return;
    }
    String progressText = loopProgressText();
    if (running) {
      runItem.setImage(UIResources.getImage("icons2/suspend.png;icons2/suspend_dark.png"));
      runItem.setText("Stop");
      if (waitingBetweenRuns) {
        toolBar.showStatus("Completed " + progressText + ". Waiting for Run delay...");
      } else {
        toolBar.showStatus("Executing Loop# " + progressText + "...");
      }
    } else {
      runItem.setImage(UIResources.getImage("icons2/Execute.png;icons2/Execute_dark.png"));
      runItem.setText("Run");
      if (lastError != null) {
        toolBar.showStatus("Completed with Error " + progressText);
      } else {
        toolBar.showStatus("Completed " + progressText);
      }
    }

  }

  /**
   * Splits the area vertically, with the script editor on top and the console panel with its log
   * toolbar below, at weights 1 to 4.
   */
  private void createScriptEditor(Composite composite) {
    ResizableSplitPane mainSash = new ResizableSplitPane(composite, SWT.VERTICAL);

    scriptEditor = new TextMateViewer(mainSash, false, false);
    // Uses the script passed to the constructor when it is not blank, else the last saved script,
    // else an empty string.
    String script = Dtils
        .emptyIfNull(Dtils.firstNotBlank(initialScript, Preferences.getString("apexlooper.script")));
    scriptEditor.setTextForLanguage(EditorLanguage.apex, script);

    // Saves the script at most once per 1000 ms pause in typing rather than on every keystroke.
    // The read of the editor is pushed to the UI thread whichever thread the debounced call fires
    // on.
    Function func = $.debounce(() -> {
      Utils.runInUiThread(() -> {
        Preferences.setString("apexlooper.script", scriptEditor.getContent());
      });
      return null;
    }, 1000);
    scriptEditor.addModifyListener(Utils.createModifyListener((e) -> {
      func.apply();
    }));

    SubscribedPanel consolePanel = new SubscribedPanel(mainSash);
    logToolBar = new Toolbar(consolePanel);
    logToolBar.addTextItem("access_read.png", "View Log in Editor", "View Logs in a full editor where it can searched for", this::viewLog);
    logToolBar.addTextItem("Clear Log", "Clear the logs", this::clearLog);
    // Opens the save-logs directory from the current settings, which may not be set.
    logToolBar.addTextItem("icons2/menu-open.png;icons2/menu-open_dark.png", "Open Logs Dir", "Open dir where debug logs are stored, if specified in the settings", () -> Utils.openPath(settings.getSaveLogsDir()));
    logToolBar.addSeparator();
    logToolBar.finish();

    consoleText = new ColoredTextArea(consolePanel, SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);

    mainSash.applyWeights(1, 4);
  }

  /**
   * Writes the trimmed console text to a temp file, or shows a warning on the log toolbar when the
   * console is blank.
   */
  private void viewLog() {
    String text = consoleText.getText().trim();
    if (StringUtils.isNotBlank(text)) {
      Utils.writeTempFile("apexLooper-consoletext", text);
    }
    else {
      logToolBar.showWarning("There is no log text to view");
    }
  }

  private void clearLog() {
    consoleText.clearText();
  }

  private void createToolBar(Composite wrapper) {
    this.toolBar = new Toolbar(wrapper);

    this.connectionSelector = new ConnectionComboPicker(toolBar);
    // Selects the connection given to the constructor, if any, before the listener is attached.
    if (this.selectedConnection != null) {
      connectionSelector.setSelectedConnection(this.selectedConnection);
    }
    connectionSelector.setSelectionListener((connection) -> onConnectionSelected(connection));
    this.toolBar.addControlItem(connectionSelector, 200);
    this.toolBar.addSeparator();

    this.toolBar.addButton("Loop Settings", null, this::openLoopSettings);
    this.toolBar.addTextItem("log_levels.gif", "Log Levels",
        "Sets the log levels to be used for script execution", () -> openLogLevelsDialog());
    this.toolBar.addSeparator();
    this.runItem = this.toolBar.addButton("Run",
        "Runs the selected or all of specified script according to loop settings", () -> toggleExecution());
    this.toolBar.addSeparator();
    this.toolBar.finish();
  }

  private void onConnectionSelected(SalesforceConnection connection) {
    this.selectedConnection = connection;
    this.setConnection(selectedConnection);
    if (outputConsumer != null && connection != null) {
      outputConsumer.accept("Apex Looper - " + connection.getName());
    }
  }

  /**
   * A zero return from the dialog means it was accepted. The new levels are saved and used by
   * executeApex on later runs.
   */
  private void openLogLevelsDialog() {
    DebugLogLevelsDialog dialog = new DebugLogLevelsDialog(Utils.getModalShell(), logLevels);
    if (Utils.isZero(dialog.open())) {
      logLevels = dialog.getLogLevels();
      Preferences.setLooperDebugLogLevels(logLevels);
    }
  }

  /**
   * When running, a confirmed Stop clears running and cancels the monitor. When idle, it checks
   * the connection, the readonly confirmation and a non-blank script, then starts the job.
   * Declining either question returns without touching the button.
   */
  private void toggleExecution() {
    if (running) {
      if (Utils.askQuestion("Stop looper?", "Are you sure you want to stop loop execution?")) {
        running = false;
        cancelExecution();
        this.toolBar.showStatus("\nCancel Requested....");
      } else {
        return;
      }
    } else {
      // The job keeps this object for the whole run, so picking another connection later does not
      // change the connection captured here.
      SalesforceConnection connection = connectionSelector.getSelectedConnectionCopy();
      if (connection == null) {
        this.toolBar.showWarning("Please select a connection to execute the Apex Script.");
        return;
      }

      // A readonly connection still runs, but only after the user confirms the warning.
      if (connection.isReadonlyAllowed()) {
        String message = "Connection [" + connection.getName()
            + "] is marked as Readonly. The Apex you are trying execute could modify the the data in the org.\n\n"
            + "Are you sure you want to go ahead and execute Apex?";
        if (!Utils.askQuestion("Connection Readonly", message)) {
          return;
        }
      }

      String script = getScriptText();
      lastError = null;

      if (StringUtils.isBlank(script)) {
        this.toolBar.showWarning("Please enter Apex Script to be executed.");
        this.scriptEditor.focusControl();
        return;
      } else {
        // Marks any earlier job's monitor as cancelled before the new job starts.
        cancelExecution();

        toolBar.showStatus("Starting the Execution...");
        Utils.createJob("Apex Looper Execution",
            (notifier) -> runLooper(connection, script, notifier));
        // Set after the job is created, so updateRunButton just below shows Stop.
        running = true;
      }
    }
    updateRunButton();
  }

  /**
   * Only sets the flag. The worker stops where it checks isCanceled: at the top of each pass,
   * right after executeApex returns, and between retry attempts.
   */
  private void cancelExecution() {
    if (progressMonitor != null) {
      progressMonitor.setCanceled(true);
    }
    logError("Cancel Requested...");
  }

  private void runLooper(SalesforceConnection connection, String script,
      IProgressMonitor progressMonitor) {
    // Stored so that cancelExecution and dispose act on this job's monitor.
    this.progressMonitor = progressMonitor;
    this.selectedConnection = connection;
    Utils.runInUiThread(() -> consoleText.clearText());

    try {
      // All counters and the delay state are reset here, so each run starts fresh even on a reused
      // widget.
      CsvContent inputFile = null;
      int inputFileRowIndex = 0;
      loopTotal = settings.getLoopCount();
      errorCount = 0;
      loopCount = 0;
      startTime = System.currentTimeMillis();
      delayState = new DelayState();

      if (settings.getInputFile() != null) {
        inputFile = CsvUtils.readFile(settings.getInputFile());
        // With a file and a count of zero or below, the total becomes the row count. For example,
        // 4 rows gives loopTotal 4.
        if (loopTotal <= 0) {
          loopTotal = inputFile.getRecords().size();
        }
      }

      // The first pass waits this long, only when the value is above zero, and without checking
      // for cancellation.
      if (settings.getBeforeRunDelay() > 0) {
        Utils.runInUiThread(() -> {
          toolBar.showStatus("Waiting for initial delay of " + settings.getBeforeRunDelay() + " ms");
        });
        Dtils.sleepMs(settings.getBeforeRunDelay());
      }

      while (!progressMonitor.isCanceled()) {
        String errorMessage = "";
        // Raised before execution so the log and status lines show the number of the pass in
        // progress.
        loopCount++;

        Utils.runInUiThread(() -> {
          updateRunButton();
        });

        if (settings.isClearConsole()) {
          Utils.runInUiThread(() -> consoleText.clearText());
        }

        logOutput("---------------------------------------------------");
        logInfo(Utils.formatDatetimePreference(ZonedDateTime.now()) + ": [" + connection.getName()
            + "] " + "Executing Loop# " + loopProgressText() + "...");
        String contextScript = script;

        // The row at inputFileRowIndex supplies the values, and its variables and the final script
        // are echoed to the console.
        if (inputFile != null) {
          Record record = inputFile.getRecords().get(inputFileRowIndex);
          logInfo("Input Variables:\n" + record.getValuesMap() + "\n");
          contextScript = substituteVariables(script, record);
          logInfo("Script:\n" + contextScript + "\n");
        }

        long s = System.currentTimeMillis();

        // History stores both the template script and the substituted script for this pass.
        if (this.settings.isCaptureHistory()) {
          ExecutionHistoryService.instance.addItem(connection.getName(), script, contextScript);
        }

        ExecuteApexResponse response = executeApex(connection, contextScript);
        long executionMs = System.currentTimeMillis() - s;

        // Returning here still runs the finally block, so the summary and the completion notice
        // are still produced after a cancel.
        if (progressMonitor.isCanceled()) {
          return;
        }

        ApexExecutionConsoleLogType logType = Preferences.getApexEditorConsoleLogType();
        DebugLog debugLogInfo = response.getDebugLog();

        // With clear-console on, the log body is not echoed, because the console is cleared each
        // pass. Saving is separate. For connection "dev", pass 3 gives
        // "apex-dev-loop3-<timestamp>-apex.log".
        if (debugLogInfo != null && debugLogInfo.getFile() != null) {
          if (!settings.isClearConsole()) {
            if (logType.isUserDebug()) {
              logOutput(debugLogParser.parseLogFile(debugLogInfo.getFile(), null, this.progressMonitor)
                  .getUserDebugLog(null));
            } else {
              logOutput(Files.toString(debugLogInfo.getFile(), StandardCharsets.UTF_8));
            }
          }
          if (settings.isSaveLogs() && settings.getSaveLogsDir() != null) {
            File saveLogsDir = new File(settings.getSaveLogsDir());
            Dtils.copyFile(debugLogInfo.getFile(),
                new File(saveLogsDir,
                    "apex-" + connection.getName() + "-loop" + loopCount + "-" + Utils
                        .formatFileTimestamp(ZonedDateTime.now()) + "-apex.log"));
          }
        } else if (response.isCompiled()) {
          logWarning("Salesforce didn't return any debug log!");
        }

        if (response.isCompiled() && response.isSuccess()) {
          // Success
        } else {
          if (StringUtils.isNotBlank(response.getCompileProblem())) {
            errorMessage += response.getCompileProblem() + " at line " + response.getLine()
                + " column " + response.getColumn();
          }
          if (StringUtils.isNotBlank(response.getExceptionMessage())) {
            errorMessage += "\n\n" + response.getExceptionMessage();
          }
          if (StringUtils.isNotBlank(response.getExceptionStackTrace())) {
            errorMessage += "\n\n" + response.getExceptionStackTrace();
          }
          errorMessage = errorMessage.trim();

          // The error notice is sent for every failed response through runWithProgress, whether or
          // not errorMessage ended up with text.
          connection.runWithProgress("Apex Looper Notification...",
              (e) -> notifyError(loopCount, settings.getLoopCount(), response));

        }

        // errorCount and the red error lines depend only on errorMessage having text, not on the
        // response flags alone.
        if (StringUtils.isNotBlank(errorMessage)) {
          errorCount++;
        }

        final String completionMessage = StringUtils.isBlank(errorMessage)
            ? "\n" + Utils.formatDatetimePreference(ZonedDateTime.now()) + ": [" + connection.getName()
            + "] " + "Completed Loop# " + loopProgressText() + " in " + executionMs
            + "ms"
            : "\n" + Utils.formatDatetimePreference(ZonedDateTime.now()) + ": [" + connection.getName()
                + "] " + "Completed Loop# " + loopProgressText()
                + " with Error in " + executionMs + "ms";

        if (StringUtils.isNotBlank(errorMessage)) {
          logError("Execution Error: " + errorMessage);
          logError(completionMessage);

          // Leaves the loop at the first error unless continue-on-error is set; the finally block
          // still reports and notifies.
          if (!settings.isContinueOnError()) {
            break;
          }
        } else {
          logSuccess(completionMessage);
        }

        inputFileRowIndex++;

        // Count mode applies when the configured count is above zero. The input rows wrap to the
        // first row, so a count larger than the file reuses rows. For example, 3 rows with a count
        // of 5 use rows 0, 1, 2, 0, 1. A count of zero or below stops after the last row, or runs
        // until cancelled or stopped by an error when there is no file.
        if (settings.getLoopCount() > 0) {
          if (loopCount >= settings.getLoopCount()) {
            break;
          }
          if (inputFile != null && inputFileRowIndex >= inputFile.getRecords().size()) {
            inputFileRowIndex = 0;
          }
        } else {
          if (inputFile != null && inputFileRowIndex >= inputFile.getRecords().size()) {
            break;
          }
        }

        // Reached only when another pass follows, so there is no wait after the last pass.
        waitBetweenRuns();
      }
    } catch (Throwable ex2) {
      // Catches anything, including a CSV read failure or an exception rethrown after the last
      // retry. The error is kept for the final status and shown in the console.
      lastError = ex2;
      LOG.error("Apex Looper Execution Error", ex2);
      String msg = "Execution Error: " + ex2.getMessage();
      logError(msg);
    } finally {
      // Marking the monitor cancelled here means dispose later sees no job in progress. The
      // summary and the completion notice run on every exit path.
      running = false;
      progressMonitor.setCanceled(true);
      Utils.runInUiThread(() -> updateRunButton());

      reportOverallStatus();
      notifyCompletion(loopCount, settings.getLoopCount(), errorCount);
    }
  }

  /**
   * With retries set, a compiled but failed response or a thrown exception is retried after 5 s,
   * up to retryAttempts extra calls. For 2, that is at most 3 calls. A successful or uncompiled
   * response returns at once. After the last try, the failed response is returned or the exception
   * is rethrown. If the first try throws and the job is then cancelled, null comes back, but
   * runLooper checks isCanceled before reading the response.
   */
  private ExecuteApexResponse executeApex(SalesforceConnection connection, String script) {
    ExecuteApexResponse response = null;

    if (settings.getRetryAttempts() > 0) {
      int tryCount = 0;
      boolean cancelled = false;
      do {
        tryCount++;
        try {
          response = connection.executeApex(script, logLevels, false);
          if (response.isCompiled() && !response.isSuccess()) {
            if (tryCount > settings.getRetryAttempts()) {
              cancelled = true;
              break;
            }
            logError("Attempt " + tryCount + " of " + settings.getRetryAttempts()
                + ": Error executing apex [" + response.getExceptionMessage()
                + "]. Going to retry after delay of 5s");
            Dtils.sleepMs(5 * 1000);
          } else {
            cancelled = true;
            break;
          }
        } catch (Exception e) {
          if (tryCount > settings.getRetryAttempts()) {
            throw e;
          } else {
            logError("Attempt " + tryCount + " of " + settings.getRetryAttempts()
                + ": Error executing apex [" + e.getMessage()
                + "]. Going to retry after delay of 5s");
            Dtils.sleepMs(5 * 1000);
          }
        }
        if (progressMonitor.isCanceled()) {
          cancelled = true;
          break;
        }
      } while (!cancelled);
    } else {
      response = connection.executeApex(script, logLevels, false);
    }

    return response;
  }

  /**
   * Does nothing unless notify-on-error is set. It deep-clones the settings so that applyDefaults
   * fills empty fields from the global notification preferences without changing the looper
   * settings. Slack and email are sent independently, each only when its target is not blank.
   */
  private void notifyError(int loopCount, int loopTotal, ExecuteApexResponse apexResponse) {
    if (!settings.getNotificationSettings().isNotify_on_error()) {
      return;
    }

    DataloadNotifications notificationSettings = JsonMapper.INSTANCE
        .deepClone(settings.getNotificationSettings());
    notificationSettings.applyDefaults(Preferences.getNotificationSettings());

    if (StringUtils.isNotBlank(notificationSettings.getSlack_webhook_url())) {
      sendErrorSlack(notificationSettings.getSlack_webhook_url(), loopCount, loopTotal,
          apexResponse);
    }
    if (StringUtils.isNotBlank(notificationSettings.getEmails())) {
      sendErrorEmail(notificationSettings.getEmails(), loopCount, loopTotal, apexResponse);
    }

  }

  /**
   * Same flow as notifyError, gated by notify-on-completion and called once per run from
   * runLooper's finally block.
   */
  private void notifyCompletion(int loopCount, int loopTotal, int errorCount) {
    if (!settings.getNotificationSettings().isNotify_on_completion()) {
      return;
    }

    DataloadNotifications notificationSettings = JsonMapper.INSTANCE
        .deepClone(settings.getNotificationSettings());
    notificationSettings.applyDefaults(Preferences.getNotificationSettings());

    if (StringUtils.isNotBlank(notificationSettings.getSlack_webhook_url())) {
      sendCompletionSlack(notificationSettings.getSlack_webhook_url(), loopCount, loopTotal,
          errorCount);
    }
    if (StringUtils.isNotBlank(notificationSettings.getEmails())) {
      sendCompletionEmail(notificationSettings.getEmails(), loopCount, loopTotal, errorCount);
    }
  }

  /**
   * For connection "dev" and pass 3 of 10, the subject is "[dev] Apex Looper: Loop# 3 of 10
   * Errored". The body is HTML, so the stack trace is split off with a <br/>.
   */
  private void sendErrorEmail(String emails, int loopCount, int loopTotal,
      ExecuteApexResponse apexResponse) {
    SendEmailRequest emailRequest = new SendEmailRequest();
    emailRequest.setSubject("[" + selectedConnection.getName() + "] Apex Looper: Loop# " + loopCount
        + " of " + loopTotal + " Errored");
    emailRequest.setTo(emails);
    emailRequest.setTemplate("general-notification.html");

    StringBuilder body = new StringBuilder();
    if (StringUtils.isNotBlank(apexResponse.getCompileProblem())) {
      body.append("Compilation Error: " + apexResponse.getCompileProblem());
    }
    if (StringUtils.isNotBlank(apexResponse.getExceptionMessage())) {
      body.append("Execution Error: " + apexResponse.getExceptionMessage());
      body.append("<br/>Stacktrace: " + apexResponse.getExceptionStackTrace());
    }

    emailRequest.setTemplateParams(
        Dtils.mapOf("title", emailRequest.getSubject(), "body", body.toString()));
    emailService.sendEmail(emailRequest);
  }

  private void sendCompletionEmail(String emails, int loopCount, int loopTotal, int errorCount) {
    SendEmailRequest emailRequest = new SendEmailRequest();
    // The body holds only overallStatusText, measured at send time.
    emailRequest.setSubject("[" + selectedConnection.getName() + "] Apex Looper: Completed Loops "
        + loopCount + " of " + loopTotal + " with " + errorCount + " Errors");
    emailRequest.setTo(emails);
    emailRequest.setTemplate("general-notification.html");

    StringBuilder body = new StringBuilder();

    body.append(overallStatusText());
    emailRequest.setTemplateParams(
        Dtils.mapOf("title", emailRequest.getSubject(), "body", body.toString()));
    emailService.sendEmail(emailRequest);
  }

  /**
   * Sends one error-colored attachment with a field for the compile problem and fields for the
   * exception message and stack trace, each only when present.
   */
  private void sendErrorSlack(String webhookUrl, int loopCount, int loopTotal,
      ExecuteApexResponse apexResponse) {
    SlackRequest request = new SlackRequest();
    request.setText("[" + selectedConnection.getName() + "] Apex Looper: Loop# " + loopCount + " of "
        + loopTotal + " Errored");

    SlackAttachment attachment = request.newAttachment();
    attachment.setColorError();

    if (StringUtils.isNotBlank(apexResponse.getCompileProblem())) {
      attachment.addField("Compilation Error", apexResponse.getCompileProblem());
    }
    if (StringUtils.isNotBlank(apexResponse.getExceptionMessage())) {
      attachment.addField("Execution Error", apexResponse.getExceptionMessage());
      attachment.addField("Stacktrace", apexResponse.getExceptionStackTrace());
    }

    slackService.sendMessage(webhookUrl, request);
  }

  private void sendCompletionSlack(String webhookUrl, int loopCount, int loopTotal,
      int errorCount) {
    SlackRequest request = new SlackRequest();
    request.setText("[" + selectedConnection.getName() + "] Apex Looper: Completed Loops " + loopCount
        + " of " + loopTotal + " with " + errorCount + " Errors");

    SlackAttachment attachment = request.newAttachment();
    // Green when every pass succeeded, warning color when any pass counted an error.
    if (errorCount == 0) {
      attachment.setColorSuccess();
    } else {
      attachment.setColorWarning();
    }
    attachment.addField("Overall Status: ", overallStatusText());
    slackService.sendMessage(webhookUrl, request);
  }

  /**
   * Prints the summary in green with no errors, in yellow otherwise.
   */
  private void reportOverallStatus() {

    logOutput("---------------------------------------------------");
    String text = "\n===================================================\nOverall Status: "
        + overallStatusText() + "\n===================================================\n";
    if (errorCount == 0) {
      logSuccess(text);
    } else {
      logWarning(text);
    }
  }

  /**
   * For 10 of 10 passes, 2 errors and 25000 ms elapsed, it gives "Completed Loops 10 of 10 (2
   * errors) in … with average execution time of 2500 ms". The average is integer division over
   * total time, delays included, and is 0 when no pass started.
   */
  private String overallStatusText() {
    long timeTaken = System.currentTimeMillis() - startTime;

    return "Completed Loops " + loopCount + " of " + loopTotal
        + ((errorCount > 0) ? (" (" + errorCount + " errors)") : "") + " in "
        + Utils.formatDuration(Duration.of(timeTaken, ChronoUnit.MILLIS))
        + " with average execution time of " + (loopCount > 0 ? (timeTaken / loopCount) : 0)
        + " ms";
  }

  /**
   * The errors suffix appears only once errorCount is above zero, for example "3 of 10" or "3 of
   * 10 (1 errors)".
   */
  private String loopProgressText() {
    return loopCount + " of " + loopTotal
        + ((errorCount > 0) ? (" (" + errorCount + " errors)") : "");
  }

  /**
   * Each log helper appends in its own color and goes through runInUiThread, because the worker
   * job calls them off the UI thread.
   */
  private void logInfo(String message) {
    Utils.runInUiThread(() -> consoleText.appendDarkBlue(message));
  }

  private void logSuccess(String message) {
    Utils.runInUiThread(() -> consoleText.appendDarkGreen(message));
  }

  private void logWarning(String message) {
    Utils.runInUiThread(() -> consoleText.appendDarkYellow(message));
  }

  private void logError(String message) {
    Utils.runInUiThread(() -> consoleText.appendRed(message));
  }

  private void logOutput(String message) {
    Utils.runInUiThread(() -> consoleText.appendBlack(message));
  }

  private void waitBetweenRuns() {
    // Set first so the refreshed button shows "Waiting for Run delay..." for the whole sleep.
    waitingBetweenRuns = true;
    delayState = Dtils.getDelay(settings.getBetweenRunDelaySettings(), delayState);

    Utils.runInUiThread(() -> {
      updateRunButton();
      logInfo("\nWaiting for " + delayState.getDelay() + " ms...\n");
    });

    // Sleeps without checking for cancellation, so a Stop takes effect after the delay ends.
    Dtils.sleepMs(delayState.getDelay());
    waitingBetweenRuns = false;
    Utils.runInUiThread(() -> {
      updateRunButton();
    });
  }

  /**
   * Evaluates each variable name found in the script as a formula against the row's values, then
   * swaps it for the result's text. For example, a variable whose formula evaluates to 42 becomes
   * "42" wherever it occurs.
   */
  private String substituteVariables(String expr, Record record) {
    List<String> vars = Dtils.extractVars(expr);

    for (String varName : vars) {
      Object value = formulaService.evaluate(varName, record.getValuesMap(), new Field(""), "");
      expr = Dtils.replaceVar(expr, varName, TypeUtils.toString(value));
    }
    return expr;
  }

  private String getScriptText() {
    return scriptEditor.getContent();
  }

  /**
   * Blocked while running, so settings cannot change during a loop. Accepting saves the settings
   * and refreshes the summary label.
   */
  private void openLoopSettings() {
    if (running) {
      this.toolBar.showWarning("Loop execution in progress. Please stop before changing the settings.");
      return;
    }

    ApexLooperSettingsDialog settingsDialog = new ApexLooperSettingsDialog(Utils.getModalShell(),
        settings);
    if (Utils.isZero(settingsDialog.open())) {
      settings = settingsDialog.getSettings();
      Preferences.setJson("apexlooper.settings", settings);
      updateStatus();
    }
  }

  @Override
  public void dispose() {
    try {
      // A monitor already marked cancelled, which includes every finished run, skips the message.
      // Otherwise the running job is cancelled and the user is told.
      if (progressMonitor != null && !progressMonitor.isCanceled()) {
        cancelExecution();
        Utils.showInfo("Terminating Apex Looper Execution",
            "The in progress Apex Looper execution has been terminated.");
      }
      super.dispose();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
