/*
 * Lets the user compare the records one SOQL query returns from a source and a target Salesforce
 * connection, edit either side, and save the edits back. A fetch expands the query for each
 * connection, runs both in parallel, and wraps the two results in a CompareModel. That model is
 * shared state: the grid, the cell menu, filters, export and save all read or change it, and most
 * actions do nothing until a fetch has set it. Heavy work (fetch, re-key, save) runs through the
 * Refresher as background jobs, and widget calls inside those jobs go through the UI-thread
 * helpers. Edits collected in the model are split per side into inserts, updates and deletes and
 * written to both orgs in parallel.
 */
package com.raldefen.realfire.internal.compare;

import com.raldefen.realfire.internal.comparedata.DiffFilter;
import static com.raldefen.common.core.type.TypeUtils.compare;
import static com.raldefen.common.core.utils.Dtils.containsIgnoreCase;
import static com.raldefen.common.core.utils.Dtils.emptyIfNull;
import static com.raldefen.common.core.utils.Dtils.filter;
import static com.raldefen.common.core.utils.Dtils.firstNotBlank;
import static com.raldefen.common.core.utils.Dtils.isBlank;
import static com.raldefen.common.core.utils.Dtils.isNotBlank;
import static com.raldefen.common.core.utils.Dtils.join;
import static com.raldefen.common.core.utils.Dtils.joinAsInClause;
import static com.raldefen.common.core.utils.Dtils.listOf;
import static com.raldefen.common.core.utils.Dtils.map;
import static com.raldefen.common.core.utils.Dtils.newMapIgnoreCase;
import static com.raldefen.common.core.utils.Dtils.toMap;
import static com.raldefen.common.core.utils.Dtils.toSpacedCsv;
import static com.raldefen.common.core.utils.Dtils.writeFile;
import static com.raldefen.common.core.utils.ParallelExecutor.call;
import static com.raldefen.realfire.internal.ui.Utils.callInUiThread;
import static com.raldefen.realfire.internal.ui.Utils.disposeChildren;
import static com.raldefen.realfire.internal.ui.Utils.runInUiThread;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.SelectionDialog;
import com.raldefen.realfire.internal.common.crosstable.CrossTableSource;
import com.raldefen.realfire.internal.common.crosstable.CrossTableView;
import com.raldefen.realfire.internal.common.grid.DatagridSelection;
import com.raldefen.realfire.internal.common.grid.MenuRequest;
import com.raldefen.realfire.internal.common.widgets.DatatableBuilder;
import com.raldefen.realfire.internal.common.widgets.EditorLanguage;
import com.raldefen.realfire.internal.common.widgets.ResizableSplitPane;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.TextMateViewer;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.ConnectionComboPicker;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.diff.DiffViewerEditor;
import com.raldefen.realfire.internal.editor.queryeditor.ScriptExecutor;
import com.raldefen.realfire.internal.savedscripts.model.ScriptType;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.executionhistory.ExecutionHistoryDialog;
import com.raldefen.realfire.internal.workspace.ExecutionHistoryService;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.sfsql.utils.SfSqlUtils;
import com.raldefen.sfsql.utils.SoqlStmt;
import com.univocity.parsers.common.AbstractWriter;
import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;
import com.univocity.parsers.tsv.TsvWriter;
import com.univocity.parsers.tsv.TsvWriterSettings;

import java.io.File;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Data comparision
 *
 */
public class ComparePanel extends SubscribedComposite {

    /**
     * Field names skipped by buildSoqlForObject when it builds a default query; the match is
     * case-insensitive.
     */
    private List<String> ignoredFields = listOf("Id", "CreatedById", "CreatedDate", "IsDeleted", "LastModifiedById",
            "LastModifiedDate", "SetupOwnerId", "SystemModstamp", "LastReferencedDate", "LastViewedDate", "", "", "", "");
    private Toolbar sourceToolbar;
    private TextMateViewer soqlEditor;
    private ConnectionComboPicker sourceSelector;
    private ConnectionComboPicker targetSelector;

    private SalesforceConnection targetConnection;
    private SalesforceConnection sourceConnection;
    /**
     * Runs the fetch, re-key and save jobs against a widget with a progress message.
     */
    private Refresher taskRunner = new Refresher();

    private Toolbar toolbar;
    boolean highlightDifferences = true;
    private DiffFilter diffFilter = DiffFilter.all;

    private String soql;
    /**
     * Upper bound handed to querySoql; at Integer.MAX_VALUE every query that is not done gets one
     * more fetchNextBatch call.
     */
    private int batchSize = Integer.MAX_VALUE;
    private SubscribedComposite gridPanel;
    private CrossTableView<ValueItem, FieldItem> grid;
    private CompareModel comparison;
    private CrossTableSource<ValueItem, FieldItem> gridConfig;
    private SobjectSummary selectedSobject;
    /**
     * Fields the user picked to match source records with target records; empty means the model's
     * own keys are used, and selectCompareFields seeds it from them.
     */
    private List<String> compareFields = new ArrayList<>();
    private DiffViewerEditor diffViewer;
    private ToolItem compareByItem;
    private String valueFilter;
    private String keyFilter;
    /**
     * Parsed statement of the last fetch, used for the object name in export file names and to
     * tell when the queried object changes.
     */
    private SoqlStmt currentStmt;
    private SoqlStmt previousStmt;
    /**
     * Layout applied to each new CompareModel and read by export to choose its column layout.
     */
    private LayoutMode viewMode = LayoutMode.side_by_side;

