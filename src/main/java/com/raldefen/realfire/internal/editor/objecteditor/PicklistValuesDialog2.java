/*
 * Shows one field's picklist values, read-only, in a searchable table. The constructor only stores
 * the field. configureShell titles the window with the field's label, and createDialogArea builds
 * the table and fills it once, sorted by each value's order. The only button closes the dialog.
 * The initial size comes from a saved size when one exists.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.realfire.internal.actions.UiUtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.connection.model.sobject.PicklistValue;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Read-only dialog showing a field's picklist values in a filterable table.
 */
public class PicklistValuesDialog2 extends BaseDialog2 {

    /**
     * Must be non-null, because its label and picklist values are read while the shell and the
     * table are built.
     */
    private final SobjectField field;

    public PicklistValuesDialog2(Shell parentShell, SobjectField field) {
        super(parentShell);

        this.field = field;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Picklist Values for " + field.getLabel());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(UiUtils.createGridLayout(1, 5, 0));

        DataTableBuilder<PicklistValue> tableBuilder = new DataTableBuilder<>();
        tableBuilder.setName(getClass().getSimpleName());
        tableBuilder.setSearchable(true);

        tableBuilder.addColumn("Label", ColumnType.text, 200, PicklistValue::getLabel);
        tableBuilder.addColumn("Value", ColumnType.text, 200, PicklistValue::getValue);
        tableBuilder.addColumn("Default", ColumnType.boolean_, 100, PicklistValue::isDefaultValue);
        tableBuilder.addColumn("Active", ColumnType.boolean_, 100, PicklistValue::isActive);
        tableBuilder.addColumn("Order", ColumnType.int_, 50, PicklistValue::getOrder);

        // The table gets a new sorted list built by collect, so the field's own list keeps its
        // order. For example, values with order 3, 1, 2 show as 1, 2, 3.
        DataTableWidget<PicklistValue> dataTable = new DataTableWidget<>(area, tableBuilder);
        // Rows are sorted by each value's order, not by label.
        dataTable.setItems(field.getPicklistValues().stream()
                .sorted(TypeUtils.compare(PicklistValue::getOrder)).collect(Collectors.toList()));

        // Fill grid data lets the table grow with the one-column area as the dialog is resized.
        dataTable.setLayoutData(UiUtils.fillGridData());
        dataTable.setFocus();
        return area;
    }

    /**
     * Nothing here is editable, so closing never returns OK.
     */
    protected void createButtonsForButtonBar(Composite parent) {
        // The only button is Close. It maps to CANCEL_ID and is the default button.
        createButton(parent, IDialogConstants.CANCEL_ID, "Close", true);
    }

    @Override
    protected Point getInitialSize() {
        if (hasSavedSize()) {
            return super.getInitialSize();
        }
        // Fixed 512x338 size unless a size has been saved for this dialog.
        return new Point(512, 260 + 78);
    }
}
