/*
 * Adds the shared table items to a context menu: a separator, a View Value item for the clicked
 * cell, then the export and copy items from ExportMenu. Rows are exported as Record objects keyed
 * by each column's UI label, with values from the spec's value getters. The suppliers for selected
 * and filtered rows build these records only when the export menu calls them.
 */
package com.raldefen.realfire.internal.common.table;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.grid.MenuRequest;
import com.raldefen.realfire.internal.export.ExportMenu;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class TableMenuHelper<T> {
    private List<Record> toRecords(DataTableBuilder<T> spec, List<T> records) {
        // Builds one Record per row with one entry per spec column; a null list gives an empty
        // result.
        return Utils.nonNullList(records).stream().map(r -> {
            Record temp = new Record();
            spec.getColumns().forEach(c -> {
                temp.set(c.getUILabel(), c.getValueGetter().apply(r));
            });
            return temp;
        }).collect(Collectors.toList());
    }


    private List<Field> toFields(DataTableBuilder<T> spec) {
        return spec.getColumns().stream()
                .map(c -> new Field(c.getUILabel(), c.getType().getFieldType()))
                .collect(Collectors.toList());
    }

    private List<Field> getVisibleFields(List<Field> fields, MenuRequest request, DataTableWidget<T> widget) {
        // With no columns selected the visible field list is empty.
        if (request.getSelection().isColumnSelectionEmpty()) return new ArrayList<>();
        // Selected column indexes are resolved through the spec, and each column's width is copied
        // onto its field.
        return request.getSelection().getSelectedColumns().stream().map(i -> widget.getSpec().getColumn(i))
                .map(c -> new Field(c.getUILabel(), c.getType().getFieldType()).setWidth(c.getWidth())).
                collect(Collectors.toList());
    }

    private void renderTable(MenuRequest request, MenuBuilder builder, DataTableWidget<T> widget) {
        DataTableBuilder<T> spec = widget.getSpec();
        // Each supplier converts its rows only when the export menu calls it, so the records
        // reflect the model and selection at that moment.
        Supplier<List<Record>> filteredSupplier = () -> toRecords(spec, widget.getModel().getFilteredRecords());
        Supplier<List<Record>> selectedSupplier = () -> toRecords(spec, widget.getItems());
        List<Field> fields = toFields(spec);
        List<Field> visibleFields = getVisibleFields(fields, request, widget);

        ExportMenu objectExportMenu = new ExportMenu();
        // The counts passed are the selected items and the filtered model records.
        objectExportMenu.addMenuItems(spec.getExportName(), builder, visibleFields, fields, widget.getItems().size(),
                Utils.nonNullList(widget.getModel().getFilteredRecords()).size(), selectedSupplier, filteredSupplier, spec.getCopyMenu(),
                spec.getExportOptions());
    }

    public void buildMenu(MenuRequest request, DataTableWidget<T> widget) {
        MenuBuilder builder = request.getMenu();
        builder.addSeparator();
        addCellValueItem(request, builder, widget);
        renderTable(request, builder, widget);
    }


    private void addCellValueItem(MenuRequest request, MenuBuilder builder, DataTableWidget<T> widget) {
        // The item needs both a column and a row index of zero or more; otherwise nothing is
        // added.
        if (request.getColumnIndex() < 0 || request.getRowIndex() < 0) return;
        TableDataProvider<T> dataProvider = widget.getDataProvider();
        // The value is read once, when the menu is built. A false boolean gives an empty string,
        // which is not null, so the item still appears.
        Object value = dataProvider.getDataValue(request.getColumnIndex(), request.getRowIndex());
        if (value != null) {
            builder.addItem("View Value", () -> Utils.showInfoWithValue("Cell Value", TypeUtils.toString(value)));
        }
    }

}
