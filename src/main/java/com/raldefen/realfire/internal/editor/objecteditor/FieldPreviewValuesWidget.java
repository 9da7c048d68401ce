/*
 * Shows sample values of one field of an sobject in a two-column Id/Value table, fetched through
 * the connection. The constructor decides what to build. It shows a message panel for the free
 * edition or for a field the connection reports as not previewable, and the table otherwise.
 * Loading is kept apart from construction: callers use ensureLoaded for a first load or
 * fetchValues to reload.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import com.raldefen.realfire.internal.actions.UiUtils;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.FieldPreviewValue;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.license.LicenseService;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class FieldPreviewValuesWidget extends Composite {

    private String fieldName;
    private String sobjectName;
    private SalesforceConnection connection;
    private DataTableWidget<FieldPreviewValue> table;
    /**
     * Stays null until a fetch has assigned it, which is how ensureLoaded tells whether a load is
     * still needed.
     */
    private List<FieldPreviewValue> values;

    public FieldPreviewValuesWidget(Composite parent, SalesforceConnection connection, String sobjectName,
            String fieldName) {
        super(parent, SWT.NONE);

        this.connection = connection;
        this.sobjectName = sobjectName;
        this.fieldName = fieldName;

        setLayout(UiUtils.gridLayout(1, 0, 0));

        if (LicenseFeatures.INSTANCE.isFree()) {
            new MessagePanel(this, "Field Preview Values is not available in "
                    + LicenseService.INSTANCE.getEdition().getName() + " edition");
            // Returning before the table is built leaves table null, so later fetches do nothing
            // for this widget.
            return;
        }

        if (!connection.isFieldPreviewable(sobjectName, fieldName)) {
            new MessagePanel(this, "Field Preview Values is not available for this field");
            return;
        }

        DataTableBuilder<FieldPreviewValue> builder = new DataTableBuilder<>();

        builder.setAutoFit(true);
        builder.setName(getClass().getCanonicalName());
        builder.addColumn("Id", ColumnType.text, 150, FieldPreviewValue::getId);
        builder.addColumn("Value", ColumnType.text, 700, FieldPreviewValue::getValue);
        table = new DataTableWidget<>(this, builder);
        table.setLayoutData(UiUtils.fillBoth());
    }

    @Override
    protected void checkSubclass() {
    }

    public void ensureLoaded() {
        if (values == null) {
            fetchValues();
        }
    }

    public void fetchValues() {
        // Null when the constructor showed a message panel instead of a table, so there is nothing
        // to fill.
        if (table == null) {
            return;
        }

        // The connection call runs under the progress runner with its monitor. The table update is
        // posted back through runInUi because it touches SWT widgets.
        UiUtils.runWithProgress(this, "Fetching Field Values...", (m) -> {
            values = connection.getFieldPreview(sobjectName, fieldName, m);
            UiUtils.runInUi(() -> {
                table.setItems(values);
            });
        });
    }
}
