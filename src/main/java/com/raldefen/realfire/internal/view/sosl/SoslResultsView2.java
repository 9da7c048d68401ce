/*
 * Displays the outcome of a SOSL search. While the query runs it shows a progress indicator.
 * Afterwards it shows one records panel or a set of closable tabs with one per matched object, a
 * no-records note, or an error panel. executeSosl stores the connection and text in a shared
 * SoslQueryState and schedules a SoslQueryJob. The job's callbacks, showResults and showError, run
 * on the UI thread. Each callback first clears the panel that was shown, then builds the new one
 * and lays out again. The ActionBarHost receives status text and is told to refresh its actions
 * whenever the executing flag changes.
 */
package com.raldefen.realfire.internal.view.sosl;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.CodeEditor;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.RestError;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.SoslQueryState;
import com.raldefen.realfire.internal.restclient.HttpErrorException;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.soqlresult.ActionBarHost;
import com.raldefen.realfire.internal.view.soqlresult.NoOpSoqlResultView;
import com.raldefen.realfire.internal.view.soqlresult.ProgressIndicator;
import com.raldefen.realfire.internal.view.soqlresult.RecordsViewOptions;
import com.raldefen.realfire.internal.view.soqlresult.SoqlDetailsComposite;
import com.raldefen.realfire.internal.view.soqlresult.SoqlResultView;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.ConnectionProvider;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wb.swt.ResourceManager;

public class SoslResultsView2 extends Composite implements ConnectionProvider
{

    private SoqlDetailsComposite errorPanel;
    private CodeEditor infoPanel;
    private SoqlResultView recordsPanel;
    private CTabFolder tabFolder;
    /**
     * Maps each object name to its tab. It is filled when results are shown in tabs and emptied
     * along with them.
     */
    private Map<String, CTabItem> tabItemsByName = new HashMap<>();
    /**
     * Reused across runs: executeSosl overwrites its input, and reexecute reads the connection and
     * text back from it. It is set to null on dispose.
     */
    private SoslQueryState queryState;
    /**
     * Null while a query runs and after a success. hasError and showErrorMessage test it.
     */
    private String errorMessage;
    private ActionBarHost host;
    private boolean executing;
    private ProgressIndicator executingPanel;
    /**
     * Fixed at construction. True gives one tab per matched object; false shows only the first
     * result set.
     */
    private boolean showInTabs;

    public SoslResultsView2(Composite parent, ActionBarHost host, boolean showInTabs)
    {
        super(parent, SWT.NONE);

        this.showInTabs = showInTabs;

        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.verticalSpacing = 0;
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.horizontalSpacing = 0;
        setLayout(gridLayout);

        // A null host is replaced by a NoOpSoqlResultView, so the rest of the class calls host
        // methods without null checks.
        this.host = Dtils.firstNotNull(host, new NoOpSoqlResultView());

        this.queryState = new SoslQueryState();

    }

    public void executeSosl(SalesforceConnection conn, String sosl)
    {
        queryState.setNewInput(conn, sosl);
        // conn must be non-null here, since its name goes into the tooltip.
        host.setDatagridTooltip("Connection: " + conn.getName() + ", Sosl: " + sosl);

        startExecution();
    }

    private void startExecution()
    {
        // Set before refreshActionsState so the host sees the running state.
        executing = true;
        errorMessage = null;

        // clean
        clearResults();
        executingPanel = new ProgressIndicator(this, "Executing", null);
        // Lays out the new progress indicator in place of the panels that were just cleared.
        layout(true);

        host.refreshActionsState();
        host.setStatus("Executing Sosl...");

        // The job passes the same queryState object back to showResults.
        Utils.scheduleJob(new SoslQueryJob(queryState, this::showResults, this::showError));
    }

