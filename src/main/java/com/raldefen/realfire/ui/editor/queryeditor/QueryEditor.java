/*
 * Provides a text editor for SOQL scripts, with a connection toolbar and connection panel around
 * the text area. init turns the three accepted input kinds into a QueryEditorInput plus a File.
 * createPartControl builds the layout and hands the innermost composite to the base text editor.
 * Most run commands go through executeQuery: choose the text to run (the selection, or the
 * statement around the caret), make sure a connection exists, then pass the text and options to
 * the shared ScriptExecutor. A static field remembers the editor that last took focus, so other
 * code can find the most recent query editor.
 */
package com.raldefen.realfire.ui.editor.queryeditor;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.FileProvider;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.widgets.BackgroundComposite;
import com.raldefen.realfire.internal.common.widgets.ResizableSplitPane;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.editor.queryeditor.ConnectionToolbar;
import com.raldefen.realfire.internal.editor.queryeditor.QueryEditorInput;
import com.raldefen.realfire.internal.editor.queryeditor.ScriptExecutor;
import com.raldefen.realfire.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.recent.RecentFilesManager;
import com.raldefen.realfire.internal.savedscripts.model.ScriptType;
import com.raldefen.realfire.internal.soqlbuilder.SoqlBuilderDialog;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.soqlresult.SplitRangeDialog;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.ConnectionProvider;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.view.executionhistory.ExecutionHistoryView;
import com.raldefen.realfire.ui.view.explorer.ExplorerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.internal.EditorReference;
import org.eclipse.ui.internal.genericeditor.ExtensionBasedTextEditor;
import org.eclipse.ui.part.FileEditorInput;

public class QueryEditor extends ExtensionBasedTextEditor implements FileProvider, ConnectionProvider {
    public static final String ID = "com.raldefen.realfire.ui.editor.queryeditor.QueryEditor";
    /**
     * Set in setFocus and cleared lazily in getLatestSoqlEditor once that editor's source viewer
     * is gone.
     */
    private static QueryEditor latestSoqlEditor;
    /**
     * Random id for this editor instance; it is stamped on the options built by
     * getScriptExecutionOptions and on split-range runs.
     */
    private String editorInstanceId = Utils.newUuid();

    private QueryEditorInput input;
    private ConnectionToolbar toolbar;
    private ConnectionPanel connContainer;
    private File file;
    private ScriptExecutor scriptExecutor = ScriptExecutor.instance;

    @Override
    public SalesforceConnection getConnection() {
        // Works only after createPartControl has built the toolbar.
        return toolbar.getConnection();
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        // A QueryEditorInput is kept as given, which may carry a connection. The file is read from
        // it through a FileStoreEditorInput cast, so it must also be of that type.
        if (input instanceof QueryEditorInput) {
            this.input = (QueryEditorInput) input;
            file = Utils.toFileFromStoreInput(((FileStoreEditorInput) input));
        } else if (input instanceof FileStoreEditorInput) {
            // Plain file inputs are wrapped in a QueryEditorInput with no connection, so the rest
            // of the editor deals with a single input type.
            this.input = new QueryEditorInput(null, Utils.toFileStore(((FileStoreEditorInput) input).getURI()));
            file = Utils.toFileFromStoreInput(((FileStoreEditorInput) input));
        } else if (input instanceof FileEditorInput) {
            this.input = new QueryEditorInput(null, Utils.toFileStore(((FileEditorInput) input).getURI()));
            file = Utils.toFileFromEditorInput((FileEditorInput) input);
        } else {
            throw new SystemException("Unrecognized input format " + input.getClass().getName());
        }
        // Recorded in recent files from the normalized input's URI, whichever input kind was
        // given.
        RecentFilesManager.INSTANCE.addFile(Utils.toFile2(this.input.getURI()));
        // The base editor receives the normalized input, not the original one.
        super.init(site, this.input);
        setTitleImage(UIResources.getImage("icons2/sql.png"));
    }

