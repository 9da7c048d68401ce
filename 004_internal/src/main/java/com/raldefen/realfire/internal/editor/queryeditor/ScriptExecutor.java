/*
 * Runs the text of a query editor as one or more Salesforce statements. executeScripts parses the
 * text into typed ScriptStatement items and asks once about DML up front. It then runs each
 * statement in order inside a progress task. For each statement it binds variables, expands SOQL
 * fields where licensed, and hands the statement to a QueryUtils runner on the UI thread before
 * recording it in execution history. The statementSplitter field is replaced on every
 * stripComments call, so that tokenizer state is shared across calls on the single INSTANCE.
 */
package com.raldefen.realfire.internal.editor.queryeditor;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.actions.UiUtils;
import com.raldefen.realfire.internal.common.widgets.ConnectionConfirmDialog;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.realfire.internal.license.core.LicenseManager;
import com.raldefen.realfire.internal.savedscripts.model.ScriptType;
import com.raldefen.realfire.internal.variables.VariableManager;
import com.raldefen.realfire.internal.variables.model.Var;
import com.raldefen.realfire.internal.workspace.ExecutionHistoryStore;
import com.raldefen.realfire.ui.model.BindVariable;
import com.raldefen.sfsql.sfsql.SoqlStatement;
import com.raldefen.sfsql.utils.SfSqlUtils;
import com.raldefen.sfsql.utils.SfSqlVisitor;
import com.github.underscore.Tuple;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;

public class ScriptExecutor {

    /**
     * Single shared executor; the private constructor means callers always go through this field.
     */
    public static ScriptExecutor INSTANCE = new ScriptExecutor();

    private StatementTokenizer statementSplitter = new StatementTokenizer();

    private ScriptExecutor() {
    }

    public void executeScripts(String editorInstanceId, final SalesforceConnection connection, final String script,
            ScriptType type, ScriptExecutionOptions options) {

        // A null options argument becomes a fresh default object, so the steps below can read and
        // set flags without null checks.
        final ScriptExecutionOptions effectiveOptions = Dtils.firstNotNull(options, new ScriptExecutionOptions());

        List<ScriptStatement> scripts = parseScripts(script, type);

        if (!effectiveOptions.isSoqlExplain()) {
            // The DML decision is made once, on the calling thread, before the progress task
            // starts, so at most one confirmation dialog appears per run. In explain mode it is
            // skipped because the switch in executeScript never runs DML then.
            effectiveOptions.setContinueWithDml(confirmDml(connection, scripts, effectiveOptions));
        }

        connection.runWithProgress("Executing Scripts...", (monitor) -> {
            // Statements run one after another in parse order, all sharing the same
            // effectiveOptions instance.
            for (ScriptStatement s : scripts) {
                executeScript(editorInstanceId, connection, s, effectiveOptions, monitor);
            }
        });

    }

    private List<ScriptStatement> parseScripts(String script, ScriptType type) {

        if (StringUtils.isBlank(script)) {
            throw new BusinessException("Please specify script to be executed");
        }

        List<ScriptStatement> scripts;

        // Any explicit type other than non_apex makes the whole text a single Apex statement. A
        // null type or non_apex takes the splitting path, where each piece is classified by its
        // leading keyword.
        if (type != null && type != ScriptType.non_apex) {
            scripts = Dtils.listOf(new ScriptStatement(script, ScriptType.apex));
        } else {
            // Comments are stripped before splitting so that a ';' inside a comment does not cut a
            // statement. Duplicate pieces are then dropped and the rest are typed.
            scripts = toScripts(distinctScripts(splitStatements(stripComments(script))));
        }

        // Text such as "; ;" passes the blank check above but yields no statements here.
        if (scripts.isEmpty()) {
            throw new BusinessException("Please enter or select one or more valid queries to be executed");
        }
        return scripts;
    }

    private List<ScriptStatement> toScripts(List<String> stmts) {
        return stmts.stream().map(s -> new ScriptStatement(s, detectScriptType(s))).collect(Collectors.toList());
    }