    /**
     * Builds the connection bar, then a three-pane split of SOQL editor, toolbar plus grid, and a
     * source/target diff viewer.
     */
    public ComparePanel(Composite parent, SalesforceConnection sourceConnection, SalesforceConnection targetConnection,
            String initialSoql) {
        super(parent);

        this.sourceConnection = sourceConnection;
        this.targetConnection = targetConnection;

        // An explicit initial query wins; otherwise the query saved by dispose under
        // "CompareDataSoql" is restored.
        this.soql = firstNotBlank(initialSoql, Preferences.getString("CompareDataSoql"));

        // The pickers must exist before their selection is set in the next two lines.
        buildConnectionBar();
        sourceSelector.setSelectedConnection(sourceConnection);
        targetSelector.setSelectedConnection(targetConnection);

        ResizableSplitPane sashForm = new ResizableSplitPane(this, ComparePanel.class.getCanonicalName());
        createSoqlEditor(sashForm);
        soqlEditor.setTextForLanguage(EditorLanguage.sfsql, emptyIfNull(soql));

        SubscribedComposite mainBox = new SubscribedComposite(sashForm);
        buildToolbar(mainBox);
        gridPanel = new SubscribedComposite(mainBox);
        new MessagePanel(gridPanel, "Please select connections, enter query and click refresh to compare data");

        SubscribedComposite canvas = new SubscribedComposite(sashForm);
        diffViewer = new DiffViewerEditor(canvas, "Source", "Target");

        // Fetches right away only when the caller supplied a query and both connections; the
        // larger middle weight then gives the grid most of the space.
        if (isNotBlank(initialSoql) && sourceConnection != null && targetConnection != null) {
            sashForm.applyWeights(1, 20, 1);
            runFetch();
        } else {
            sashForm.applyWeights(1, 6, 1);
        }
    }

    @Override
    public void dispose() {
        // Saves the editor text so the next panel can start from it.
        Preferences.setString("CompareDataSoql", soqlEditor.getContent());
        super.dispose();
    }

    /**
     * Every toolbar action reads the comparison built by the last fetch; the filter menu marks the
     * current diffFilter and highlight state as checked when it is built.
     */
    private void buildToolbar(Composite mainBox) {
        toolbar = new Toolbar(mainBox);
        toolbar.addRefreshAction(() -> runFetch());
        this.compareByItem = toolbar.addTextItem(null, "Compare By", "Select fields to be used to compare", () -> selectCompareFields());
        toolbar.addSeparator();
        toolbar.addValueSearch(text -> setValueFilter(text));
        toolbar.addKeySearch(text -> setKeyFilter(text));
        toolbar.addSeparator();
        toolbar.addToggleItem("defaults_ps.gif", "Toggles compare rendering from top/bottom to side/side", () -> toggleViewMode());
        toolbar.addMenu("Filter", "icons2/filter.png;icons2/filter_dark.png", menu -> {
            menu.addCheckAction("All", diffFilter == DiffFilter.all, checked -> setDiffFilter(DiffFilter.all));
            menu.addCheckAction("Changed", diffFilter == DiffFilter.changed, checked -> setDiffFilter(DiffFilter.changed));
            menu.addCheckAction("Errors", diffFilter == DiffFilter.error, checked -> setDiffFilter(DiffFilter.error));
            menu.addSeparator();
            menu.addCheckAction("Differences", diffFilter == DiffFilter.difference, checked -> setDiffFilter(DiffFilter.difference));
            menu.addCheckAction("Same", diffFilter == DiffFilter.same, checked -> setDiffFilter(DiffFilter.same));
            menu.addCheckAction("Added", diffFilter == DiffFilter.added, checked -> setDiffFilter(DiffFilter.added));
            menu.addCheckAction("Modified", diffFilter == DiffFilter.modified, checked -> setDiffFilter(DiffFilter.modified));
            menu.addCheckAction("Deleted", diffFilter == DiffFilter.deleted, checked -> setDiffFilter(DiffFilter.deleted));

            menu.addSeparator();
            menu.addCheckAction("Higilight Differences", highlightDifferences, checked -> setHighlightDifferences(checked));
        });
        toolbar.addSeparator();
        toolbar.addSaveItem(() -> saveChanges());
        toolbar.addSeparator();
        toolbar.addLabel("", 500);
    }

