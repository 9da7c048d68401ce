/*
 * Shows a two-axis table of row items against column items in a DatagridView. The constructor
 * wraps the given source in a CrossTableModel and builds the grid once. The grid takes its header
 * and corner providers from the model, and copies the rest of its configuration from the model's
 * own config: row data, cell styles, title, menus, selection listener and labels. Each later
 * change is written to the source or the model first and then followed by a grid refresh, so the
 * grid reads its cells back through the model.
 */
package com.raldefen.realfire.internal.common.crosstable;

import com.raldefen.realfire.internal.common.grid.DatagridConfig;
import com.raldefen.realfire.internal.common.grid.DatagridView;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class CrossTableView<R, C> extends SubscribedPanel {
    private CrossTableModel<R, C> model;
    private RowHeaderProvider<R, C> rowHeader;
    private ColumnHeaderProvider<R, C> columnHeader;
    private CornerProvider<R, C> corner;
    /**
     * Assigned at the end of construction; every public method except the two item getters calls
     * into it.
     */
    private DatagridView grid;
    private CrossTableSource<R, C> source;

    public CrossTableView(Composite parent, CrossTableSource<R, C> source) {
        super(parent);
        this.source = source;
        this.model = new CrossTableModel<R, C>(source);
        buildGrid(this);
    }

    private void buildGrid(Composite parent) {
        this.rowHeader = new RowHeaderProvider<>(model);
        this.columnHeader = new ColumnHeaderProvider<>(model);
        this.corner = new CornerProvider<>(model);
        DatagridConfig config = new DatagridConfig();
        config.setAlignmentProvider(rowHeader);
        config.setTextProvider(columnHeader);
        config.setTextProvider(corner);
        config.setRowDataProvider(model.getConfig().getRowDataProvider());
        config.setNullDisplay("");
        config.setCellStyleProvider(model.getConfig().getCellStyleProvider());
        config.setTitle(model.getConfig().getTitle());
        config.setEnabled(model.getConfig().isEnabled());
        config.setSelectionListener(model.getConfig().getSelectionListener());
        config.setContextMenuBuilder(model.getConfig().getContextMenuBuilder());
        config.setHeaderMenuBuilder(model.getConfig().getHeaderMenuBuilder());
        config.setMenuPopulator(model.getConfig().getMenuPopulator());
        // Labels are copied only when the model supplies a map, and each key is added with its own
        // value.
        if (model.getConfig().getLabels() != null) {
            for (String s : model.getConfig().getLabels().keySet()) {
                config.addLabel(s, model.getConfig().getLabels().get(s));
            }
        }
        grid = new DatagridView(parent, config);
    }


    public void applyFilter(String text) {
        // The filter text is stored on the model, and the refresh that follows makes the grid
        // re-read rows through it.
        model.setFilterText(text);
        grid.refreshGrid();
    }

    public void applySortKey(String sortKey) {
        model.setSortKey(sortKey);
        grid.refreshGrid();
    }

    public void refresh() {
        grid.refreshGrid();
    }


    /**
     * Order matters: the source takes the new lists, the model rebuilds from the source, and only
     * then does the grid refresh, so it never draws from a model built on the old lists.
     */
    public void setData(List<R> rows, List<C> columns) {
        source.setRows(rows);
        source.setColumns(columns);
        model.rebuild();
        grid.refreshGrid();
    }

    public R getRowItem(int rowIndex) {
        // The row index is resolved by the model, so it follows the model's current row order.
        return model.getRow(rowIndex);
    }

    public C getColumnItem(int columnIndex) {
        return model.getColumn(columnIndex);
    }

    public void redraw() {
        // Calls the grid's redraw, not its refresh; the model is not touched.
        grid.redrawGrid();
    }
}
