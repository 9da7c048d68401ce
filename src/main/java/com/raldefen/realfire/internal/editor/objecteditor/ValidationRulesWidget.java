/*
 * Shows the validation rules of one sobject in a table with refresh, a text filter and a context
 * menu. The table is built lazily by init and only for Professional+ licences. The object details
 * are read once in the constructor and decide how the metadata query identifies the object. Rules
 * load on a Refresher worker into the rules field. They reach the table on the UI thread through
 * refreshTable, which reapplies the toolbar's search text after each load.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.actions.UiUtils;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.Initializable;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.ValidationRuleRecord;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.ui.UIResources;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class ValidationRulesWidget extends SubscribedPanel implements Initializable {

    private String sobjectName;
    private SalesforceConnection connection;
    private Toolbar toolbar;
    private List<ValidationRuleRecord> rules;
    private DataTableWidget<ValidationRuleRecord> table;
    private Refresher worker = new Refresher();
    /**
     * Read once at construction and not reloaded, so the custom flag and id used by
     * fetchValidationRules come from that snapshot.
     */
    private SobjectDetails details;

    public ValidationRulesWidget(Composite parent, SalesforceConnection connection, String sobjectName) {
        super(parent);
        this.connection = connection;
        this.sobjectName = sobjectName;
        this.details = connection.getObjectDetails(sobjectName);
    }

    private void createToolbar(Composite parent) {
        toolbar = new Toolbar(parent);

        // The refresh button passes true as the refresh argument of getValidationRules, while the
        // first load from init passes false.
        toolbar.addRefreshAction(() -> fetchValidationRules(true));
        toolbar.addSeparator();
        toolbar.addDataFilterShortcut((s) -> {
            refreshTable();
        });
        toolbar.addSeparator();
        toolbar.withEmptyStatusLabel();
    }

    private void createTable(Composite parent) {
        DataTableBuilder<ValidationRuleRecord> builder = new DataTableBuilder<ValidationRuleRecord>();
        builder.setName(getClass().getCanonicalName());
        builder.setCheckable(false);
        // The status consumer writes to toolbar, so createToolbar has to run before createTable,
        // as init does.
        builder.setStatusConsumer((s) -> toolbar.setStatusMessage(s));
        builder.setMenuContributor(this::addContextMenu);
        builder.setConnection(connection);
        builder.setTitle("Validation Rules");

        builder.addColumn("Name", ColumnType.text, 300, (r) -> r.getValidationName(),
                (r) -> UIResources.getImage("icons2/checkConstraint.png"));
        builder.addColumn("Namespace", ColumnType.text, 75, (r) -> r.getNamespace());
        builder.addColumn("Active", ColumnType.boolean_, 50, (r) -> r.isActive());
        builder.addColumn("Error Display Field", ColumnType.text, 150, (r) -> r.getErrorDisplayField());
        builder.addColumn("Error Message", ColumnType.text, 150, (r) -> r.getErrorMessage());
        builder.addColumn("Description", ColumnType.text, 150, (r) -> r.getDescription());
        builder.addColumn("Created By", ColumnType.text, 150, (r) -> r.getCreatedByName());
        builder.addColumn("Created Date", ColumnType.datetime, 150, (r) -> r.getCreatedDate());
        builder.addColumn("Modified By", ColumnType.text, 150, (r) -> r.getModifiedByName());
        builder.addColumn("Modified Date", ColumnType.datetime, 150, (r) -> r.getModifiedDate());

        table = new DataTableWidget<ValidationRuleRecord>(parent, builder);

    }

    private void addContextMenu(MenuBuilder mb) {
        mb.addSubMenu("Open Salesforce UI", null, (sub) -> {
            sub.addItem("View Page", () -> openInSalesforceUi());
        });

        // The dependency item is offered only when hasSingleItem holds, and it names the first
        // item's validation name.
        if (LicenseFeatures.INSTANCE.isProfessionalPlus() && table.hasSingleItem()) {
            mb.addItem("View Metadata Dependency", () -> {
                ActionsManager.INSTANCE.showMetadataDependencies(connection,
                        MetadataType.ValidationRule, table.getFirstItem().getValidationName());
            });
        }
    }

    private void openInSalesforceUi() {
        for (ValidationRuleRecord r : table.getItems()) {
            connection.openPage(r.getId());
        }
    }

    private void refreshTable() {
        // The toolbar's search text is reapplied after every replacement of the items, so a reload
        // keeps the current filter.
        table.setItems(rules);

        table.applyFilter(toolbar.getSearchText());
    }

    private void fetchValidationRules(boolean refresh) {
        // The query runs under the worker with its monitor and its result goes to rules. The table
        // update is posted with runInUi because it touches widgets.
        worker.run(this, "Refreshing Validation Rules...", (monitor) -> {
            // custom objects are looked up by their id, standard objects by name
            rules = connection.getMetadataQueries().getValidationRules(
                    details.isCustom() ? UiUtils.normalizeId(details.getId()) : sobjectName, refresh, monitor);
            UiUtils.runInUi(() -> {
                refreshTable();
            });
        });
    }

    @Override
    public void init() {
        // A non-null table means the widgets already exist, so repeated init calls do nothing.
        if (table != null) {
            return;
        }

        if (!LicenseFeatures.INSTANCE.isProfessionalPlus()) {
            new MessagePanel(this, "Validation Rules Widget is available in Profressional+ editions");
            return;
        }

        createToolbar(this);
        createTable(this);
        fetchValidationRules(false);
    }
}