    private boolean confirmDml(SalesforceConnection connection, List<ScriptStatement> scripts,
            ScriptExecutionOptions options) {
        // Only the count of DML statements is used, for the message below.
        List<ScriptType> dmlStmts = scripts.stream().filter(s -> s.getType().isDml()).map(s -> s.getType())
                .collect(Collectors.toList());
        if (dmlStmts.isEmpty()) {
            // With no DML statements the flag is irrelevant, since no DML case will check it.
            return false;
        }

        if (!connection.isDmlConfirmationRequired()) {
            return true;
        }

        String message = "The script you are about to execute contains " + dmlStmts.size()
                + " DML statements which modifies Salesforce data in connection [" + connection.getName()
                + "]. Once modified, unless you have a backup, it cannot be reverted.\n\n"
                + "Are you sure you want to execute those DML statements? (If you select No, non-DML statements will be executed)";

        // Declining leaves continueWithDml false, so DML statements are skipped while the other
        // statements still run.
        return UiUtils.isConfirmed(new ConnectionConfirmDialog(UiUtils.getShell(), connection,
                "Continue with DML statements?", message).open());
    }

    private void executeScript(String editorInstanceId, SalesforceConnection connection,
            ScriptStatement scriptStatement, ScriptExecutionOptions options, IProgressMonitor monitor) {
        String resolvedScript = scriptStatement.getScript();


        // The unbound text is kept for the SOQL runner and the history entry, while resolvedScript
        // goes on to receive variable values and field expansion.
        String rawScript = resolvedScript;
        if (!options.isSkipVariables() && LicenseManager.features.isLicensed()) {
            // If the user cancels the bind dialog this returns null, which the blank check below
            // treats as nothing to run.
            resolvedScript = bindVariables(connection, resolvedScript);
        }

        if (StringUtils.isBlank(resolvedScript)) {
            // if there is no actual script to execute, just ignore and return
            return;
        }

        switch (scriptStatement.getType()) {
        case soql:
            // if license is not available, then we can't expand the query even if the
            // expand command is mentioned
            if (LicenseManager.features.isLicensed() && !options.isExecuteDirect()) {
                resolvedScript = expandFields(connection, resolvedScript, monitor);
            }

            if (options.isSoqlExplain()) {
                explainSoql(connection, resolvedScript, options);
            } else {
                runSoqlQuery(editorInstanceId, connection, rawScript, resolvedScript, options);
            }
            break;
        case apex:
            runApexScript(connection, resolvedScript, options);
            break;
        case sosl:
            if (!options.isSoqlExplain()) {
                runSosl(connection, resolvedScript, options);
            }
            break;
        case insert:
        case update:
        case delete:
        case undelete:
        case purge:
            // DML runs only when the earlier confirmation allowed it and the run is not an explain
            // run.
            if (options.isContinueWithDml() && !options.isSoqlExplain()) {
                runTyped(connection, resolvedScript, scriptStatement.getType(), options);
            }
            break;
        case rest:
            if (!options.isSoqlExplain()) {
                runRestScript(connection, resolvedScript, options);
            }
            break;
        default:
            throw new BusinessException("Execution of script type " + scriptStatement.getType() + " is not supported");
        }

        // History is written for every type the switch handles, including statements it skipped.
        // The default case throws before reaching this line.
        ExecutionHistoryStore.instance.addExecution(connection.getName(), rawScript, resolvedScript);
    }

    private void runSosl(SalesforceConnection connection, String script, ScriptExecutionOptions options) {
        // Each runner posts its QueryUtils call through UiUtils.runInUi, since executeScript
        // itself runs inside the progress task.
        UiUtils.runInUi(() -> {
            QueryUtils.executeSosl(connection, script, options.getEditorInstanceId());
        });
    }

    private void runSoqlQuery(String editorInstanceId, SalesforceConnection connection, String rawScript,
            String resolvedScript, ScriptExecutionOptions options) {

        UiUtils.runInUi(() -> {
            QueryUtils.executeSoql(editorInstanceId, connection, rawScript, resolvedScript, options,
                    options.getEditorInstanceId());
        });
    }

