/*
 * Runs the text of a script editor against a Salesforce connection. executeScripts parses the text
 * into typed statements, asks once for DML confirmation, then runs each statement in order inside
 * one progress task; each statement gets variable substitution and, for SOQL, field expansion
 * before being dispatched to a UI-thread routine and recorded in execution history. Non-Apex text
 * is stripped of comments, split on semicolons outside quotes, trimmed, deduplicated and
 * classified by its first keyword. Callers use the single shared instance.
 */
package com.raldefen.realfire.internal.editor.queryeditor;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.DataloadWarningDialog;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.savedscripts.model.ScriptType;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.variables.VariableManager;
import com.raldefen.realfire.internal.variables.model.Var;
import com.raldefen.realfire.internal.workspace.ExecutionHistoryService;
import com.raldefen.realfire.ui.model.BindVariable;
import com.raldefen.sfsql.sfsql.SoqlStatement;
import com.raldefen.sfsql.utils.SfSqlUtils;
import com.raldefen.sfsql.utils.SfSqlVisitor;
import com.github.underscore.Tuple;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.window.Window;

public class ScriptExecutor {

	/**
	 * Single shared instance; the constructor is private.
	 */
	public static ScriptExecutor instance = new ScriptExecutor();

	private JavaCommentStripper commentStripper = new JavaCommentStripper();

	private ScriptExecutor() {
	}

	/**
	 * Splits the script into statements and executes each one
	 */
	public void executeScripts(String editTabTitle, SalesforceConnection connection,
			String statement, ScriptType type, ScriptExecutionOptions options) {
		// Missing options are replaced by a fresh default set, which the confirmation step below
		// then writes into.
		ScriptExecutionOptions executionOptions = Dtils.firstNotNull(options, new ScriptExecutionOptions());
		List<ScriptStatement> scriptStatements = parseScripts(statement, type);

		// Explain mode gets no prompt, as DML, SOSL and REST statements are skipped in that mode
		// anyway.
		if (!executionOptions.isSoqlExplain())
			executionOptions.setContinueWithDml(confirmDml(connection, scriptStatements, executionOptions));

		// Confirmation happens before the progress task starts, so the dialog is shown once for
		// the whole script rather than per statement.
		connection.runWithProgress("Executing Scripts...", (monitor) -> {
			// Execute each statement
			for (ScriptStatement ss : scriptStatements) {
				executeStatement(editTabTitle, connection, ss, executionOptions, monitor);
			}
		});
	}

	/**
	 * Parse script into individual statements and file them by type
	 */
	private List<ScriptStatement> parseScripts(String script, ScriptType type) {
		if (StringUtils.isBlank(script))
			throw new BusinessException("Please specify script to be executed");

		List<ScriptStatement> scriptStatements;
		// Apex text is kept whole because splitting on its semicolons would break it into
		// fragments.
		if (type == null || type == ScriptType.non_apex) {
			scriptStatements = toStatements(distinctStatements(splitStatements(stripComments(script))));
		} else {
			scriptStatements = Dtils.listOf(new ScriptStatement(script, ScriptType.apex));
		}

		// Reached also when every piece was blank, for example a script of only comments or
		// semicolons.
		if (scriptStatements.isEmpty())
			throw new BusinessException(
					"Please enter or select one or more valid queries to be executed");

		return scriptStatements;
	}

	private List<ScriptStatement> toStatements(List<String> statements) {
		return statements.stream()
				.map(s -> new ScriptStatement(s, detectType(s)))
				.collect(Collectors.toList());
	}

	private boolean confirmDml(SalesforceConnection connection,
			List<ScriptStatement> scriptStatements, ScriptExecutionOptions options) {
		// Only counted for the message; the dialog's answer covers all DML statements together.
		List<ScriptType> dmlScripts = scriptStatements.stream()
				.filter(s -> s.getType().isDml())
				.map(s -> s.getType())
				.collect(Collectors.toList());
		if (dmlScripts.isEmpty())
			return false; // No dml scripts to confirm

		// Connections that do not ask for confirmation run DML without a prompt.
		if (!connection.isConfirmDatagridSaves())
			return true;

		// Prompt for user selection for Dml execution
		String msg = new StringBuilder()
				.append("The script you are about to execute contains ")
				.append(dmlScripts.size())
				.append(" DML statements which modifies Salesforce data in connection [")
				.append(connection.getName())
				.append("]. Once modified, unless you have a backup, it cannot be reverted.\n\nAre you sure you want to execute those DML statements? (If you select No, non-DML statements will be executed)")
				.toString();
		DataloadWarningDialog dialog = new DataloadWarningDialog(Utils.getModalShell(), connection,
				"Continue with DML statements?", msg);
		// A zero return code means the user chose to continue; any other answer leaves DML skipped
		// while other statements still run.
		return Utils.isZero(dialog.open());
	}