    @Override
    public void createPartControl(Composite parent) {
        IEditorReference[] refs = Utils.getActivePage2().getEditorReferences();
        EditorReference ref = refs.length > 0 ? (EditorReference) refs[0] : null;
        IWorkbenchPartSite site = ref != null ? ref.getSite() : null;

        parent.setLayout(Utils.createGridLayout(1, 0, 0));
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        parent.setLayoutData(gd);

        // Nesting: parent holds the connection panel, which holds a vertical split pane, which
        // holds the main composite with the toolbar above the text editor.
        connContainer = new ConnectionPanel(parent, null);
        SashForm editorParent = new ResizableSplitPane(connContainer, SWT.VERTICAL | SWT.SMOOTH);
        editorParent.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
        editorParent.setSashWidth(1);

        BackgroundComposite mainComposite = new BackgroundComposite(editorParent, SWT.NONE);
        mainComposite.setLayout(Utils.createGridLayout(1, 0, 0));
        mainComposite.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());

        toolbar = new ConnectionToolbar(mainComposite, this);
        toolbar.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
        // Keeps the panel in step with every later connection picked in the toolbar.
        toolbar.onConnectionChanged(t -> connContainer.setConnection(t));
        if (input.getConnection() != null) {
            toolbar.setConnection(input.getConnection());
        }
        // The panel is also set directly from the toolbar's current connection, which covers an
        // input that brings no connection.
        connContainer.setConnection(toolbar.getConnection());

        final BackgroundComposite editorComposite = new BackgroundComposite(mainComposite, SWT.NONE);
        editorComposite.setLayout(new FillLayout());
        editorComposite.setLayoutData(Utils.fillGridData());

