/*
 * Wraps a DatagridView set up from a DataTableBuilder spec and a DatatableModel that holds the
 * records, filter and sort state. Construction builds the grid config in one pass: per-column
 * editability, a sort model, a menu populator, and a data provider that reads the filtered
 * records. It also adds selection and open callbacks that turn selected row positions into records
 * for the spec's handlers. Callers push data with setItems and filter with applyFilter; both go
 * through the model and end in a grid refresh. Grid state is restored from TableStateStore once
 * the grid exists, and saved back on dispose.
 */
package com.raldefen.realfire.internal.common.table;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.datatable.ColumnItem;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableModel;
import com.raldefen.realfire.internal.common.datatable.TableSettings;
import com.raldefen.realfire.internal.common.grid.DatagridConfig;
import com.raldefen.realfire.internal.common.grid.DatagridSelection;
import com.raldefen.realfire.internal.common.grid.DatagridView;
import com.raldefen.realfire.internal.common.state.TableState;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.settings.DebugSettings;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.nebula.widgets.nattable.config.EditableRule;
import org.eclipse.swt.widgets.Composite;

public class DataTableWidget<T> extends SubscribedPanel {
    private TableSettings settings = TableSettings.INSTANCE;
    private DataTableBuilder<T> spec;
    private DatagridView grid;
    private DatatableModel<T> model;
    private List<ColumnItem> columnItems;
    private TableDataProvider<T> dataProvider;

    public DataTableWidget(Composite parent, DataTableBuilder<T> spec) {
        super(parent);
        this.spec = spec;
        this.model = new DatatableModel<T>(spec);
        buildColumnItems();
        initialize();
    }

    private void buildColumnItems() {
        columnItems = spec.getColumns().stream()
                .map(c -> new ColumnItem(c.getUILabel(), c.getWidth()))
                .collect(Collectors.toList());
    }

    @Override
    public void dispose() {
        // The state is read before super.dispose, so the grid still exists when saveState runs.
        Properties p = grid.saveState();
        TableStateStore.INSTANCE.save(spec, p);
        super.dispose();
    }

    private void initialize() {
        createGrid();
    }

    @Override
    protected void checkSubclass() {
    }


    private void createGrid() {
        // Stored table settings are applied only for licensed use and when not disabled
        if (LicenseFeatures.INSTANCE.isLicensed() && !DebugSettings.INSTANCE.isTableSettingsDisabled()) {
            settings.applyLayout(spec);
        }
        // The spec's own grid config is used when it has one, otherwise a new one; either way the
        // settings below are written onto it.
        DatagridConfig config = Dtils.firstNotNull(spec.getGridConfig(), new DatagridConfig());
        config.setTitle(spec.getTitle());
        config.setEnabled(spec.isCrudStatusEnabled());
        config.setEditable(spec.isEditable());
        // A cell can be edited where its column is marked editable.
        config.setEditableRule(new EditableRule() {
            @Override
            public boolean isEditable(int columnIndex, int rowIndex) {
                // columnIndex indexes straight into spec.getColumns(), so grid column order must
                // match the spec's column order.
                return spec.getColumns().get(columnIndex).isEditable();
            }
        });
        config.setMenuPopulator(new ColumnFilterHandler(model, spec));
        config.setAlignmentProvider(new ColumnReorderHandler(model, spec));
        // MOD1+S runs the grid's refresh action: the save action when one is set.
        config.setRefreshAction(Dtils.firstNotNull(spec.getKeyActions().getSaveAction(), spec.getRefreshAction()));
        spec.getStyles().getColors().forEach(config::addHeaderLabel);
        config.setFilterable(false);
        config.setRowHeaderVisible(spec.isRowHeaderVisible());

        // The listener is registered only when a selection handler exists, so notifySelection can
        // call the handler without a null check.
        if (spec.getSelectionHandler() != null) {
            config.setSelectionListener((Consumer<DatagridSelection>) selection -> {
                notifySelection(selection);
            });
        }

        // Labels and widths are collected in spec column order, so entry i of each list belongs to
        // the same column.
        List<String> labels = spec.getColumns().stream().map(p -> p.getUILabel()).collect(Collectors.toList());
        List<Integer> columnNames = spec.getColumns().stream().map(f -> f.getWidth()).collect(Collectors.toList());
        if (spec.getOpenHandler() != null) {
            config.setChangeListener(selection -> {
                notifyActivated(selection);
            });
        }
        ColumnMenuPopulator menuHandler = new ColumnMenuPopulator(spec, model);
        config.setMenuPopulator(menuHandler);
        config.setSortModel(new ColumnSortModel(spec, model));
        config.setSelection(labels, columnNames);
        dataProvider = new TableDataProvider<>(spec, model);
        config.setTextProvider(dataProvider);
        config.setRowHeaderVisible(spec.isRowHeaderVisible());
        grid = new DatagridView(this, config);
        // The handler gets the supplier and the widget only after the grid is built.
        menuHandler.setItemsSupplier(() -> getItems());
        menuHandler.setWidget(this);
        this.setLayoutData(Utils.fillGridData());
        // Restoring runs last, once the grid exists.
        TableStateStore.INSTANCE.restore(spec);
    }