	private void executeStatement(String editTabTitle, SalesforceConnection connection,
			ScriptStatement ss, ScriptExecutionOptions options, IProgressMonitor monitor) {
		String executeStr = ss.getScript();

		// Replace variables with values
		if (!options.isSkipVariables() && LicenseFeatures.INSTANCE.isEssentialPlus())
			executeStr = substituteVariables(connection, executeStr);
		if (StringUtils.isBlank(executeStr))
			return;

		switch (ss.getType()) {
		case soql:
			if (LicenseFeatures.INSTANCE.isEssentialPlus() && !options.isExecuteDirect())
				executeStr = expandSoqlFields(connection, executeStr, monitor);
			if (options.isSoqlExplain())
				explainSoql(connection, executeStr, options);
			else
				runSoqlFromSource(editTabTitle, connection, ss.getScript(), executeStr, options);
			break;
		case apex:
			executeApex(connection, executeStr, options);
			break;
		case sosl:
			if (!options.isSoqlExplain())
				executeSosl(connection, executeStr, options);
			break;
		case insert:
		case update:
		case undelete:
		case purge:
		case delete:
			// DML runs only when the earlier confirmation allowed it; otherwise the statement is
			// skipped without notice.
			if (options.isContinueWithDml() && !options.isSoqlExplain())
				executeDml(connection, executeStr, ss.getType(), options);
			break;
		case rest:
			if (!options.isSoqlExplain())
				executeRest(connection, executeStr, options);
			break;
		default:
			// The exception ends the loop in executeScripts, so later statements are not run.
			throw new BusinessException(
					"Execution of script type " + ss.getType() + " is not supported");
		}

		// History is written for every statement that gets past the blank check, including DML
		// that was skipped and explain runs.
		ExecutionHistoryService.instance.addItem(connection.getName(), ss.getScript(),
				executeStr);
	}

	private void explainSoql(SalesforceConnection connection, String executeStr,
			ScriptExecutionOptions options) {
		// The display routines run on the UI thread while this method runs inside the progress
		// task.
		Utils.runInUiThread(
				() -> ExecutionUtils.showSoqlExplain(connection, executeStr,
						options.getEditorInstanceId()));
	}

	private void runSoqlFromSource(String editTabTitle, SalesforceConnection connection, String script,
			String executeStr, ScriptExecutionOptions options) {
		Utils.runInUiThread(
				() -> ExecutionUtils.runSoqlFromSource(editTabTitle, connection, script, executeStr,
						options, options.getEditorInstanceId()));
	}

	private void executeSosl(SalesforceConnection connection, String executeStr,
			ScriptExecutionOptions options) {
		Utils.runInUiThread(() -> ExecutionUtils.showSoslResults(connection, executeStr,
				options.getEditorInstanceId()));
	}

	private void executeRest(SalesforceConnection connection, String executeStr,
			ScriptExecutionOptions options) {
		Utils.runInUiThread(() -> ExecutionUtils.showRestExplorer(connection, executeStr, true));
	}

	private void executeApex(SalesforceConnection connection, String executeStr,
			ScriptExecutionOptions options) {
		Utils.runInUiThread(() -> ExecutionUtils.runApexScript(connection, executeStr));
	}

	private void executeDml(SalesforceConnection connection, String executeStr, ScriptType type,
			ScriptExecutionOptions options) {
		Utils.runInUiThread(() -> ExecutionUtils.runDmlScript(connection, executeStr, type));
	}

	public String expandSoql(SalesforceConnection connection, String soql) {
		return expandSoqlFields(connection, soql, null);
	}

	public String expandSoqlFields(SalesforceConnection connection, String soql,
			IProgressMonitor monitor) {
		// Expand soql
		try {
			if (StringUtils.isBlank(soql))
				return soql;
			SfSqlVisitor v = SfSqlUtils.parse(soql);
			// Only text that parses to exactly one SOQL statement with a FROM object and a select
			// clause is expanded; anything else is returned unchanged.
			if (v.getSoqlStatements().size() != 1)
				return soql;
			SoqlStatement s = v.getSoqlStatements().get(0);
			if (s.getFromClause() == null || s.getFromClause().getObject() == null
					|| s.getSelectClause() == null)
				return soql;
			if (LicenseFeatures.INSTANCE.isEssentialPlus()) {
				// Without a monitor the details are fetched directly; with one, the cached lookup
				// is given the monitor.
				SobjectDetails details = monitor == null
						? connection.getObjectDetails(s.getFromClause().getObject())
						: connection
								.getObjectDetailsCached(s.getFromClause().getObject(), monitor);
				List<String> fields = details.getFields().stream().map(f -> f.getName())
						.collect(Collectors.toList());
				// The lambda ignores its argument, so the expander is offered this object's field
				// names whatever object it asks about.
				soql = SfSqlUtils.expandSoql(soql, (obj) -> fields);
			}
		} catch (ConcurrentModificationException e) {
			// Retry when a ConcurrentModificationException occurs
			return expandSoqlFields(connection, soql, monitor);
		}
		return soql;
	}