    /**
     * The mode flips even with no comparison, so the next fetch picks it up; with a comparison the
     * model is switched and the grid rebuilt.
     */
    private void toggleViewMode() {
        if (viewMode.isSideBySide()) {
            viewMode = LayoutMode.top_bottom;
        } else {
            viewMode = LayoutMode.side_by_side;
        }
        if (comparison == null) {
            return;
        }
        comparison.setLayoutMode(viewMode);
        showComparison(comparison);
        gridPanel.layout(true);
    }

    /**
     * Lets the user choose the key fields that pair source and target records, then re-keys the
     * model and rebuilds the grid.
     */
    private void selectCompareFields() {
        if (comparison == null) {
            toolbar.showWarning("Please build soql and fetch data before selecting compare fields");
            return;
        }

        // Seeds the list from the model so the dialog opens with the current keys preselected.
        if (compareFields.isEmpty()) {
            compareFields.addAll(comparison.getCompareKeys());
        }

        DatatableBuilder<String> builder = new DatatableBuilder<String>();
        builder.setSearchable(true);
        builder.setMultiSelect(true);
        builder.setItems(getSortedFieldNames());
        builder.setSelectedItems(compareFields);
        SelectionDialog<String> dialog = new SelectionDialog<String>(//
                Utils.getModalShell(), //
                "Select Compare Fields", //
                "Select one or more fields which to be used to compare records", builder);
        // A dialog result of zero means OK; any other result leaves the keys unchanged.
        if (!Utils.isZero(dialog.open())) {
            return;
        }
        compareFields = dialog.getSelection();
        // Re-keying the model and rebuilding the grid run as a taskRunner job with a progress
        // message.
        taskRunner.run(gridPanel, "Initializing...", monitor -> {
            comparison.setCompareKeys(compareFields);
            showComparison(comparison);
        });
    }

    /**
     * Offers the fields by the names they have in the query response, sorted alphabetically.
     */
    private List<String> getSortedFieldNames() {
        return comparison.getFields().stream().map(item -> item.getSoqlResponseName()).sorted().collect(Collectors.toList());
    }


    /**
     * Saves the pending edits of both sides after the user confirms; with no edits on either side
     * only an info message is shown.
     */
    private void saveChanges() {
        if (comparison == null) {
            return;
        }
        List<SfdcRecord> sourceChanges = comparison.getSourceChanges();
        List<SfdcRecord> targetChanges = comparison.getTargetChanges();
        if (sourceChanges.isEmpty() && targetChanges.isEmpty()) {
            Utils.showInfo("No Changes", "No changes have been made to either Source or Target records to save");
            return;
        }
        if (!Utils.askQuestion("Save Changes?", "Are you sure you want to save changes?")) {
            return;
        }
        // Saving runs as a background job so the UI stays responsive while both orgs are written.
        taskRunner.run(gridPanel, "Saving Changes...", monitor -> saveAll(comparison.getObjectName(), sourceChanges, targetChanges, monitor));
    }

    /**
     * Each side is written to its own connection; ParallelExecutor.call runs the two tasks
     * together under one progress title.
     */
    private void saveAll(String objectName, List<SfdcRecord> sourceChanges, List<SfdcRecord> targetChanges, IProgressMonitor monitor) {
        // save source and target records in parallel
        call("Saving Changes...", () -> saveSobject(true, sourceConnection, objectName, sourceChanges, monitor),
                () -> saveSobject(false, targetConnection, objectName, targetChanges, monitor));
    }

    /**
     * Applies one side's edits: inserts first (with values read back), then updates, then deletes.
     * Records whose delete succeeded are dropped from the model with removeMatching for that side.
     * Every record that did not error is then marked saved, so errored records stay pending and
     * can be retried. Returns null only to satisfy the task shape that call expects.
     */
    private Object saveSobject(boolean source, SalesforceConnection sfc, String objectName, List<SfdcRecord> changedRecords, IProgressMonitor monitor) {
        // A record is counted in each list whose flag it has; the three lists are filtered
        // independently.
        List<SfdcRecord> insertedRecords = changedRecords.stream().filter(c -> c.isNew()).collect(Collectors.toList());
        List<SfdcRecord> updatedRecords = changedRecords.stream().filter(c -> c.isUpdated()).collect(Collectors.toList());
        List<SfdcRecord> deletedRecords = changedRecords.stream().filter(c -> c.isDeleted()).collect(Collectors.toList());

        if (!insertedRecords.isEmpty()) {
            insertAndRefresh(sfc, objectName, insertedRecords, monitor);
        }
        if (!updatedRecords.isEmpty()) {
            sfc.updateRecords(new SfdcRecordSet(sfc.getObjectDetailsCached(objectName, monitor), updatedRecords), monitor);
        }
        if (!deletedRecords.isEmpty()) {
            sfc.deleteRecords(new SfdcRecordSet(sfc.getObjectDetailsCached(objectName, monitor), deletedRecords), monitor);
            for (SfdcRecord rec : deletedRecords) {
                if (!rec.isErrored()) {
                    comparison.removeMatching(source, rec);
                }
            }
        }
        // Runs after all three operations so records saved by any of them are cleared together.
        changedRecords.forEach(c -> {
            if (!c.isErrored()) {
                c.saved();
            }
        });
        return null;
    }