    private void explainSoql(SalesforceConnection connection, String script, ScriptExecutionOptions options) {
        UiUtils.runInUi(() -> {
            QueryUtils.explainSoql(connection, script, options.getEditorInstanceId());
        });
    }

    private void runRestScript(SalesforceConnection connection, String script, ScriptExecutionOptions options) {
        UiUtils.runInUi(() -> {
            QueryUtils.executeRest(connection, script, true);
        });
    }

    private void runApexScript(SalesforceConnection connection, String script, ScriptExecutionOptions options) {
        UiUtils.runInUi(() -> {
            QueryUtils.executeApex(connection, script);
        });
    }

    private void runTyped(SalesforceConnection connection, String script, ScriptType type,
            ScriptExecutionOptions options) {
        UiUtils.runInUi(() -> {
            QueryUtils.executeDml(connection, script, type);
        });
    }

    public String expandFields(SalesforceConnection connection, String query) {
        return expandFields(connection, query, (IProgressMonitor) null);
    }

    /**
     * Returns the query unchanged when it is blank, does not parse to exactly one SOQL statement,
     * or lacks a FROM object or SELECT clause. Otherwise it describes the FROM object through the
     * connection, using the monitor when one is given, and passes every field name of that object
     * to SfSqlUtils.expandSoql.
     */
    public String expandFields(SalesforceConnection connection, String query, IProgressMonitor monitor) {

        try {

            if (StringUtils.isBlank(query))
                return query;

            SfSqlVisitor v = SfSqlUtils.parse(query);
            if (v.getSoqlStatements().size() != 1)
                return query;

            SoqlStatement pq = v.getSoqlStatements().get(0);
            if (pq.getFromClause() == null || pq.getFromClause().getObject() == null || pq.getSelectClause() == null) {
                return query;
            }

            if (LicenseManager.features.isLicensed()) {
                List<String> fields = (monitor == null ? connection.describeSobject(pq.getFromClause().getObject())
                        : connection.describeSobject(pq.getFromClause().getObject(), monitor)).getFields().stream()
                        .map(f -> f.getName()).collect(Collectors.toList());
                // The lambda ignores its argument and always supplies the same field list of the
                // FROM object.
                query = SfSqlUtils.expandSoql(query, (s) -> fields);
            }

            return query;
        } catch (ConcurrentModificationException e) {
            // On a ConcurrentModificationException the whole expansion is retried with the same
            // arguments.
            return expandFields(connection, query, monitor);
        }
    }

    public String bindVariables(SalesforceConnection connection, String script) {
        // The tuple holds the text with known variables applied (fst) and the names still
        // unresolved (snd). With nothing unresolved, the substituted text is the result.
        Tuple<String, List<String>> t = VariableManager.instance.applyVariables(connection, script);
        if (t.snd().isEmpty())
            return t.fst();

        BindVariableDialog d = new BindVariableDialog(UiUtils.getShell(),
                t.snd().stream().map(v -> new BindVariable(v, "")).collect(Collectors.toList()));

        // The AtomicBoolean lets the dialog lambda report a cancel back to this method.
        AtomicBoolean ab = new AtomicBoolean(true);
        UiUtils.runInUi(() -> {
            int ret = d.open();
            if (ret == Dialog.CANCEL) {
                ab.set(false);
            }
        });

        if (!ab.get()) {
            // if cancelled, return null, so we know script was not processed
            // at all
            return null;
        }
        // Each entered value is stored as a variable default, and the recursive call then
        // re-applies variables to the original script with those values known.
        for (BindVariable v : d.getVariables()) {
            VariableManager.instance.addVariable(new Var().setName(v.getName()).setDefaultValue(v.getValue()));
        }

        return bindVariables(connection, script);
    }

