/*
 * Routes scripts from the editors to the place that runs or shows them. SOQL goes to a results
 * view, SOSL and metadata SQL go to their own views, Apex runs as a background job whose response
 * is printed to a console, and DML is converted to SOQL before the DML job manager receives it.
 * Most show and run methods first look for an open view that reports itself reusable for the given
 * script name. They open a new one through the active workbench page only when none matches, then
 * activate it, pass the input and focus it. Static helpers build SELECT text from sobject field
 * lists, escape SOSL terms and read the object name from a parsed statement, and the static
 * console name, debug-log parser and formula service are shared by all calls.
 */
package com.raldefen.realfire.internal.editor.queryeditor;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.dataloader.common.formula.FormulaService;
import com.raldefen.dataloader.common.internal.FormulaServiceImpl;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.ExecuteApexContext;
import com.raldefen.realfire.internal.connection.model.ExecuteApexResponse;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.debuglogs.DebugLogParser;
import com.raldefen.realfire.internal.debuglogs.model.DebugLog;
import com.raldefen.realfire.internal.dmljobs.DmlJobManager;
import com.raldefen.realfire.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.realfire.internal.fieldgroup.FieldGroupSelector;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.savedscripts.model.ScriptType;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.executionhistory.model.ExecutionHistoryItem;
import com.raldefen.realfire.ui.editor.apexeditor.ApexEditor;
import com.raldefen.realfire.ui.editor.apexeditor.ApexEditorInput;
import com.raldefen.realfire.ui.editor.apexeditor.ApexExecutionConsoleLogType;
import com.raldefen.realfire.ui.editor.apexeditor.ApexExecutorJob;
import com.raldefen.realfire.ui.editor.queryeditor.QueryEditor;
import com.raldefen.realfire.ui.editor.restexp.RestExplorer;
import com.raldefen.realfire.ui.editor.restexp.RestExplorerInput;
import com.raldefen.realfire.ui.handler.RfeExecutionEvent;
import com.raldefen.realfire.ui.handler.ShowApexEditorHandler;
import com.raldefen.realfire.ui.handler.ShowQueryEditorHandler;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.preferences.model.FieldsFilterType;
import com.raldefen.realfire.ui.view.soqlexplainresult.SoqlExplainView;
import com.raldefen.realfire.ui.view.soqlresult.SoqlResultsView;
import com.raldefen.realfire.ui.view.soslresult.SoslResultsView;
import com.raldefen.realfire.ui.view.sqlresult.SqlResultsView;
import com.raldefen.sfsql.sfsql.DeleteStatement;
import com.raldefen.sfsql.sfsql.PurgeStatement;
import com.raldefen.sfsql.sfsql.SoqlStatement;
import com.raldefen.sfsql.sfsql.Statement;
import com.raldefen.sfsql.sfsql.UndeleteStatement;
import com.raldefen.sfsql.sfsql.UpdateStatement;
import com.raldefen.sfsql.utils.ParsedState;
import com.raldefen.sfsql.utils.SfSqlUtils;
import com.google.common.io.Files;