    public void showResults(SoslQueryState query)
    {
        this.executing = false;
        host.refreshActionsState();

        updateStatus();

        // Removes the progress indicator and any earlier panels before new ones are added.
        clearResults();

        if (query.getResults().isEmpty())
        {
            showNoRecords();
        }
        else
        {
            if (!showInTabs)
            {
                // Without tabs only the first result set is shown, and other matched objects are
                // not displayed.
                recordsPanel = this.createRecordsPanel(this, query, query.getResults().get(0));
            }
            else
            {
                // Creating the TabFolder
                tabFolder = new CTabFolder(this, SWT.BORDER);
                tabFolder.setMRUVisible(true);
                tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
                tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(35));

                // Creating the Tab with Control and Image
                query.getResults().forEach(set ->
                {
                    CTabItem item = new CTabItem(tabFolder, SWT.NONE);
                    item.setShowClose(true);
                    item.setControl(this.createRecordsPanel(tabFolder, query, set));
                    if (set.isCustomObject())
                        item.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/object_standard.png"));
                    else
                        item.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/object_custom.png"));
                    item.setText(set.getSobject().getName() + " (" + set.getRecords().size() + " Rows)");
                    // Keyed by object name, so if two result sets shared a name the later tab
                    // would replace the earlier one in the map.
                    this.tabItemsByName.put(set.getSobject().getName(), item);
                });

                // Selects the first tab so a result is visible without a click.
                if (tabFolder.getItems().length > 0)
                    tabFolder.setSelection(tabFolder.getItems()[0]);

                tabFolder.layout();
            }
        }
        layout();
    }

    private SoqlResultView createRecordsPanel(Composite parent, SoslQueryState query, SfdcRecordSet record)
    {
        SoqlResultView resultView = new SoqlResultView(parent, new RecordsViewOptions().setShowActionBar(true).setReadOnly(true));
        resultView.setResults(query.getConnection(), "", record);
        resultView.redraw();
        return resultView;
    }

    private void updateStatus()
    {
        // Reads the field, which holds the same object the job returned. For example, results for
        // Account and Contact give "Matched 2 Objects".
        if (queryState == null)
        {
            host.setStatus("");
        }
        else if (queryState.getResults().isEmpty())
        {
            host.setStatus("No Records");
        }
        else
        {
            host.setStatus("Matched " + queryState.getResults().size() + " Objects");
        }
    }

    private void showNoRecords()
    {
        infoPanel = new CodeEditor(this, false, true, false);
        infoPanel.setBackground(UIResources.getColorWidgetBg());

        infoPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        infoPanel.setText("\n" + "Query returned no records");
    }

    private void showError(Exception e)
    {
        executing = false;
        host.setStatusError("Execution Error");
        errorMessage = e.getMessage();

        // For HTTP errors the response body is preferred, falling back to the exception message
        // when the body is blank.
        if (e instanceof HttpErrorException)
        {
            errorMessage = ((HttpErrorException) e).getResponseBody();
            if (Dtils.isBlank(errorMessage))
                errorMessage = e.getMessage();

            // A body containing "errorCode" is parsed as a JSON list of RestError, and only the
            // first entry's trimmed message is kept.
            if (errorMessage.contains("errorCode"))
            {
                errorMessage = JsonMapper.INSTANCE.toList(errorMessage, RestError.class).get(0).getMessage().trim();
            }
        }

        host.refreshActionsState();

        // clean
        clearResults();

        // The SOSL text is passed in both query text arguments of SoqlDetailsComposite.
        errorPanel = new SoqlDetailsComposite(this, this.queryState.getConnection(), this.queryState.getSosl(), this.queryState.getSosl(), errorMessage);
        errorPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        layout(true);
    }

    private void clearResults()
    {
        // Clears the progress indicator first, then the tab folder with its tabs, then any error,
        // info or records panel.
        Utils.disposeControl(executingPanel);

        if (tabFolder != null)
        {
            this.tabItemsByName.clear();
            for (CTabItem item : tabFolder.getItems())
            {
                // The map is emptied first. Each tab is then disposed with errors ignored, so one
                // failure does not stop the others.
                Dtils.runIgnoreError(() -> item.dispose());
            }
            tabFolder.dispose();
            tabFolder = null;
        }

        if (errorPanel != null)
            errorPanel.dispose();

        if (infoPanel != null)
            infoPanel.dispose();

        if (recordsPanel != null)
            recordsPanel.dispose();

    }

    public boolean isExecuting()
    {
        return executing;
    }

    public void reexecute()
    {
        // Runs the last query again with the same connection and text.
        executeSosl(queryState.getConnection(), queryState.getSosl());
    }

    public void showSosl()
    {
        if (Dtils.isNotBlank(queryState.getSosl()))
        {
            Utils.showInfoWithValue("Sosl", queryState.getSosl());
        }
    }

    public void onActivated()
    {

    }

    public void showErrorMessage()
    {
        if (Dtils.isNotBlank(this.errorMessage))
        {
            Utils.showInfoWithValue("Execution Error", this.errorMessage);
        }

    }

    public boolean hasError()
    {
        return Dtils.isNotBlank(this.errorMessage);
    }

    public boolean canExecute()
    {
        // Execution needs both a connection and non-blank SOSL from the last input.
        if (this.queryState.getConnection() != null && Dtils.isNotBlank(this.queryState.getSosl()))
            return true;

        return false;
    }

    @Override
    public void dispose()
    {
        // Results are emptied and the state is dropped before the panels are cleared, so
        // getConnection returns null after dispose.
        if (queryState != null && queryState.getResults() != null)
            queryState.getResults().clear();
        queryState = null;

        clearResults();

        super.dispose();
    }

    @Override
    public SalesforceConnection getConnection()
    {
        // Returns null once the view has been disposed.
        return queryState != null ? queryState.getConnection() : null;
    }

}
