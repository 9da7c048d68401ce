/*
 * Serves cell values, tooltips, edits and style labels to the grid for a DatatableModel. Row
 * indexes are positions in the model's filtered records and column indexes are positions in the
 * spec's column list. The row count therefore changes with the filter, while the column count
 * depends only on the spec. accumulateConfigLabels builds each cell's label stack from its column,
 * the record's CRUD status, hooks on the spec and the column, and the current text filter.
 */
package com.raldefen.realfire.internal.common.table;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.CrudStatusProvider;
import com.raldefen.realfire.internal.common.datatable.ColumnDefinition;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableModel;
import com.raldefen.realfire.internal.common.datatable.LabelAlignment;
import com.raldefen.realfire.internal.common.grid.GridDataProvider;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.List;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;

public class TableDataProvider<T> implements GridDataProvider {
    private final DataTableBuilder<T> spec;
    private DatatableModel<T> model;

    public TableDataProvider(DataTableBuilder<T> spec, DatatableModel<T> model) {
        this.spec = spec;
        this.model = model;
    }

    @Override
    public int getRowCount() {
        return model.getFilteredRecords().size();
    }

    @Override
    public Object getDataValue(int column, int row) {
        ColumnDefinition field = getColumnDef(column);
        T tableRecord = getRowItem(row);
        // The shown value comes from model.formatValue, not straight from the column's value
        // getter.
        Object value = model.formatValue(field, tableRecord);
        // Boolean columns show an empty cell for false values
        if (field.isBoolean()) {
            boolean state = TypeUtils.toBoolean(value);
            // TypeUtils.toBoolean decides the state; a true value is returned as formatted.
            return !state ? "" : value;
        }
        return value;
    }

    private T getRowItem(int row) {
        return model.getFilteredRecords().get(row);
    }

    private ColumnDefinition<T> getColumnDef(int column) {
        return spec.getColumns().get(column);
    }

    @Override
    public int getColumnCount() {
        return spec.getColumns().size();
    }

    @Override
    public void setDataValue(int columnIndex, int rowIndex, Object newValue) {
        // The edit goes to the record at this position in the filtered list.
        model.setCellValue(getColumnDef(columnIndex), getRowItem(rowIndex), newValue);
    }

    @Override
    public String getTooltipText(int columnIndex, int rowIndex) {
        return model.getTooltip(getColumnDef(columnIndex), getRowItem(rowIndex));
    }

    @Override
    public void accumulateConfigLabels(LabelStack labelStack, int columnPosition, int rowPosition) {
        Object tableRecord = getRowItem(rowPosition);
        ColumnDefinition field = getColumnDef(columnPosition);
        // A column labelled Name, for example, adds COL_Name.
        labelStack.addLabel("COL_" + field.getUILabel());
        // Status labels need both CRUD status enabled and a record that implements
        // CrudStatusProvider. Error is checked before deleted, and deleted before new, so only the
        // first that holds is added. The updated check runs only when none of these hold, and only
        // for editable or tracked columns.
        if (spec.isCrudStatusEnabled() && tableRecord instanceof CrudStatusProvider) {
            CrudStatusProvider recordStatusProvider = (CrudStatusProvider) tableRecord;
            if (recordStatusProvider.isErrored()) {
                labelStack.addLabel("REALFIRE_ERROR_ROW");
            } else if (recordStatusProvider.isDeleted()) {
                labelStack.addLabel("REALFIRE_DELETED2");
            } else if (recordStatusProvider.isNew()) {
                labelStack.addLabel("REALFIRE_NEW");
            } else if (field.isEditable() || field.isTrackUpdates()) {
                boolean updated = recordStatusProvider.isUpdated(field.getUILabel());
                if (updated) labelStack.addLabel("REALFIRE_UPDATED");
            }
        }

        if (spec.getRenderer() != null) {
            String style = spec.getRenderer().apply((T) tableRecord);
            // A renderer that returns null adds no label.
            if (style != null) labelStack.addLabel(style);
        }

        if (spec.getRowLabelProvider() != null) {
            List<String> additionalLabels = (List<String>) spec.getRowLabelProvider().apply((T) tableRecord);
            Utils.nonNullList(additionalLabels).forEach(l -> labelStack.addLabel(l));
        }

        // The error provider's result is cast to a List; a non-empty list marks the cell as an
        // error even when CRUD status is off.
        if (field.getErrorProvider() != null && !((List) field.getErrorProvider().apply(tableRecord)).isEmpty()) {
            labelStack.addLabel("REALFIRE_ERROR_ROW");
        }


        // Boolean columns are centred, and the TRUE label comes from the raw value getter, not the
        // formatted value. The early return means highlight, label provider and updated provider
        // are not applied to them.
        if (field.isBoolean()) {
            labelStack.addLabel(LabelAlignment.center.getLabel());
            boolean boolValue = TypeUtils.toBoolean(field.getValueGetter().apply(tableRecord));
            if (boolValue) {
                labelStack.addLabel("REALFIRE_BOOLEAN_TRUE");
            }
            return;
        }

        labelStack.addLabel(field.getAlignment().getLabel());

        // Highlighting happens only while filter text is set and this cell matches it.
        if (!model.isTextFilterEmpty()) {
            if (model.matchesColumn(field, (T) tableRecord)) labelStack.addLabel("REALFIRE_HIGHLIGHT");
        }

        if (field.getLabelProvider() != null) {
            List<String> labels = (List<String>) field.getLabelProvider().apply(tableRecord);
            Utils.nonNullList(labels).forEach(l -> labelStack.addLabel(l));
        }
        if (field.getUpdatedProvider() != null) {
            // The provider's result is unboxed, so it must not return null.
            if ((Boolean) field.getUpdatedProvider().apply(tableRecord)) {
                labelStack.addLabel("REALFIRE_UPDATED");
            }
        }
    }
}