    /**
     * Inserts the new records, then reads them back by Id so fields the server fills in appear in
     * the grid.
     */
    private void insertAndRefresh(SalesforceConnection sfc, String objectName, List<SfdcRecord> insertedRecords, IProgressMonitor monitor) {
        sfc.insertRecords(new SfdcRecordSet(sfc.getObjectDetailsCached(objectName, monitor), insertedRecords), monitor);
        // Only records that got an Id from the insert can be read back.
        List<SfdcRecord> withIds = filter(insertedRecords, rec -> isNotBlank(rec.getId()));
        SobjectDetails objectDetails = sfc.getObjectDetailsCached(objectName, monitor);
        // Selects the visible fields that exist on this org's object, each name once; for example
        // visible fields Name and Amount__c on both sides give "select Name, Amount__c from
        // Account where id in (...)".
        SoqlQueryState queryState = sfc.runSoql("select " + //
                comparison.getVisibleFields().stream().filter(f -> objectDetails.isValidField(f.getFieldName())).map(f -> f.getFieldName()).distinct().collect(Collectors.joining(", ")) + //
                " from " + objectDetails.getName() + " where id in " + joinAsInClause(map(withIds, rec -> rec.getId())), monitor);
        // Copies the values read back onto the inserted record with the same Id; returned rows
        // with an unknown Id are ignored.
        Map<String, SfdcRecord> idToRecordCached = toMap(withIds, rec -> rec.getId());
        for (SfdcRecord rec : queryState.getRecords()) {
            if (idToRecordCached.containsKey(rec.getId())) {
                idToRecordCached.get(rec.getId()).setValues(rec.getValues());
            }
        }
    }


    /**
     * The text is kept even without a comparison so fetchComparison applies it to the next model.
     */
    private void setValueFilter(String text) {
        this.valueFilter = text;
        if (comparison == null) {
            return;
        }
        comparison.setRowFilter(text);
        refreshGrid();
    }

    /**
     * Like setValueFilter, but filters the fields (columns) instead of rows.
     */
    private void setKeyFilter(String text) {
        this.keyFilter = text;
        if (comparison == null) {
            return;
        }
        comparison.setFieldFilter(text);
        refreshGrid();
    }

    /**
     * Fetches both sides and shows the comparison; needs both connections and a non-blank editor.
     */
    private void runFetch() {
        if (isBlank(soqlEditor.getContent()) || sourceConnection == null || targetConnection == null) {
            return;
        }
        // Selected text wins, so the user can run one of several queries in the editor; with no
        // selection the whole content is used.
        this.soql = soqlEditor.getSelectedText();
        if (isBlank(soql)) {
            soql = soqlEditor.getContent();
        }
        // Asks before a refetch would replace a model that still holds unsaved edits; declining
        // keeps the current comparison.
        if (comparison != null && (!comparison.getSourceChanges().isEmpty() || !comparison.getTargetChanges().isEmpty())
                && !Utils.askQuestion("Changes have been made", "Some changes have been made but not saved yet. Are you sure you want to discard the changes and refresh?")) {
            return;
        }
        // Both the fetch and the grid build run in the background job; showComparison hands its
        // widget work to the UI thread.
        taskRunner.run(this, "Fetching Data...", monitor -> {
            CompareModel cm = fetchComparison(sourceConnection, targetConnection, soql);
            showComparison(cm);
        });
    }

    /**
     * This can run inside a taskRunner job, so every widget call goes through the UI-thread
     * helpers. The grid configuration is plain data and is built here directly.
     */
    private void showComparison(CompareModel cm) {
        // Stored first so handlers that fire while the grid is rebuilt already see the new model.
        this.comparison = cm;

        // Old grid widgets are removed before the new grid is created in the same panel.
        runInUiThread(() -> {
            disposeChildren(gridPanel);
            compareByItem.setText(buildTitle(cm));
        });

        // A new grid configuration is built for each model; columns are the model's visible fields
        // and rows its current row items.
        gridConfig = new CrossTableSource<ValueItem, FieldItem>();
        gridConfig.setRowHeight(25);
        gridConfig.setMaxCellWidth(400);
        gridConfig.setColumns(cm.getVisibleFields());
        gridConfig.setRows(cm.getRows());
        gridConfig.setRowHeaderWidth(30);
        gridConfig.setDefaultColumnWidth(200);
        // Cell values are loaded through a PageLoader bound to this panel and model.
        gridConfig.setProvider(new PageLoader(this, cm));
        gridConfig.setSortable(true);
        gridConfig.setMenuPopulator(this::onCellMenu);
        gridConfig.setSelectionHandler(selection -> onCellSelected(selection));
        gridConfig.setExportMenu(menu -> {
            menu.addItem("Export Both Records as Csv", () -> exportRecords(ExportScope.both, "csv"));
            menu.addItem("Export Both Records as Tsv", () -> exportRecords(ExportScope.both, "tsv"));
            menu.addItem("Export Source Records as Csv", () -> exportRecords(ExportScope.source, "csv"));
            menu.addItem("Export Source Records as Tsv", () -> exportRecords(ExportScope.source, "tsv"));
            menu.addItem("Export Target Records as Csv", () -> exportRecords(ExportScope.target, "csv"));
            menu.addItem("Export Target Records as Tsv", () -> exportRecords(ExportScope.target, "tsv"));
        });
        // The grid widget is created on the UI thread and its instance returned to this job so
        // later handlers can reach it.
        this.grid = callInUiThread(() -> {
            return new CrossTableView<ValueItem, FieldItem>(gridPanel, gridConfig);
        });
    }