        // The base text editor builds its source viewer inside editorComposite, so getSourceViewer
        // and the text methods below work only after this.
        super.createPartControl(editorComposite);
    }


    public void executeQuery() {
        // Null options make executeQuery build the defaults from preferences.
        executeQuery(null);
    }

    public void executeSoqlExplain() {
        executeQuery(getScriptExecutionOptions().setSoqlExplain(true));
    }

    public void executeToolingApi() {
        executeQuery(getScriptExecutionOptions().setUseToolingApi(true));
    }

    public void executeBulkApiPkChunking() {
        // Enables both Bulk API and PK chunking on top of the default options.
        executeQuery(getScriptExecutionOptions().setUseBulkApi(true).setBulkApiPkChunking(true));
    }

    public void executeBulkApi() {
        executeQuery(getScriptExecutionOptions().setUseBulkApi(true));
    }

    public void executeDirect() {
        executeQuery(getScriptExecutionOptions().setExecuteDirect(true));
    }

    public void executeRaw() {
        executeQuery(getScriptExecutionOptions().setRawOutput(true));
    }

    public void executeDmlSoql() {
        // Gathers the queries derived from the DML in the current statement and runs them as one
        // script joined by ";\n\n". It uses plain preference options without this editor's id, and
        // each getConfirmedConnection call connects if needed.
        String soql = Dtils.join(scriptExecutor.collectDml(getConfirmedConnection(), getQueryToExecute()), ";\n\n");
        scriptExecutor.executeScripts(null,
                getConfirmedConnection(),
                soql,
                ScriptType.non_apex,
                Preferences.getScriptExecutionOptions());
    }

    public void viewDmlSoql() {
        // Shows the same derived queries in an info dialog, separated by dashed lines, without
        // running them.
        Utils.showInfo("DML Soql Queries", Dtils.join(scriptExecutor.collectDml(getConfirmedConnection(), getQueryToExecute()), "\n\n----------------------------\n\n"));
    }

    private void executeQuery(ScriptExecutionOptions options) {
        options = options == null ? getScriptExecutionOptions() : options;
        try {
            // Errors from connecting, including the missing-connection BusinessException, and
            // errors from execution are reported through handleError rather than thrown.
            scriptExecutor.executeScripts(null, getConfirmedConnection(), getQueryToExecute(), ScriptType.non_apex, options);
        } catch (Exception e) {
            Utils.handleError(e);
        }
    }

    private ScriptExecutionOptions getScriptExecutionOptions() {
        // Each run starts from the preference options and stamps this editor's id on them.
        return Preferences.getScriptExecutionOptions().setEditorInstanceId(editorInstanceId);
    }

    private String getQueryToExecute() {
        String soqlQuery = getSelectedText();

        final StyledText textWidget = getSourceViewer().getTextWidget();
        String nextLine, prevLine;
        if (StringUtils.isEmpty(soqlQuery)) {
            int lineNo = textWidget.getLineAtOffset(textWidget.getCaretOffset());
            List<String> soqlLines = new ArrayList<>();
            String line = textWidget.getLine(lineNo);
            if (Dtils.isNotBlank(line)) {
                // Text after a ';' on the caret line is dropped.
                soqlLines.add(line.contains(";") ? StringUtils.substringBefore(line, ";") : line);
            }
            // The forward scan runs only when the caret line has no ';', since a ';' there already
            // ends the statement.
            for (int i = lineNo + 1; !line.contains(";") && i < textWidget.getLineCount(); ++i) {
                nextLine = textWidget.getLine(i);
                // A blank line ends the statement only once something has been collected, so
                // leading blank lines are skipped.
                if (Dtils.isBlank(nextLine) && !soqlLines.isEmpty()) {
                    break;
                }
                if (nextLine.contains(";")) {
                    soqlLines.add(StringUtils.substringBefore(nextLine, ";"));
                    break;
                }
                if (Dtils.isNotBlank(nextLine)) {
                    soqlLines.add(nextLine);
                }
            }
            if (Dtils.isNotBlank(line) || soqlLines.isEmpty()) {
                for (int i = lineNo - 1; i >= 0; --i) {
                    prevLine = textWidget.getLine(i);
                    if (Dtils.isBlank(prevLine) && !soqlLines.isEmpty()) {
                        break;
                    }
                    if (prevLine.contains(";")) {
                        // Only the text after the last ';' of an earlier line belongs to this
                        // statement; "a; select x" contributes " select x".
                        soqlLines.add(0, StringUtils.substringAfterLast(prevLine, ";"));
                        break;
                    }
                    if (Dtils.isNotBlank(prevLine)) {
                        soqlLines.add(0, prevLine);
                    }
                }
            }
            soqlQuery = Dtils.join(soqlLines, "\n");
            // When nothing usable was collected, the whole editor text is used instead.
            soqlQuery = Dtils.firstNotBlank(soqlQuery, textWidget.getText());
        }
        return soqlQuery;
    }

    private SalesforceConnection getConfirmedConnection() {
        SalesforceConnection conn = toolbar.getConnection();
        if (conn == null) {
            // A missing connection stops the run with a message that tells the user how to add
            // one.
            throw new BusinessException("Please select a connection to execute the query. If there are no connections listed, try adding a new "
                    + "connection using 'New Connection' command.");
        }
        // Connects on demand before returning.
        return conn.connectIfNeeded();
    }

    public QueryEditorInput getInput() {
        return input;
    }

    public String getSelectedText() {
        return getSourceViewer().getTextWidget().getSelectionText();
    }

    public String getText() {
        return getSourceViewer().getTextWidget().getText();
    }

    public static QueryEditor getLatestSoqlEditor() {
        // An editor whose viewer is gone is dropped, so callers get null rather than a closed
        // editor.
        if (latestSoqlEditor != null && latestSoqlEditor.getSourceViewer() == null) {
            latestSoqlEditor = null;
        }
        return latestSoqlEditor;
    }

    @Override
    public void setFocus() {
        latestSoqlEditor = this;
        super.setFocus();
    }

    public void setFocusToText() {
        getSourceViewer().getTextWidget().setFocus();
    }

    private StyledText getTextWidget() {
        final ISourceViewer viewer = getSourceViewer();
        // Returns null instead of failing when the viewer does not exist yet or is gone.
        return viewer != null ? viewer.getTextWidget() : null;
    }

    public void insertOrHighlightSoql(String text) {
        Utils.insertOrSelectText(getTextWidget(), text);
        // Fired because the text was changed by code rather than by typing.
        firePropertyChange(IEditorPart.PROP_DIRTY);
    }

    public void buildNewQuery() {
        SalesforceConnection conn = getConfirmedConnection();
        if (conn == null) {
            return;
        }
        // If not yet connected, the whole method runs again once the connection is made, and this
        // call ends.
        if (!conn.isConnected()) {
            conn.runWhenConnected(() -> buildNewQuery());
            return;
        }
        SalesforceConnection selectedConn = toolbar.getConnection();
        if (selectedConn == null) {
            toolbar.setLabel("Please select or add connection and try again");
            return;
        }
        SoqlBuilderDialog dialog = new SoqlBuilderDialog(Utils.getModalShell(), selectedConn, null, true);
        // The dialog's SOQL is inserted only on a zero return code, which is the JFace OK code.
        if (Utils.isZero(dialog.open())) {
            insertOrHighlightSoql(dialog.getSoql());
        }

    }

    public void openExecutionHistory() {
        Utils.executeCommandWithEvent("com.raldefen.realfire.ui.command.ShowExecutionHistory", null);
        // After the history view is shown, its filter is set to Soql entries.
        ExecutionHistoryView.setExecutionHistoryFilter("Soql");
    }

    @Override
    protected void doSetInput(IEditorInput input) throws CoreException {
        // Also covers inputs set after init, such as after a save as; file store inputs are added
        // to recent files.
        super.doSetInput(input);
        if (input instanceof FileStoreEditorInput) {
            RecentFilesManager.INSTANCE.addFile(Utils.toFile2(((FileStoreEditorInput) input).getURI()));
        }
    }


    public void setConnection(SalesforceConnection conn) {
        toolbar.setConnection(conn);
    }

    @Override
    protected void editorContextMenuAboutToShow(IMenuManager menu) {
        // Editor items are added before the base editor's menu items; some submenu entries depend
        // on the license tier.
        menu.add(Utils.createImageAction("Execute", "icons2/Execute.png;icons2/Execute_dark.png", () -> executeQuery()));
        MenuBuilder submenu = new MenuBuilder("Execute Other", "icons2/Execute.png;icons2/Execute_dark.png");
        submenu.addItem("Execute via Tooling Api", () -> executeToolingApi());
        if (LicenseFeatures.INSTANCE.isProfessionalPlus()) {
            submenu.addItem("Execute via Bulk Api", () -> executeBulkApi());
        }
        submenu.addItem("Execute Direct", () -> executeDirect());

        if (LicenseFeatures.INSTANCE.isProfessionalPlus()) {
            submenu.addItem("Execute with Split Ranges", () -> executeSplitRanges());
        }
        if (LicenseFeatures.INSTANCE.isEssentialPlus()) {
            submenu.addItem("Execute as Async Soql", () -> executeAsyncSoql());
        }

        submenu.addContribution(new Separator());
        submenu.addItem("Explain Soql", () -> executeSoqlExplain());
        if (LicenseFeatures.INSTANCE.isProfessionalPlus()) {
            submenu.addItem("View Records matched by DML", () -> executeDmlSoql());
            submenu.addItem("View Soql used by DML", () -> viewDmlSoql());
        }
        menu.add(submenu.getManager());
        menu.add(new Separator());
        menu.add(Utils.createImageAction("Build Soql", "icons2/showCode.png;icons2/showCode_dark.png", () -> buildNewQuery()));

        super.editorContextMenuAboutToShow(menu);
    }

    public void executeSplitRanges() {
        SplitRangeDialog dialog = new SplitRangeDialog(Utils.getModalShell());
        // Runs only when the dialog returns zero (OK); the split options come from the dialog, not
        // from preferences.
        if (!Utils.isZero(dialog.open())) {
            return;
        }
        executeQuery(dialog.getOptions().setEditorInstanceId(editorInstanceId));
    }

    public void executeAsyncSoql() {
        // Hands the statement to the async SOQL action with the toolbar's current connection,
        // without checking or connecting it first.
        ActionsManager.INSTANCE.newAsyncSoql(getConnection(), getQueryToExecute());
    }

    @Override
    public File getFile() {
        // The file resolved in init.
        return file;
    }
}
