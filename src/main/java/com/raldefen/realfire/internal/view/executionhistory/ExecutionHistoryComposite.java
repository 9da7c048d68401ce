/*
 * Shows the stored execution history as a single-select table above two read-only script viewers,
 * with a toolbar for connection filtering, text search, delete and run actions. The rows come from
 * ExecutionHistoryService, filtered by the connection picked in the toolbar and by the script type
 * given at construction. applyFilters rebuilds that list and reapplies the toolbar's search text.
 * Selecting a row fills the viewers, and opening a row passes it to the onItemChosen callback.
 * History or connection update events trigger a rebuild on the UI thread. In the free edition only
 * a message panel is created, so the toolbar, table and editors stay null.
 */
package com.raldefen.realfire.internal.view.executionhistory;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.widgets.ResizableSplitPane;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.TextMateViewer;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.ConnectionPickerOptions;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.event.Subscriptions;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.savedscripts.SavedScriptManager;
import com.raldefen.realfire.internal.savedscripts.model.ScriptType;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.executionhistory.model.ExecutionHistoryItem;
import com.raldefen.realfire.internal.workspace.ExecutionHistoryService;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ExecutionHistoryComposite extends SubscribedComposite
{
    private TextMateViewer userScriptEditor;
    private TextMateViewer executedScriptEditor;
    /**
     * Shared service instance. Items are read from it for the table, and deleted items are removed
     * through it.
     */
    private ExecutionHistoryService workspace = ExecutionHistoryService.instance;
    private ScriptType scriptType;
    /**
     * Holds the two event subscriptions made in the constructor; dispose releases them.
     */
    private Subscriptions eventSubscriber = new Subscriptions();
    private Consumer<ExecutionHistoryItem> onItemChosen;
    private DataTableWidget<ExecutionHistoryItem> historyTable;
    private Toolbar toolBar;
    /**
     * Connection chosen in the toolbar picker. Null means items from all connections are shown.
     */
    private SalesforceConnection connection;

    public ExecutionHistoryComposite(Composite parent, ScriptType type, Consumer<ExecutionHistoryItem> onItemChosen)
    {
        super(parent, SWT.NONE);

        // The free edition stops here, so toolbar, table, editors and subscriptions are never
        // created.
        if (LicenseFeatures.INSTANCE.isFree())
        {
            new MessagePanel(this, "Execution History feature is available in Essential+ editions");
            return;
        }

        this.scriptType = type;
        this.onItemChosen = onItemChosen;

        // The toolbar is built first because applyFilters and the table's filter listener read
        // toolBar. The toolbar's filter callback only touches historyTable when it fires, after
        // the table exists.
        createToolBar(this);

        ResizableSplitPane splitter = new ResizableSplitPane(this, SWT.VERTICAL);

        createHistoryTable(splitter);

        createEditors(splitter);
        // Gives the table about two thirds of the height: 255 of 378 parts go to the table and 123
        // to the editors.
        splitter.applyWeights(255, 123);

        // First fill of the table. Later fills come from the connection picker and from the update
        // events.
        applyFilters(type);

        // Both events rebuild the table through refreshOnChange, which moves the work onto the UI
        // thread.
        eventSubscriber.subscribe(EventType.ExecutionHistory_Updated, evt -> refreshOnChange());
        eventSubscriber.subscribe(EventType.Connections_Updated, evt -> refreshOnChange());
    }

    private void createEditors(ResizableSplitPane splitter)
    {
        ResizableSplitPane editorSplit = new ResizableSplitPane(splitter, SWT.HORIZONTAL);
        SubscribedPanel userPanel = new SubscribedPanel(editorSplit);
        new Label(userPanel, SWT.NONE).setText("User Script");
        this.userScriptEditor = new TextMateViewer(userPanel, true, true);

        SubscribedPanel sysPanel = new SubscribedPanel(editorSplit);
        new Label(sysPanel, SWT.NONE).setText("Executed Script (If empty, same as User Script)");
        this.executedScriptEditor = new TextMateViewer(sysPanel, true, true);

        // Splits the editor area 60 to 40 in favour of the user script.
        editorSplit.applyWeights(60, 40);
    }

    private void createHistoryTable(SashForm splitter)
    {
        DataTableBuilder<ExecutionHistoryItem> builder = new DataTableBuilder<>();
        builder.setMultiSelect(false);
        builder.setName(getClass().getSimpleName());
        builder.setMenuContributor(this::fillContextMenu);
        builder.setOpenHandler(this::notifyItemsChosen);
        builder.setSelectionHandler(this::onTableSelectionChanged);
        // Keeps the toolbar search box in step when the filter text changes from inside the table.
        builder.setFilterListener(text -> toolBar.setSearchText(text));
        builder.setRecordsLabel("History Items");
        // This second setName replaces the class name set above, so the table is named "Execution
        // History".
        builder.setName("Execution History");

        builder.addColumn("Execution Time", ColumnType.datetime, 150, item -> item.getExecutionDatetime());
        builder.addColumn("Connection", ColumnType.text, 150, item -> item.getConnection());
        builder.addColumn("Type", ColumnType.text, 150, item -> item.getType().getLabel());
        // The count includes the current run, so an item with 2 prior executions shows 3.
        // Appending an empty string turns the number into text.
        builder.addColumn("Executions", ColumnType.int_, 100, item -> item.getPriorExecutions().size() + 1 + "");
        builder.addColumn("Text", ColumnType.text, 1000, item -> item.getText());

        this.historyTable = new DataTableWidget<>(splitter, builder);
    }

    private void createToolBar(Composite parent)
    {
        toolBar = new Toolbar(parent);

        // Starts with no connection, so the picker shows "All". Each pick refilters through
        // setConnectionFilter.
        toolBar.addConnectionPicker(null, new ConnectionPickerOptions().setPlaceholderText("All")).setSelectionListener(this::setConnectionFilter);
        toolBar.onFilter(text -> historyTable.applyFilter(text));

        toolBar.addSeparator();
        toolBar.addButton("Delete", "Deletes selected execution history", this::deleteSelected);
        toolBar.addSeparator();
        toolBar.addMenuItem("Execute In", "icons2/Execute.png;icons2/Execute_dark.png", this::executeSelected, this::fillExecuteInMenu);

        toolBar.addTrailingSpacer();
    }

    private void setConnectionFilter(SalesforceConnection connection)
    {
        // Stored before applyFilters so its connection predicate sees the new value. A null pick
        // shows every connection again.
        this.connection = connection;
        applyFilters(this.scriptType);
    }

    public void notifyItemsChosen(List<ExecutionHistoryItem> items)
    {
        // Nothing happens without a callback or with an empty list. Otherwise each item is passed
        // on in list order.
        if (onItemChosen == null || items.isEmpty())
        {
            return;
        }

        for (ExecutionHistoryItem executionHistoryItem : items)
        {
            onItemChosen.accept(executionHistoryItem);
        }
    }

    public void onTableSelectionChanged(List<ExecutionHistoryItem> items)
    {
        // Only the first item is shown. An empty selection clears both viewers.
        showItemInEditors(items.isEmpty() ? null : items.get(0));
    }

    @Override
    public void dispose()
    {
        // Unsubscribing before disposal stops update events from reaching refreshOnChange for this
        // composite.
        eventSubscriber.unsubscribe();
        super.dispose();
    }

    private void applyFilters(ScriptType type)
    {
        // Connection names match without regard to case, so with "Dev" picked an item stored under
        // "dev" stays in the list. A null connection or null type lets every item through that
        // filter.
        List<ExecutionHistoryItem> items = workspace.getItems().stream().filter(i -> connection == null || i.getConnection().equalsIgnoreCase(connection.getName()))
                .filter(i -> type == null || i.getType().equals(type)).collect(Collectors.toList());

        historyTable.setItems(items);
        // The new list is refiltered with the current search text, so typed text still applies
        // after a reload.
        historyTable.applyFilter(toolBar.getSearchText());
        historyTable.redraw();
    }

    private void refreshOnChange()
    {
        // Events may arrive off the UI thread, so the work is queued there. It is skipped if the
        // table has been disposed by the time it runs.
        Utils.runInUiThread(() ->
        {
            if (!Utils.isDisposed(historyTable))
            {
                applyFilters(scriptType);
                refreshEditors();
            }
        });
    }

    private void fillContextMenu(MenuBuilder menu)
    {
        // Entries are added only when the table reports a first item; otherwise the menu is left
        // unchanged.
        if (historyTable.getFirstItem() != null)
        {
            menu.addAction(Utils.createAction("View Execution Dates", () -> Utils.showInfoWithValue("Executions", buildExecutionDates())));
            menu.addAction(Utils.createAction("Copy to Editor", () -> notifyItemsChosen(historyTable.getItems())));
            menu.addAction(Utils.createAction("Save as Script", () -> SavedScriptManager.instance.createScriptWithText(null, null, historyTable.getFirstItem().getText())));
            menu.addItem("Delete", () -> this.deleteSelected());
            menu.addSeparator();
            menu.addAction(Utils.createImageAction("Execute", "icons2/Execute.png;icons2/Execute_dark.png", () -> this.executeSelected()));
            menu.addConfiguredMenu("Execute In", "icons2/Execute.png;icons2/Execute_dark.png", this::fillExecuteInMenu);
            menu.addContribution(new Separator());
        }
    }

    private void executeSelected()
    {
        ActionsManager.INSTANCE.runExecutionHistoryItems(historyTable.getItems());
    }

    private void fillExecuteInMenu(MenuBuilder m)
    {
        // Adds one entry per connection, in sortConnections order. Choosing an entry runs the
        // table's items against that connection.
        ConnectionService.INSTANCE.sortConnections().forEach(c ->
        {
            m.addItem(c.getName(), () -> ActionsManager.INSTANCE.runExecutionHistory(c, historyTable.getItems()));
        });
    }

    private String buildExecutionDates()
    {
        // The prior execution times are mapped first, then the item's own execution time is put at
        // index 0. The result lists the current time first, followed by the prior ones in stored
        // order, one per line.
        List<String> matches = historyTable.getFirstItem().getPriorExecutions().stream().map(m -> Utils.formatDatetimePreference(m)).collect(Collectors.toList());

        matches.add(0, Utils.formatDatetimePreference(historyTable.getFirstItem().getExecutionDatetime()));

        return matches.stream().collect(Collectors.joining("\n"));
    }

    @Override
    public boolean setFocus()
    {
        return Utils.focusControl(historyTable);
    }

    public void deleteSelected()
    {
        List<ExecutionHistoryItem> selections = historyTable.getItems();

        if (selections.isEmpty())
            return;

        // Deletion happens only after the user confirms; answering no leaves the history
        // untouched.
        boolean ok = Utils.askQuestion("Delete selected items?", "Are you sure you want to delete selected " + selections.size() + " history items?");

        if (!ok)
            return;

        workspace.removeItems(selections);
        // After removal, the first item remaining in the service is selected and shown. If none
        // remain, the selection is reset and the viewers are cleared.
        List<ExecutionHistoryItem> others = workspace.getItems();

        if (!others.isEmpty())
        {
            historyTable.onItemSelected(others.get(0));
            showItemInEditors(others.get(0));
        }
        else
        {
            historyTable.resetSelection();
            this.refreshEditors();
        }
        historyTable.refresh();

    }

    private void refreshEditors()
    {
        showItemInEditors(historyTable.getFirstItem());
    }

    public ExecutionHistoryItem getSelectedItem()
    {
        return historyTable.getFirstItem();
    }

    public void setFilterText(String text)
    {
        // Before the toolbar exists, as in the free edition, the call is ignored.
        if (toolBar == null)
            return;

        toolBar.setSearchText(text);
        historyTable.applyFilter(text);
    }

    private void showItemInEditors(ExecutionHistoryItem item)
    {
        if (item == null)
        {
            // A null item clears both viewers so no earlier script stays visible.
            userScriptEditor.setText("");
            executedScriptEditor.setText("");
        }
        else
        {
            // Both viewers use the language of the item's type. Null script text is shown as an
            // empty string.
            userScriptEditor.setTextForLanguage(item.getType().getCodeLanguage(), Dtils.emptyIfNull(item.getText()));
            executedScriptEditor.setTextForLanguage(item.getType().getCodeLanguage(), Dtils.emptyIfNull(item.getProcessedScript()));
        }
    }
}