    /**
     * Used both for the "Compare By" toolbar text and as the key column header in export.
     */
    private String buildTitle(CompareModel cm) {
        return "Compared by (" + toSpacedCsv(cm.getCompareKeys()) + ")";
    }

    /**
     * Shows the source and target values of the first selected cell side by side in the diff
     * viewer.
     */
    private void onCellSelected(DatagridSelection selection) {
        if (!selection.hasSelection() || selection.getSelectedRows().isEmpty() || selection.getSelectedColumns().isEmpty()) {
            return;
        }
        int row = selection.getSelectedRows().get(0);
        int column = selection.getSelectedColumns().get(0);
        ValueItem rowItem = grid.getRowItem(row);
        FieldItem fieldItem = grid.getColumnItem(column);
        diffViewer.setContent(TypeUtils.toString(comparison.getSourceValue(fieldItem, rowItem)),
                TypeUtils.toString(comparison.getTargetValue(fieldItem, rowItem)), null);
    }

    /**
     * Builds the cell context menu; value and error items use the clicked cell, while the copy,
     * delete and revert items apply the clicked column's field to every selected row.
     */
    private void onCellMenu(MenuRequest request) {
        MenuBuilder menu = request.getMenu();
        ValueItem rowItem = grid.getRowItem(request.getRow());
        FieldItem fieldItem = grid.getColumnItem(request.getColumn());
        // A click outside the data cells resolves to no item, and no menu items are added.
        if (fieldItem == null || rowItem == null) {
            return;
        }
        menu.addItem("View Value", () -> {
            Utils.showTextDialog("Cell Value: " + rowItem.getUILabel() + " - " + fieldItem.getFieldName(), TypeUtils.toString(comparison.getValue(fieldItem, rowItem)));
        });
        // The error item is offered only for a cell whose record errored on save.
        if (comparison.isErrored(fieldItem, rowItem)) {
            menu.addItem("View Error", () -> {
                Utils.showTextDialog("Error Message",
                        join(this.comparison.getRecord(fieldItem, rowItem).getErrors(), "\n\n"));
            });
        }

        menu.addSeparator();
        // Each action redraws the grid after changing the model so edited cells are repainted.
        menu.addItem("Copy to Source", () -> {
            for (Integer row : request.getSelection().getSelectedRows()) {
                this.comparison.pushToSource(fieldItem, grid.getRowItem(row));
            }
            grid.redraw();
        });
        menu.addItem("Copy to Target", () -> {
            for (Integer row : request.getSelection().getSelectedRows()) {
                this.comparison.pushToTarget(fieldItem, grid.getRowItem(row));
            }
            grid.redraw();
        });
        menu.addItem("Delete Source Record", () -> {
            for (Integer row : request.getSelection().getSelectedRows()) {
                this.comparison.deleteSourceRecord(fieldItem, grid.getRowItem(row));
            }
            grid.redraw();
        });
        menu.addItem("Delete Target Record", () -> {
            for (Integer row : request.getSelection().getSelectedRows()) {
                this.comparison.deleteTargetRecord(fieldItem, grid.getRowItem(row));
            }
            grid.redraw();
        });
        menu.addItem("Revert Changes", () -> {
            for (Integer row : request.getSelection().getSelectedRows()) {
                this.comparison.revertValue(fieldItem, grid.getRowItem(row));
            }
            grid.redraw();
        });
    }

    /**
     * Exports the model's current rows to a CSV or TSV file in the current layout mode, for one
     * side or both.
     */
    private void exportRecords(ExportScope scope, String ext) {
        // For example source "dev", target "prod", object Account, scope source and ext csv give
        // "comparedata-dev-to-prod-Account-source.csv".
        String fileName = "comparedata-" + sourceConnection.getName() + "-to-" + targetConnection.getName() + "-" + currentStmt.getSobject() + "-" + scope + "." + ext;
        String filePath = Utils.chooseSaveFileWithExtension(fileName, ext);
        if (isBlank(filePath)) {
            return;
        }
        // The whole file is built in memory in a StringWriter and written in one call after the
        // last row.
        sourceConnection.runWithProgress("Exporting Records...", monitor -> {
            StringWriter writer = new StringWriter();
            AbstractWriter csvWriter = createWriter(ext, writer);
            // Headers must be written first because each row is a map keyed by these same header
            // strings.
            csvWriter.writeHeaders(exportHeaders(scope));
            for (ValueItem rowItem : this.comparison.getRows()) {
                Map<String, Object> record = exportRow(scope, rowItem);
                // A null row is one the scope excludes in top/bottom mode.
                if (record != null) {
                    csvWriter.writeRow(record);
                }
            }

            // Flushes buffered output into the StringWriter before its text is read.
            csvWriter.flush();
            writeFile(filePath, writer.toString());
            // The file actions dialog is a widget, so it is shown on the UI thread.
            runInUiThread(() -> {
                ActionsManager.INSTANCE.showFileActions(new File(filePath), "Records Exported", "Records have been exported to file at " + new File(filePath).getAbsolutePath());
            });
        });
    }