import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionUtils {

	private static final Logger logger = LoggerFactory.getLogger("com.raldefen.realfire.internal.editor.queryeditor.ExecutionUtils");

	/**
	 * printApexExecution looks up the console by this name, so successive Apex runs write into the
	 * same console.
	 */
	private static String consoleName = "Execute Apex Response";
	/**
	 * Shared parser, used only when the console log type is user debug and the raw log text is too
	 * long to print directly.
	 */
	private static DebugLogParser debugLogService = new DebugLogParser();
	/**
	 * Shared formula service; its validate method is passed as the formula check when an UPDATE is
	 * converted to SOQL.
	 */
	private static FormulaService formulaService = new FormulaServiceImpl();

	/**
	 * Always opens a fresh SOQL results view rather than reusing one, and puts it in new-records
	 * mode for the script with no initial records; the license check comes before any view is
	 * opened.
	 */
	public static void showNewRecordsInSoqlView(SalesforceConnection conn, String script) {

		LicenseFeatures.INSTANCE.requireLicense();

		SoqlResultsView soqlView = openSoqlResultsView();

		soqlView.setNewInputNewRecordsMode(conn, script, null);
	}

	/**
	 * A secondary id from getNewSecondaryId lets the workbench hold several instances of this
	 * view, and VIEW_ACTIVATE brings the shown one to the front; a PartInitException is rethrown
	 * unchecked.
	 */
	private static SoqlResultsView openSoqlResultsView() {
		SoqlResultsView soqlView;
		try {
			soqlView = (SoqlResultsView) Utils.getActivePage()
					.showView("com.raldefen.realfire.ui.view.soqlresult.SoqlResultsView", SoqlResultsView.getNewSecondaryId(), IWorkbenchPage.VIEW_ACTIVATE);
		} catch (PartInitException e) {
			throw new RuntimeException(e);
		}
		return soqlView;
	}

	/**
	 * Only scripts that ExecutionHistoryItem classifies as SOQL are explained, and any other
	 * script returns without doing anything. An open explain view is reused only if it is already
	 * instantiated and reports isReusable; otherwise a new one is opened under
	 * SoqlExplainView.getSecondaryId().
	 */
	public static void showSoqlExplain(SalesforceConnection conn, String script, String scriptName) {

		if (new ExecutionHistoryItem(conn.getName(), script).getType().isSoql()) {

			Optional<IViewReference> soqlExplainView = findSoqlExplainView();

			SoqlExplainView explainView;
			if (soqlExplainView.isEmpty()) {
				try {
					explainView = (SoqlExplainView) Utils.getActivePage().showView("com.raldefen.ui.view.soqlexplain.SoqlExplainView", SoqlExplainView.getSecondaryId(),
							IWorkbenchPage.VIEW_ACTIVATE);
				} catch (PartInitException e) {
					throw SysEx.handle(e);
				}
			} else {
				explainView = (SoqlExplainView) soqlExplainView.get().getView(true);
			}

			Utils.getActivePage().activate(explainView);
			explainView.setNewInput(conn, script);
			explainView.setFocus();
		}
	}

	/**
	 * Returns the first explain view reference whose live part is reusable, or an empty Optional
	 * when none qualifies.
	 */
	private static Optional<IViewReference> findSoqlExplainView() {
		return Utils.getViewReferencesById("com.raldefen.ui.view.soqlexplain.SoqlExplainView").stream().filter(i -> isReusableSoqlExplain(i)).findFirst();
	}

	/**
	 * getView(false) returns null for a view the workbench has not created yet, so such references
	 * count as not reusable and are never picked.
	 */
	private static boolean isReusableSoqlExplain(IViewReference i) {
		SoqlExplainView explainView = (SoqlExplainView) i.getView(false);
		if (explainView != null) {
			return explainView.isReusable();
		} else {
			return false;
		}
	}

	/**
	 * Unlike the SQL path, the license is checked only when a new SOSL view has to be opened;
	 * reusing a view that accepts scriptName skips the check.
	 */
	public static void showSoslResults(SalesforceConnection conn, String script, String scriptName) {

		Optional<IViewReference> soslResultsView = findSoslResultsView(scriptName);
		SoslResultsView resultsView;
		if (soslResultsView.isEmpty()) {
			LicenseFeatures.INSTANCE.requireLicense();

			try {
				resultsView = (SoslResultsView) Utils.getActivePage().showView("com.raldefen.realfire.ui.view.soslresult.SoslResultsView", SoslResultsView.getSecondaryId(),
						IWorkbenchPage.VIEW_ACTIVATE);
			} catch (PartInitException e) {
				throw SysEx.handle(e);
			}
		} else {
			resultsView = (SoslResultsView) soslResultsView.get().getView(true);
		}
		Utils.getActivePage().activate(resultsView);

		resultsView.setNewInput(conn, script, scriptName);
		resultsView.setFocus();
	}

	/**
	 * The license is required even when a matching view is reused. A new view is opened with a
	 * null secondary id, which is the view's primary instance.
	 */
	public static void showSqlResults(String script, String scriptName) {

		LicenseFeatures.INSTANCE.requireLicense();

		SqlResultsView sqlView;
		Optional<IViewReference> sqlResultsView = findSqlResultsView(scriptName);
		if (sqlResultsView.isEmpty()) {
			try {
				sqlView = (SqlResultsView) Utils.getActivePage().showView("com.raldefen.realfire.ui.view.sqlresult.SqlResultsView", null, IWorkbenchPage.VIEW_ACTIVATE);
			} catch (PartInitException e) {
				throw SysEx.handle(e);
			}
		} else {
			sqlView = (SqlResultsView) sqlResultsView.get().getView(true);
		}

		Utils.getActivePage().activate(sqlView);
		// The result title is fixed to this text whatever scriptName is.
		sqlView.execute("Metadata DB Results", script);
		sqlView.setFocus();
	}

	/**
	 * Selects every field of the sobject for the given ids, with the field names sorted by
	 * Dtils.compareStringsIgnoreCase and comma-joined. For example, Account with fields Name and
	 * Id yields select, the two names, from  Account where id in, then whatever Utils.joinSqlList
	 * makes of the id list.
	 */
	public static String buildSelectForIds(SobjectDetails o, List<String> ids) {

		return new StringBuilder(500).append("select ").append(o.getFields().stream().map(i -> i.getName()).sorted(Dtils::compareStringsIgnoreCase)
				.collect(Collectors.joining(", "))).append(" from  ").append(o.getName()).append(" where id in ")
				.append(Utils.joinSqlList(ids)).toString();
	}

	/**
	 * Builds the same field list as buildSelectForIds, but the caller supplies the WHERE text,
	 * which is appended as is and must already be valid SOQL.
	 */
	public static String buildSelectWhere(SobjectDetails o, String where) {

		return new StringBuilder(500).append("select ").append(o.getFields().stream().map(i -> i.getName()).sorted(Dtils::compareStringsIgnoreCase)
				.collect(Collectors.joining(", "))).append(" from  ").append(o.getName()).append(" where ").append(where).toString();
	}

	/**
	 * Ad-hoc run with default options and null script names, so any results view that accepts a
	 * null name may be reused.
	 */
	public static void runSoqlScript(SalesforceConnection conn, String script) {
		runSoqlWithOptions(null, conn, script, new ScriptExecutionOptions(), null);
	}

	/**
	 * The same text serves as both the modified and the original script.
	 */
	public static void runSoqlWithOptions(String scriptName, SalesforceConnection conn, String modfiedScript, ScriptExecutionOptions options,
			String originalScriptName) {
		runSoqlFromSource(scriptName, conn, modfiedScript, modfiedScript, options, originalScriptName);
	}

	/**
	 * connectIfNeeded may leave the connection closed, and the method then returns without
	 * touching any view. Otherwise it reuses a results view matched on originalScriptName, or
	 * opens a new one after the license check, and loads it with the default batch size.
	 */
	public static void runSoqlFromSource(String scriptName, SalesforceConnection conn, String modfiedScript, String originalScript,
			ScriptExecutionOptions options, String originalScriptName) {

		conn.connectIfNeeded();

		if (!conn.isConnected()) {
			return;
		}

		SoqlResultsView soqlView = null;
		Optional<IViewReference> soqlResultsView = findSoqlResultsView(originalScriptName);
		if (soqlResultsView.isPresent()) {
			// getView(true) can return null if the view cannot be restored, and that case falls
			// through to opening a new view.
			soqlView = (SoqlResultsView) soqlResultsView.get().getView(true);
		}
		if (soqlView == null) {
			LicenseFeatures.INSTANCE.requireLicense();
			soqlView = openSoqlResultsView();
		}

		Utils.getActivePage().activate(soqlView);
		soqlView.setNewInput(scriptName, conn, modfiedScript, originalScript, SoqlQueryState.default_batchsize, options, originalScriptName);
		soqlView.setFocus();
	}

	/**
	 * Each of these three finders returns the first reference, in the order
	 * Utils.getViewReferencesById gives, whose live part accepts originalScriptName.
	 */
	private static Optional<IViewReference> findSoqlResultsView(String originalScriptName) {
		return Utils.getViewReferencesById("com.raldefen.realfire.ui.view.soqlresult.SoqlResultsView").stream().filter(i -> isReusableSoqlResults(i, originalScriptName)).findFirst();
	}

	private static Optional<IViewReference> findSoslResultsView(String originalScriptName) {
		return Utils.getViewReferencesById("com.raldefen.realfire.ui.view.soslresult.SoslResultsView").stream().filter(i -> isReusableSoslResults(i, originalScriptName)).findFirst();
	}

	private static Optional<IViewReference> findSqlResultsView(String originalScriptName) {
		return Utils.getViewReferencesById("com.raldefen.realfire.ui.view.sqlresult.SqlResultsView").stream().filter(i -> isReusableSqlResults(i, originalScriptName)).findFirst();
	}

	/**
	 * As with the explain view, a reference whose part is not instantiated yet never counts as
	 * reusable.
	 */
	private static boolean isReusableSoslResults(IViewReference i, String originalScriptName) {
		SoslResultsView soslView = (SoslResultsView) i.getView(false);
		if (soslView != null) {
			return soslView.isReusable(originalScriptName);
		} else {
			return false;
		}
	}

	private static boolean isReusableSqlResults(IViewReference i, String originalScriptName) {
		SqlResultsView sqlView = (SqlResultsView) i.getView(false);
		if (sqlView != null) {
			return sqlView.isReusable(originalScriptName);
		} else {
			return false;
		}
	}

	private static boolean isReusableSoqlResults(IViewReference i, String originalScriptName) {
		SoqlResultsView soqlView = (SoqlResultsView) i.getView(false);
		if (soqlView != null) {
			return soqlView.isReusable(originalScriptName);
		} else {
			return false;
		}
	}

	/**
	 * Loads the given records with only their creatable fields and shows them in a new SOQL view
	 * in new-records mode. Any failure, including one from the fetch, goes to Utils.handleError
	 * instead of propagating.
	 */
	public static void showCreatableRecordsById(SalesforceConnection conn, String sobjectName, List<String> ids) {

		try {

			SobjectDetails o = conn.getObjectDetails(sobjectName);
			List<SobjectField> creatable = o.getCreatableFields();

			// Ids are quoted here by hand: [a1, b2] gives where id in ('a1', 'b2'), and an empty
			// list gives in (''). The FROM clause uses sobjectName as passed, not o.getName().
			String soql = new StringBuilder().append("select ")
					.append(creatable.stream().map(i -> i.getName()).sorted(Dtils::compareStringsIgnoreCase).collect(Collectors.joining(", "))).append(" from ")
					.append(sobjectName).append(" where id in ('").append(ids.stream().collect(Collectors.joining("', '"))).append("')").toString();

			// The full row set is fetched with a NullProgressMonitor before the view opens, so no
			// progress or cancel is offered.
			SoqlQueryState resultState = conn.fetchAllRows(new SoqlQueryState(conn, soql), new NullProgressMonitor());

			SoqlResultsView soqlView = openSoqlResultsView();
			soqlView.setNewInputNewRecordsMode(conn, sobjectName, resultState.getRecords());
		} catch (Exception e) {
			Utils.handleError(e);
		}
	}

	/**
	 * Schedules a background job with showApexResponse and showApexError as its callbacks, using
	 * the default debug log levels from preferences.
	 */
	public static void runApexScript(SalesforceConnection conn, String script) {
		Utils.scheduleJob(new ApexExecutorJob(conn, ExecutionUtils::showApexResponse, ExecutionUtils::showApexError, script,
				Preferences.getDefaultDebugLogLevels()));
	}

	/**
	 * A user cancel prints nothing. Other failures print the exception message, or toString when
	 * the message is null, with no log text or debug log; ctx.getResponse() is read for the Apex
	 * text and time, so it must be non-null here.
	 */
	private static void showApexError(ExecuteApexContext ctx, Throwable e) {
		if (e instanceof UserCanceledException) {
			return;
		}
		printApexExecution(ctx.getConnection(), ctx.getResponse().getApex(), e.getMessage() == null ? e.toString() : e.getMessage(), null, null,
				ctx.getResponse().getTimeTaken());
	}

	/**
	 * errorText stays empty for a compiled, successful run. Otherwise it joins the compile problem
	 * and its position, the exception message and the stack trace, each added part preceded by a
	 * blank line.
	 */
	public static void showApexResponse(ExecuteApexContext context) {

		String errorText = "";

		ExecuteApexResponse value = context.getResponse();
		if (!value.isCompiled() || !value.isSuccess()) {
			if (StringUtils.isNotBlank(value.getCompileProblem())) {
				errorText += value.getCompileProblem() + " at line " + value.getLine() + " column " + value.getColumn();
			}
			if (StringUtils.isNotBlank(value.getExceptionMessage())) {
				errorText += "\n\n" + value.getExceptionMessage();
			}
			if (StringUtils.isNotBlank(value.getExceptionStackTrace())) {
				errorText += "\n\n" + value.getExceptionStackTrace();
			}
			// Trimming drops the leading blank lines left when earlier parts are blank: with no
			// compile problem and message X, the text goes from two newlines plus X to just X.
			errorText = errorText.trim();
		}

		printApexExecution(context.getConnection(), value.getApex(), errorText, value.getLogText(), value.getDebugLog(), context.getResponse().getTimeTaken());
	}

	/**
	 * Closes the previous stream if there is one and returns a new stream in the default colour.
	 * Colours are switched by swapping streams because a stream's colour applies to all text
	 * written through it.
	 */
	private static MessageConsoleStream renewConsoleStream(MessageConsole c, MessageConsoleStream ps) {
		if(ps!=null) Dtils.runQuietly(()->ps.close());
		return c.newMessageStream();
	}

	/**
	 * Same swap, but the new stream prints in the system red used for error text; ps must be
	 * non-null. Display.getCurrent() is non-null only on the UI thread, so this must run there.
	 */
	private static MessageConsoleStream renewStyledStream(MessageConsole c, MessageConsoleStream ps) {
		Dtils.runQuietly(()->ps.close());
		MessageConsoleStream err = c.newMessageStream();
		err.setColor(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
		return err;
	}

	/**
	 * Dark magenta stream used for the header block and the completion line.
	 */
	private static MessageConsoleStream renewAlertStream(MessageConsole c, MessageConsoleStream ps) {
		Dtils.runQuietly(()->ps.close());
		MessageConsoleStream err = c.newMessageStream();
		err.setColor(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_MAGENTA));
		return err;
	}

	/**
	 * Writes one execution block to the named console: a magenta header with time, connection and,
	 * for user-debug logging, the numbered script; then the log output in default colour, the
	 * error in red if present, and a magenta completion line. Any failure closes the current
	 * stream and is rethrown as SystemException, and the console view is shown only after success.
	 */
	public static void printApexExecution(SalesforceConnection conn, String script, String err, String logText, DebugLog debugLog, int execTime) {
		MessageConsole c = Utils.getOrCreateConsole(consoleName);
		// This first stream only serves as the one that the first alert swap closes.
		MessageConsoleStream stream = c.newMessageStream();
		try {
			c.setConsoleAutoScrollLock(false);

			if(Preferences.getApexEditorClearConsole()) {
				c.clearConsole();
			}
			
			
			stream = renewAlertStream(c, stream);
			
			ApexExecutionConsoleLogType logType = Preferences.getApexEditorConsoleLogType();
			stream.println("====================================================================================================");
			stream.println("Executed at " + Utils.formatDatetimePreference(ZonedDateTime.now()) + " in " + conn.getName());
			stream.println("");
			
			if(script!=null) {
				// Script lines are numbered from 1 only for the user-debug log type; with other
				// types the header holds no script.
				if(logType.isUserDebug()) {
					String[] lines = script.split("\n");
					for (int i = 0; i < lines.length; i++) {
						stream.println(StringUtils.leftPad(i + 1 + "", 0) + ": " + lines[i]);
					}
				}
			}
			stream.println("====================================================================================================");
			

			stream = renewConsoleStream(c, stream);
			// Log text under 1000 characters is printed as is. Longer or missing text falls back
			// to the debug log file, and if there is none nothing is printed: 1500 characters of
			// log text with no debug file print no log at all.
			if (logText != null && logText.length() < 1000) {
				stream.println(logText);
			} else if (debugLog != null && debugLog.getFile() != null) {

				if(logType.isUserDebug()) {
					// Parses the log file and keeps only its user debug output, printed line by
					// line.
					String[] lines = debugLogService.parseLogFile(debugLog.getFile(), null, new NullProgressMonitor()).getUserDebugLog(null)
							.split("\n");
					for (int j = 0, len2 = lines.length; j < len2; j++) {
						stream.println(lines[j]);
					}
				} else {
					// Other log types print the raw log file read as UTF-8.
					Files.readLines(debugLog.getFile(), StandardCharsets.UTF_8).forEach(stream::println);
				}
			}

			if (StringUtils.isNotBlank(err)) {
				// Switching to red and straight back keeps the text that follows out of the error
				// colour.
				stream = renewStyledStream(c, stream);
				stream.println(err);
				stream = renewConsoleStream(c, stream);
			}
			
			stream = renewAlertStream(c, stream);
			stream.println();

			// Example: a blank err with execTime 250 prints the completed message for the
			// connection followed by in 250ms; an execTime of 0 or less leaves the timing out.
			String msg = StringUtils.isBlank(err) ? "Apex execution completed on [" + (conn.getName()) + "]"
					: "Apex execution completed with errors on [" + (conn.getName()) + "]";
			if (execTime > 0) {
				stream.println(msg + " in " + execTime + "ms");
			} else {
				stream.println(msg);
			}
			// Closed before activate; the catch block handles failures that happen before this
			// point.
			stream.close();

			c.activate();

		} catch (Throwable e) {
			// Copied into an effectively final local so the lambda can capture it, because stream
			// is reassigned above.
			final MessageConsoleStream openStream = stream;
			Dtils.runQuietly(() -> openStream.close());
			throw new SystemException(e.getMessage(), e);
		}
		Utils.showConsoleView();
	}

	public static void showRecordCount(SalesforceConnection conn, String script, boolean isTooling) {
		countRecordsWithMessage(conn, script, isTooling, null);
	}

	/**
	 * Counts under a progress dialog of unknown length. A non-blank errMsg replaces the default
	 * message and may use the ${count} placeholder: 42 records with no errMsg show Soql would
	 * return about 42 records. Failures go to Utils.handleError.
	 */
	public static void countRecordsWithMessage(SalesforceConnection conn, String script, boolean isTooling, String errMsg) {
		try {

			long recCount = Utils.runWithProgressDialog("Getting Record Count...", IProgressMonitor.UNKNOWN, monitor -> {
				return conn.countRecordsWithDeleted(script, isTooling, monitor);
			});

			String msg = Dtils.replaceVar(Dtils.firstNotBlank(errMsg, "Soql would return about ${count} records"), "count", recCount);
			Utils.showInfo("Record Count", msg);
		} catch (Exception e) {
			Utils.handleError(e);
		}
	}

	/**
	 * A null type or a blank script does nothing, and REST scripts go to the REST explorer and
	 * stop there. For Apex and other types the show-editor handler runs first for the connection.
	 * The script then goes into the active editor of the right kind, else the first open one, else
	 * a new editor opened by command with the connection or the active connection.
	 */
	public static void openScriptInEditor(SalesforceConnection conn, ScriptType scriptType, String script) {

		if (scriptType == null || StringUtils.isBlank(script)) {
			return;
		}

		if (scriptType.isApex()) {
			new ShowApexEditorHandler().execute(new RfeExecutionEvent(null).setParams(Dtils.mapOf("connection", conn)));
		} else if (scriptType.isRest()) {
			showRestExplorer(conn, script, false);
			return;
		} else {
			new ShowQueryEditorHandler().execute(new RfeExecutionEvent(null).setParams(Dtils.mapOf("connection", conn)));
		}

		// The open editors are read after the handler ran, so an editor that the handler opened is
		// included.
		List<IEditorPart> editors = Utils.getOpenEditors();
		if (!scriptType.isApex()) {
			QueryEditor newEditor = null;
			if (Utils.getActiveEditor() instanceof QueryEditor) {
				newEditor = (QueryEditor) Utils.getActiveEditor();
			} else {
				for (IEditorPart ed : editors) {
					if (ed instanceof QueryEditor) {
						newEditor = (QueryEditor) ed;
						break;
					}
				}
			}
			if (newEditor == null) {
				Utils.executeCommandWithData("com.raldefen.realfire.ui.command.NewQueryEditor",
						new QueryEditorInput(Dtils.firstNotNull(conn, ConnectionService.INSTANCE.getActiveConnection()), script));
			} else {
				// An existing query editor receives the script in place instead of a new editor
				// being opened.
				newEditor.insertOrHighlightSoql(script);
				Utils.getActivePage().activate(newEditor);
			}
		} else {
			ApexEditor newEditor = null;
			if (Utils.getActiveEditor() instanceof ApexEditor) {
				newEditor = (ApexEditor) Utils.getActiveEditor();
			} else {
				for (IEditorPart ed : editors) {
					if (ed instanceof ApexEditor) {
						newEditor = (ApexEditor) ed;
						break;
					}
				}
			}
			if (newEditor == null) {
				Utils.executeCommandWithData("com.raldefen.realfire.ui.command.NewApexEditor",
						new ApexEditorInput((SalesforceConnection) Dtils.firstNotNull(conn, ConnectionService.INSTANCE.getActiveConnection()), script));
			} else {
				newEditor.insertApex(script);
				Utils.getActivePage().activate(newEditor);
			}
		}
	}

	/**
	 * Reuses the first open REST explorer whatever its connection, and creates one through the
	 * command only when none is open. Either way the request and executeOnOpen are set on the
	 * editor afterwards.
	 */
	public static void showRestExplorer(SalesforceConnection conn, String script, boolean executeOnOpen) {

		List<IEditorReference> restExpEditors = Utils.getEditorReferencesById("com.raldefen.realfire.ui.editor.restexp.RestExplorer");

		RestExplorerInput editorInput = new RestExplorerInput(conn, script).setExecuteOnInit(executeOnOpen);

		RestExplorer restExpEditor;

		if (restExpEditors.isEmpty()) {
			restExpEditor = (RestExplorer) Utils.executeCommandWithData("com.raldefen.realfire.ui.editor.restexp.RestExplorer", editorInput);
		} else {
			restExpEditor = (RestExplorer) restExpEditors.get(0).getEditor(true);
			Utils.getActivePage().activate(restExpEditor);
		}

		restExpEditor.setRestRequest(editorInput.getConnection(), editorInput.getRestRequest(), executeOnOpen);

	}

	/**
	 * Returns the object name of the first parsed statement for SOQL, UPDATE, DELETE, PURGE and
	 * UNDELETE. An empty model, any other statement type or any exception yields null; in a script
	 * with two statements only the first counts.
	 */
	public static String parseObjectName(String script) {

		try {
			ParsedState parseToModel = SfSqlUtils.parseToModel(script);

			if (parseToModel.getModel().getStatements().isEmpty()) {
				return null;
			}


			Statement statement = parseToModel.getModel().getStatements().get(0);
			if (statement instanceof SoqlStatement) {
				return ((SoqlStatement) statement).getFromClause().getObject();
			}
			if (statement instanceof UpdateStatement) {
				return ((UpdateStatement) statement).getObject();
			}
			if (statement instanceof DeleteStatement) {
				return ((DeleteStatement) statement).getObject();
			}
			if (statement instanceof PurgeStatement) {
				return ((PurgeStatement) statement).getObject();
			}
			if (statement instanceof UndeleteStatement) {
				return ((UndeleteStatement) statement).getObject();
			}

			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Groups the ids under object names and opens one all-fields query per object. Each query goes
	 * through runSoqlFromSource with null names, so it may reuse an open results view instead of
	 * opening a new one.
	 */
	public static void executeSelectsPerObject(SalesforceConnection conn, List<String> recordId) {

		MultiMap<String, String> groupByKeyPrefix = conn.groupByKeyPrefix(recordId, false);

		for (String obj : groupByKeyPrefix.keySet()) {
			SobjectDetails o = conn.getObjectDetails(obj);
			String soql = buildSelectForIds(o, groupByKeyPrefix.get(obj));
			runSoqlFromSource(null, conn, soql, soql, new ScriptExecutionOptions(), null);
		}
	}

	public static String buildFieldsQuery(SalesforceConnection conn, String sobject, int limit, FieldsFilterType filterType) {

		return new QueryFieldsBuilder().buildSelectQuery(conn, sobject, FieldGroupSelector.ALL_FIELDS, limit, filterType, true);
	}

	/**
	 * Backslash-escapes SOSL reserved characters. The backslash is replaced first so that
	 * backslashes added by later steps are not doubled: a+b\c becomes a\+b\\c. StringUtils.replace
	 * returns null for null input, so null passes through.
	 */
	public static String escapeSoslTerm(String string) {
		string = StringUtils.replace(string, "\\", "\\\\");
		string = StringUtils.replace(string, "\"", "\\\"");
		string = StringUtils.replace(string, "?", "\\?");
		string = StringUtils.replace(string, "&", "\\&");
		string = StringUtils.replace(string, "|", "\\|");
		string = StringUtils.replace(string, "!", "\\!");
		string = StringUtils.replace(string, "{", "\\{");
		string = StringUtils.replace(string, "}", "\\}");
		string = StringUtils.replace(string, "[", "\\[");
		string = StringUtils.replace(string, "]", "\\]");
		string = StringUtils.replace(string, "^", "\\^");
		string = StringUtils.replace(string, "~", "\\~");
		string = StringUtils.replace(string, ":", "\\:");
		string = StringUtils.replace(string, "'", "\\'");
		string = StringUtils.replace(string, "+", "\\+");
		string = StringUtils.replace(string, "-", "\\-");

		return string;
	}

	/**
	 * Converts DELETE, UPDATE, UNDELETE or PURGE text to a SOQL statement through SfSqlUtils, and
	 * returns other types unchanged. Any failure, including an Error because Throwable is caught,
	 * becomes a BusinessException that names the statement and the cause; scriptType must be
	 * non-null.
	 */
	public static String convertDmlToSoql(String dml, ScriptType scriptType) {

		if (scriptType.isDelete()) {
			String soql;
			try {
				soql = SfSqlUtils.convertDeleteToSoqlStmt(dml);
			} catch (Throwable e) {
				throw new BusinessException("Invalid DML Delete statement [" + dml + "]. Error [" + e.getMessage() + "]");
			}
			return soql;
		}

		if (scriptType.isUpdate()) {
			String soql;
			try {
				// Formula expressions in the UPDATE are checked by the shared formula service
				// during conversion.
				soql = SfSqlUtils.convertUpdateToSoqlStmt(dml, formulaString -> formulaService.validate(formulaString));
			} catch (Throwable e) {
				throw new BusinessException("Invalid DML Update statement [" + dml + "]. Error [" + e.getMessage() + "]");
			}
			return soql;
		}

		if (scriptType.isUndelete()) {
			String soql;
			try {
				soql = SfSqlUtils.convertUndeleteToSoqlStmt(dml);
			} catch (Throwable e) {
				throw new BusinessException("Invalid DML Undelete statement [" + dml + "]. Error [" + e.getMessage() + "]");
			}
			return soql;
		}

		if (scriptType.isPurge()) {
			String soql;
			try {
				soql = SfSqlUtils.convertPurgeToSoqlStmt(dml);
			} catch (Throwable e) {
				throw new BusinessException("Invalid DML Purge statement [" + dml + "]. Error [" + e.getMessage() + "]");
			}
			return soql;
		}

		return dml;
	}

	public static void runDmlScript(SalesforceConnection conn, String dmlTextToRun, ScriptType scriptType) {
		// validates the statement before the job is submitted
		convertDmlToSoql(dmlTextToRun, scriptType);
		// Opening the DML jobs view is wrapped in Dtils.runQuietly and comes before the submit.
		Dtils.runQuietly(() -> Utils.getActivePage().showView("com.raldefen.realfire.ui.view.dml.DmlJobsView"));

		DmlJobManager.instance.submitDml(conn, dmlTextToRun);
	}

}