    /**
     * Splits script by looking at ; char
     * 
     * @return List of individual statement
     */
    public List<String> splitStatements(String model) {

        // Example: "select 'a;b' from x; delete y" gives "select 'a;b' from x" and "delete y". A
        // backslash escapes the next character only inside single quotes, so 'it\'s' stays one
        // literal.
        List<String> stmts = new ArrayList<>();

        // Single and double quotes are tracked; a ';' inside either does not end a statement.
        boolean inQuote = false;
        boolean inSingleQuote = false;
        boolean escaped = false;
        StringBuilder current = new StringBuilder();
        for (char c : model.toCharArray()) {
            if (escaped) {
                current.append(c);
                escaped = false;
                continue;
            }
            switch (c) {
            case '\\':
                // The escape flag is set only within a single-quoted string. Elsewhere the
                // backslash is copied as plain text.
                escaped = inSingleQuote;
                current.append(c);
                break;
            case '\'':
                if (!inQuote) {
                    inSingleQuote = !inSingleQuote;
                }
                current.append(c);
                break;
            case '"':
                // The case has no break, so it falls into default, which appends the quote
                // character.
                if (!inSingleQuote) {
                    inQuote = !inQuote;
                }
            default:
                current.append(c);
                break;
            case ';':
                if (inQuote || inSingleQuote) {
                    current.append(c);
                } else {
                    stmts.add(current.toString());
                    current = new StringBuilder();
                }
                break;
            }
        }
        // The text after the last ';' is always kept; trimming and the blank filter then drop
        // empty pieces, so "a;;b;" gives "a" and "b".
        stmts.add(current.toString());

        return stmts.stream()
                .map(s -> s.trim())
                .filter(s -> Dtils.isNotBlank(s))
                .collect(Collectors.toList());
    }

    public String stripComments(String model) {
        // A new tokenizer is created on each call and stored in the field, so no tokenizer state
        // carries over from an earlier call.
        statementSplitter = new StatementTokenizer();
        return statementSplitter.stripComments(model);
    }

    public List<String> distinctScripts(List<String> scripts) {
        // Keeps the first occurrence of each exact string, in input order; for example "a", "b",
        // "a" gives "a", "b". The match is case- and whitespace-sensitive.
        Map<String, String> m = new HashMap<String, String>();
        return scripts.stream()
                .filter(s -> {
                    if (m.containsKey(s)) {
                        return false;
                    }
                    m.put(s, "");
                    return true;
                })
                .collect(Collectors.toList());
    }

    public ScriptType detectScriptType(String script) {
        return detectType(script, true);
    }

    private ScriptType detectType(String script, boolean nonSoqlScriptsIsNsoql) {
        script = stripComments(script.toLowerCase()).trim();

        if (script.startsWith("select")) { // no I18N
            return ScriptType.soql;
        }
        if (script.startsWith("find")) { // no I18N
            return ScriptType.sosl;
        }
        if (script.startsWith("insert")) { // no I18N
            return ScriptType.insert;
        }
        if (script.startsWith("update")) { // no I18N
            return ScriptType.update;
        }
        if (script.startsWith("delete")) { // no I18N
            return ScriptType.delete;
        }
        if (script.startsWith("undelete")) { // no I18N
            return ScriptType.undelete;
        }
        if (script.startsWith("purge")) { // no I18N
            return ScriptType.purge;
        }
        if (script.startsWith("{")) { // no I18N
            return ScriptType.rest;
        }

        // Text that matches no keyword becomes apex when the flag is true, which detectScriptType
        // always passes, and soql otherwise.
        return nonSoqlScriptsIsNsoql ? ScriptType.apex : ScriptType.soql;
    }

    public List<String> getDmlStatements(SalesforceConnection connection, String model) {
        // Parsing as non_apex forces splitting and per-statement typing. Blank text or text with
        // no statements throws from parseScripts before the DML check below.
        List<ScriptStatement> selectedScript = parseScripts(model, ScriptType.non_apex);

        List<String> dmlScripts = selectedScript.stream()
                .filter(s -> s.getType().isDml())
                .map(s -> QueryUtils.formatDml(s.getScript(), s.getType()))
                .collect(Collectors.toList());

        if (dmlScripts.isEmpty()) {
            throw new BusinessException("Selected script doesn't contain any DML statements");
        }

        return dmlScripts;
    }


}