    /**
     * Side-by-side mode has one key column, a diff type, then the field labels the scope allows;
     * top/bottom mode adds a "Side" column and lists every visible field by name.
     */
    private List<String> exportHeaders(ExportScope scope) {
        List<String> headers = new ArrayList<>();
        // In this mode each field appears as separate source and target columns, so the scope
        // filters columns.
        if (viewMode.isSideBySide()) {
            headers.add(buildTitle(comparison));
            headers.add("Diff Type");
            for (FieldItem field : comparison.getVisibleFields()) {
                if ((scope.isSource() && field.isSource())
                        || (scope.isTarget() && field.isTarget())
                        || scope.isBoth()) {
                    headers.add(field.getUILabel());
                }
            }
            return headers;
        }
        // In this mode each row is one side of a record, so the scope filters rows in exportRow
        // instead of columns.
        headers.add("Side");
        headers.add(buildTitle(comparison));
        headers.add("Diff Type");
        headers.addAll(map(comparison.getVisibleFields(), item -> item.getFieldName()));
        return headers;
    }

    /**
     * Builds one export row keyed by the names exportHeaders produced for the same scope and mode,
     * or returns null when the scope excludes the row.
     */
    private Map<String, Object> exportRow(ExportScope scope, ValueItem rowItem) {
        Map<String, Object> row = new HashMap<>();
        if (viewMode.isSideBySide()) {
            row.put(buildTitle(comparison), rowItem.getUILabel());
            row.put("Diff Type", comparison.getRowStatus(rowItem));
            for (FieldItem field : comparison.getVisibleFields()) {
                // Only fields of the chosen side get a value, except in both scope, where every
                // field is written.
                if ((scope.isSource() && field.isSource())
                        || (scope.isTarget() && field.isTarget())) {
                    row.put(field.getUILabel(), comparison.getValue(field, rowItem));
                } else if (scope.isBoth()) {
                    row.put(field.getUILabel(), comparison.getValue(field, rowItem));
                }
            }
            return row;
        }

        // Source scope keeps only source rows and target scope only target rows; both scope keeps
        // all.
        if (scope.isSource() && !rowItem.isSource()) {
            return null;
        }
        if (scope.isTarget() && rowItem.isSource()) {
            return null;
        }

        row.put("Side", rowItem.isSource() ? "Source" : "Target");
        row.put(buildTitle(comparison), rowItem.getUILabel());
        row.put("Diff Type", comparison.getRowStatus(rowItem));
        for (FieldItem field : comparison.getVisibleFields()) {
            row.put(field.getFieldName(), comparison.getValue(field, rowItem));
        }
        return row;
    }

    /**
     * Any extension other than "tsv" (case-insensitive) gets a CSV writer with default settings.
     */
    private AbstractWriter<?> createWriter(String ext, Writer writer) {
        if ("tsv".equalsIgnoreCase(ext)) {
            TsvWriterSettings settings = new TsvWriterSettings();
            return new TsvWriter(writer, settings);
        }
        CsvWriterSettings settings = new CsvWriterSettings();
        return new CsvWriter(writer, settings);
    }

    /**
     * Runs the query on both connections and builds the model from the two results.
     */
    private CompareModel fetchComparison(SalesforceConnection sourceConn, SalesforceConnection targetConn, String soql) {
        // The query is expanded for each connection separately, since each org supplies its own
        // field list.
        String fixedSourceSoql = ScriptExecutor.instance.expandSoqlFields(sourceConn, soql, null);
        String fixedTargetSoql = ScriptExecutor.instance.expandSoqlFields(targetConn, soql, null);

        // The two queries run in parallel; the result at index 0 is taken as the source and index
        // 1 as the target.
        List<SoqlQueryState> queryResults = call("Executing Soqls",
                () -> querySoql(sourceConn, fixedSourceSoql, batchSize),
                () -> querySoql(targetConn, fixedTargetSoql, batchSize));

        // The original, unexpanded query is recorded in the history of both connections.
        ExecutionHistoryService.instance.addItem(sourceConn.getName(), soql, null);
        ExecutionHistoryService.instance.addItem(targetConn.getName(), soql, null);

        // Keeps the previous statement only for the object-change check below.
        previousStmt = currentStmt;
        currentStmt = SfSqlUtils.parseSoql(fixedSourceSoql);

        // Chosen keys are dropped when the queried object changes, since its fields need not exist
        // on the new object.
        if (previousStmt == null || !currentStmt.getSobject().equalsIgnoreCase(previousStmt.getSobject())) {
            this.compareFields.clear();
        }

        // The model starts in the current layout mode. The current diff, value and key filters carry over
        // to it.
        CompareModel cm = new CompareModel(viewMode, queryResults.get(0), queryResults.get(1), currentStmt.getSobject(), currentStmt.getFields(), compareFields);
        cm.setFilterMode(diffFilter);
        cm.setRowFilter(valueFilter);
        cm.setFieldFilter(keyFilter);
        return cm;
    }