    private void notifySelection(DatagridSelection selection) {
        // Selection events that arrive before the grid field is assigned are ignored.
        if (grid == null) return;
        // Null records are dropped. If none remain the handler is not called, so it never gets an
        // empty list from here.
        List<T> items = getItems().stream().filter(Objects::nonNull).collect(Collectors.toList());
        if (!items.isEmpty()) {
            spec.getSelectionHandler().accept(items);
        }
    }

    private void notifyActivated(DatagridSelection selection) {
        if (grid == null) return;
        if (spec.getOpenHandler() == null) return;
        // Unlike the selection handler, the open handler is called even when no rows are selected.
        spec.getOpenHandler().accept(getItems());
    }

    public void setItems(List<T> items) {
        // Once the grid control is disposed, new items are ignored.
        if (Utils.isDisposed2(grid.getControl())) return;
        model.setRecords(Utils.nonNullList(items));
        // Reapplying the current filter text recomputes the filtered records for the new data; the
        // refresh runs as the filter's callback.
        model.setTextFilter(model.getTextFilterValue(), () -> {
            refresh();
        });
    }

    public void refresh() {
        if (Utils.isDisposed2(grid.getControl())) return;
        grid.refreshGrid();
    }

    @Override
    public boolean setFocus() {
        return super.setFocus();
    }

    public List<T> getItems() {
        // Before the grid is assigned this returns an empty list.
        if (grid == null) return Dtils.emptyList();
        return grid.getSelection().getSelectedRows().stream().map(i -> model.getRecord(i)).collect(Collectors.toList());
    }

    public void clearSelection() {
        grid.clearSelections();
        grid.redrawGrid();
    }

    public void applyFilter(String text) {
        model.setTextFilter(text, this::refresh);
    }


    public void selectMatching(String filterText) {
        // All columns are shown first, so columns hidden by an earlier call come back, including
        // when the new filter is blank.
        grid.showAllColumns2();
        model.setNegativeFilter(filterText);
        if (Dtils.isBlank(filterText)) return;

        // Columns whose label does not match the filter are hidden
        List<Integer> indexes = new ArrayList<>();
        // Example: with labels Name, Size and Date where only Name matches, indexes becomes [1, 2]
        // and those two columns are hidden.
        for (int i = 0; i < spec.getColumns().size(); i++) {
            if (!model.matchesNegative(spec.getColumns().get(i).getUILabel())) indexes.add(i);
        }
        grid.hideColumns(indexes);
    }

    public DatagridView getGrid() {
        return grid;
    }

    public boolean hasSelection() {
        return grid.getSelection().hasSelection();
    }

    public void selectRow(int recordId) {
        // The value is used as a row position in the new selection; the column part is null.
        grid.setSelection(new DatagridSelection(Dtils.listOf(recordId), null));
    }

    /**
     * Selects the row showing the item. An item that is not shown, or null, clears the selection.
     */
    public void select(T item) {
        // The position in the filtered records is the grid row; for filtered records a, b, c,
        // select(c) selects row 2.
        int row = model.getFilteredRecords().indexOf(item);
        if (row < 0) grid.clearSelections();
        else selectRow(row);
    }

    public TableState getState() {
        return new TableState(grid);
    }

    public T getFirstItem() {
        List<T> items = getItems();
        return Dtils.firstOrNull(items);
    }

    public List<T> getFilteredItems() {
        return model.getFilteredRecords();
    }

    /**
     * Selects the item's row and hands the item to the selection handler, as a click would; null
     * clears the selection and hands over an empty list.
     */
    public void onItemSelected(T item) {
        select(item);
        if (spec.getSelectionHandler() != null) {
            spec.getSelectionHandler().accept(item == null ? new ArrayList<>() : Dtils.listOf(item));
        }
    }

    public DatatableModel<T> getModel() {
        return model;
    }

    public DataTableBuilder<T> getSpec() {
        return spec;
    }

    public TableDataProvider<T> getDataProvider() {
        return dataProvider;
    }

    public boolean hasSingleItem() {
        // True only when exactly one row is selected.
        if (getItems().size() == 1) return true;
        return false;
    }

    public void resetSelection() {
        grid.clearSelections();
    }

    public void onItemDeselected(T item) {
    }

    public List<T> getVisibleItems() {
        // Returns the model's full record list, while the grid rows and getFilteredItems use
        // getFilteredRecords.
        return model.getRecords();
    }

    public boolean hasOneItem() {
        if (getItems().size() == 1) return true;
        return false;
    }
}
