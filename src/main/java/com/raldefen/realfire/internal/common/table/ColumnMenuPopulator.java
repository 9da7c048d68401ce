/*
 * Fills a data table's context menu when the grid asks for one. Items come in three groups: any
 * contributor set on the builder, then tree actions for the selected records, then the View Value
 * and export items from TableMenuHelper. setWidget must be called before the first menu is built,
 * because the helper reads the spec, the model and the selection through the widget.
 */
package com.raldefen.realfire.internal.common.table;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableModel;
import com.raldefen.realfire.internal.common.grid.MenuPopulator;
import com.raldefen.realfire.internal.common.grid.MenuRequest;
import com.raldefen.realfire.internal.ui.ExplorerContextMenus;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class ColumnMenuPopulator<T> implements MenuPopulator {
    private final DataTableBuilder<T> spec;
    private DatatableModel<T> model;
    private TableMenuHelper<T> menuHelper = new TableMenuHelper<>();
    private Supplier<List<T>> itemsSupplier;
    private DataTableWidget<T> widget;

    public ColumnMenuPopulator(DataTableBuilder<T> spec, DatatableModel<T> model) {
        this.spec = spec;
        this.model = model;
    }

    @Override
    public void populateMenu(MenuRequest request) {
        MenuBuilder menu = request.getMenu();
        if (spec.getMenuContributor() != null) {
            spec.getMenuContributor().accept(menu);
        }
        // Selected row positions are turned into records through the model. The first record, or
        // null when nothing is selected, and the full list go to the tree menu.
        List<T> items = request.getSelection().getSelectedRows().stream().map(model::getRecord).collect(Collectors.toList());
        ExplorerContextMenus.addTreeMenuWithCallback(null,
                menu, Dtils.firstOrNull(items), (List) items, spec.getCopyMenu());
        menuHelper.buildMenu(request, widget);
    }

    public void setItemsSupplier(Supplier<List<T>> itemsSupplier) {
        this.itemsSupplier = itemsSupplier;
    }

    public ColumnMenuPopulator<T> setWidget(DataTableWidget<T> widget) {
        // Returns this so the call can be chained.
        this.widget = widget;
        return this;
    }


}