    /**
     * Runs one query with no progress reporting; failures are rethrown as BusinessException naming
     * the connection so the side that failed is clear.
     */
    private SoqlQueryState querySoql(SalesforceConnection sfc, String fixedSoql, int batchSize) {
        try {
            NullProgressMonitor monitor = new NullProgressMonitor();
            SoqlQueryState queryState = sfc.runSoql(fixedSoql, monitor);
            // Asks for at most one further batch when the first page is incomplete and under
            // batchSize.
            if (!queryState.isDone() && queryState.getRecords().size() < batchSize) {
                queryState = sfc.fetchNextBatch(queryState, batchSize, 1, monitor);
            }
            return queryState;
        } catch (Exception e) {
            throw new BusinessException("Error executing soql in connection [" + sfc.getName() + "]. " + e.getMessage(), e);
        }
    }

    /**
     * The editor for the SOQL shown in the first pane of the split.
     */
    private void createSoqlEditor(ResizableSplitPane sashForm) {
        this.soqlEditor = new TextMateViewer(sashForm, false, false);
    }

    /**
     * Builds the connection row: source and target pickers, a swap button, the Build Soql menu and
     * the Compare button.
     */
    private void buildConnectionBar() {
        this.sourceToolbar = new Toolbar(this);
        // init source connection picker
        sourceSelector = new ConnectionComboPicker(sourceToolbar, sourceConnection);
        // Picker changes are not broadcast; the chosen connections are read only when Compare or
        // Build Soql is clicked.
        sourceSelector.setNotifyOnChange(false);
        sourceToolbar.addLabel("Source:", 40);
        sourceToolbar.addControlItem(sourceSelector, 200);
        sourceToolbar.addTextItem("link-editor.gif", null, "Switch connections", this::swapConnections);
        // init target connection picker
        targetSelector = new ConnectionComboPicker(sourceToolbar, targetConnection);
        targetSelector.setNotifyOnChange(false);

        sourceToolbar.addLabel("Target:", 40);
        sourceToolbar.addControlItem(targetSelector, 200);
        sourceToolbar.addMenuItem("Build Soql", null, null, menu -> {
            menu.addItem("From Object", () -> buildSoqlFromObject());
            menu.addItem("From History", () -> openHistory());

        });
        sourceToolbar.addSeparator();
        sourceToolbar.addButton("Compare", "Compare the data", () -> compareClicked());
        sourceToolbar.addSeparator();
        sourceToolbar.addLabel("", 1000);
    }

    /**
     * Loads a query chosen from the SOQL execution history into the editor; cancel leaves it
     * unchanged.
     */
    private void openHistory() {
        ExecutionHistoryDialog dialog = new ExecutionHistoryDialog(Utils.getModalShell(), ScriptType.soql);
        if (!Utils.isZero(dialog.open())) {
            return;
        }
        soqlEditor.setTextForLanguage(EditorLanguage.sfsql, dialog.getSelectedItem().getText());
    }

    /**
     * Offers the objects both orgs share and fills the editor with a default query for the chosen
     * one.
     */
    private void buildSoqlFromObject() {
        // Takes the picker selections into the panel's connections, as compareClicked does.
        this.sourceConnection = sourceSelector.getSelectedConnectionCopy();
        this.targetConnection = targetSelector.getSelectedConnectionCopy();
        if (sourceConnection == null || targetConnection == null) {
            sourceToolbar.showWarning("Select Source and Target Connections and try again.");
            return;
        }
        DatatableBuilder<SobjectSummary> builder = new DatatableBuilder<SobjectSummary>();
        builder.setSearchable(false);
        builder.setMultiSelect(false);
        builder.setItems(listCommonObjects());
        builder.setSelectedItems(selectedSobject == null ? new ArrayList<>() : listOf(selectedSobject));
        builder.setSearchLabel("Select the Object whose data to be compared");
        SelectionDialog<SobjectSummary> dialog = new SelectionDialog<SobjectSummary>(Utils.getModalShell(), "Select Sobject", null, builder);
        if (!Utils.isZero(dialog.open())) {
            return;
        }
        this.selectedSobject = dialog.getSelection().get(0);
        // The field lists are read under a progress dialog, and the query it returns is put into
        // the editor.
        soqlEditor.setTextForLanguage(EditorLanguage.sfsql, Utils.runWithProgressDialog("Building Soql...", IProgressMonitor.UNKNOWN, monitor -> buildSoqlForObject(selectedSobject)));
    }