	public String substituteVariables(SalesforceConnection connection, String soql) {
		// Resolve variables
		Tuple<String, List<String>> variables = VariableManager.instance.resolve(connection, soql);

		// The tuple holds the text with known variables replaced and the names still unresolved;
		// an empty list means the text is final.
		if (variables.snd().isEmpty()) {
			soql = variables.fst();
		} else {
			VariableValuesDialog dialog = new VariableValuesDialog(Utils.getModalShell(),
					variables.snd().stream().map(x -> new BindVariable(x, ""))
							.collect(Collectors.toList()));
			int resp = dialog.open();
			if (resp == Window.CANCEL)
				return null;

			// Save variables
			for (BindVariable v : dialog.getVariables()) {
				// Entered values are stored as variable defaults, so the recursive call below
				// resolves them and only prompts again if a name still fails to resolve.
				VariableManager.instance
						.addVar(new Var().setName(v.getName()).setDefaultValue(v.getValue()));
			}

			return substituteVariables(connection, soql);
		}
		return soql;
	}

	public List<String> splitStatements(String soqls) {
		List<String> statements = new ArrayList<>();
		// Double and single quotes are tracked, so a ';' inside either does not split.
		boolean quote = false;
		boolean singleQuote = false;
		// A backslash escapes the next character only inside single quotes, so 'it\'s;x' stays one
		// statement.
		boolean escaped = false;
		StringBuilder statement = new StringBuilder();
		for (char c : soqls.toCharArray()) {
			if (escaped) {
				statement.append(c);
				escaped = false;
				continue;
			}
			switch (c) {
			case ';':
				if (quote || singleQuote)
					statement.append(c);
				else {
					// For "select Id from A where Name = 'a;b'; select Id from B" the first ';' is
					// kept and the second splits, giving two statements.
					statements.add(statement.toString());
					statement = new StringBuilder();
				}
				break;
			case '\\':
				escaped = singleQuote;
				statement.append(c);
				break;
			case '\'':
				if (!quote)
					singleQuote = !singleQuote;
				statement.append(c);
				break;
			// No break here: after toggling the double-quote state the character falls through to
			// default and is appended.
			case '"':
				if (!singleQuote)
					quote = !quote;
			default:
				statement.append(c);
			}
		}
		// Last soql
		statements.add(statement.toString());

		// Pieces are trimmed and blank ones, such as those from ';;' or a trailing ';', are
		// dropped.
		return statements.stream().map(s -> s.trim()).filter(s -> Dtils.isNotBlank(s))
				.collect(Collectors.toList());
	}

	public String stripComments(String soql) {
		// A new stripper is created per call, and it replaces the shared field.
		commentStripper = new JavaCommentStripper();
		soql = commentStripper.removeComments(soql);
		return soql;
	}

	public List<String> distinctStatements(List<String> statements) {
		HashMap<String, String> strings = new HashMap<>();
		// Exact, case-sensitive duplicates are removed, keeping the first occurrence and the
		// original order; the map is used only as a set.
		return statements.stream().filter(s -> {
			if (strings.containsKey(s))
				return false;
			strings.put(s, "");
			return true;
		}).collect(Collectors.toList());
	}

	public ScriptType detectType(String statement) {
		return inferType(statement, true);
	}

	private ScriptType inferType(String statement, boolean defaultToApex) {
		// Remove comments
		statement = stripComments(statement.toLowerCase()).trim();

		ScriptType t;
		if (statement.startsWith("select")) {
			t = ScriptType.soql;
		} else if (statement.startsWith("find")) {
			t = ScriptType.sosl;
		} else if (statement.startsWith("insert")) {
			t = ScriptType.insert;
		} else if (statement.startsWith("update")) {
			t = ScriptType.update;
		} else if (statement.startsWith("delete")) {
			t = ScriptType.delete;
		} else if (statement.startsWith("undelete")) {
			t = ScriptType.undelete;
		} else if (statement.startsWith("purge")) {
			t = ScriptType.purge;
		} else if (statement.startsWith("{")) {
			t = ScriptType.rest;
		} else {
			// detectType always passes true, so unrecognized text such as 'System.debug(1)' is
			// treated as Apex.
			t = defaultToApex ? ScriptType.apex : ScriptType.soql;
		}
		return t;
	}

	public List<String> collectDml(SalesforceConnection connection, String script) {
		// Forces statement splitting regardless of editor type; only DML statements are kept, each
		// converted to SOQL text by ExecutionUtils. Blank or statement-free scripts throw from
		// parseScripts before the no-DML check.
		List<ScriptStatement> scriptStatements = parseScripts(script, ScriptType.non_apex);
		List<String> dmlStatements = scriptStatements.stream()
				.filter(s -> s.getType().isDml())
				.map(r -> ExecutionUtils.convertDmlToSoql(r.getScript(), r.getType()))
				.collect(Collectors.toList());
		if (dmlStatements.isEmpty())
			throw new BusinessException("Selected script doesn't contain any DML statements");
		return dmlStatements;
	}
}