    /**
     * Builds a query of fields present on both orgs. Source fields are kept unless they are
     * ignored, an Id or auto-number, and target fields are then kept only if that set holds them.
     * For example source Name, Amount__c, CreatedDate and target Name, Amount__c, Code__c give
     * "select Name, Amount__c, Id from X". Name goes first and Id last, but only when Name is
     * common; otherwise Id is left out.
     */
    private String buildSoqlForObject(SobjectSummary sobjectSummary) {
        boolean hasName = false;
        Map<String, Boolean> nonIdFields = newMapIgnoreCase();
        for (SobjectField field : sourceConnection.getObjectDetails(sobjectSummary.getName()).getFields()) {
            if (containsIgnoreCase(ignoredFields, field.getName()) ||
                    field.isId() || field.isAutoNumber()) {
                continue;
            }
            nonIdFields.put(field.getName(), true);
        }
        List<String> selectedFields = new ArrayList<String>();
        for (SobjectField field : targetConnection.getObjectDetails(sobjectSummary.getName()).getFields()) {
            if (field.isId()) {
                continue;
            }
            // The lookup map ignores case, so names that differ only in case still match.
            if (!nonIdFields.containsKey(field.getName())) {
                continue;
            }
            if (field.getName().equalsIgnoreCase("Name")) {
                hasName = true;
            } else {
                selectedFields.add(field.getName());
            }
        }
        // The other fields are sorted by name before Name and Id are placed.
        Collections.sort(selectedFields);
        if (hasName) {
            selectedFields.add(0, "Name");
            selectedFields.add("Id");
        }
        return "select " + join(selectedFields, ", ") + " from " + sobjectSummary.getName();
    }

    /**
     * Intersects the object lists of the two selected connections by case-insensitive name,
     * leaving out tag, history and change-event objects.
     */
    private List<SobjectSummary> listCommonObjects() {
        List<SobjectSummary> commonSobjects = new ArrayList<>();
        Map<String, Boolean> sourceSobjects = newMapIgnoreCase();
        for (SobjectSummary sobject : sourceSelector.getSelectedConnectionCopy().getSobjectsList(false).getSobjects()) {
            if (sobject.isTagObject() || sobject.isHistoryObject() || sobject.isChangeEventObject()) {
                continue;
            }
            sourceSobjects.put(sobject.getName(), true);
        }
        for (SobjectSummary sobject : targetSelector.getSelectedConnectionCopy().getSobjectsList(false).getSobjects()) {
            if (sobject.isTagObject() || sobject.isHistoryObject() || sobject.isChangeEventObject()) {
                continue;
            }
            // The target's summary is the one kept for a common object.
            if (sourceSobjects.containsKey(sobject.getName())) {
                commonSobjects.add(sobject);
            }
        }

        // Sorted by the label shown to the user.
        Collections.sort(commonSobjects, compare(s -> s.getUILabel()));
        return commonSobjects;
    }

    /**
     * Checks that two different connections and a query are present, then fetches.
     */
    private void compareClicked() {
        this.sourceConnection = sourceSelector.getSelectedConnectionCopy();
        this.targetConnection = targetSelector.getSelectedConnectionCopy();
        if (sourceConnection == null || targetConnection == null) {
            sourceToolbar.showWarning("Please select Source and Target Connections and try again");
            return;
        }
        // The two ids must differ, since comparing an org with itself gives nothing.
        if (sourceConnection.getId().equals(targetConnection.getId())) {
            sourceToolbar.showWarning("Please different Source and Target Connections and try again");
            return;
        }
        if (isBlank(soqlEditor.getContent())) {
            sourceToolbar.showWarning("Please enter the Soql to be used to fetch data to be compared and try again");
            return;
        }
        this.soql = soqlEditor.getContent();
        runFetch();
    }

    /**
     * Swaps only the picker selections; the panel's connections change on the next Compare or
     * Build Soql.
     */
    private void swapConnections() {
        SalesforceConnection left = this.sourceSelector.getSelectedConnection();
        SalesforceConnection right = this.targetSelector.getSelectedConnection();
        this.sourceSelector.setSelectedConnection(right);
        this.targetSelector.setSelectedConnection(left);
    }

    /**
     * Refreshing the grid redraws its cells with the new highlight setting.
     */
    private void setHighlightDifferences(boolean highlight) {
        this.highlightDifferences = highlight;
        if (this.grid != null) {
            this.grid.refresh();
        }
    }

    /**
     * Without a comparison the choice is dropped and diffFilter keeps its previous value.
     */
    private void setDiffFilter(DiffFilter filter) {
        if (comparison == null) {
            return;
        }
        this.diffFilter = filter;
        this.comparison.setFilterMode(filter);
        refreshGrid();
    }

    /**
     * Reloads the grid with the model's filtered rows and visible fields and shows the model's
     * summary in the status text; it needs both the grid and a comparison.
     */
    private void refreshGrid() {
        this.grid.setData(comparison.getRows(), comparison.getVisibleFields());
        this.toolbar.setStatusText(this.comparison.getSummary());
    }
}
