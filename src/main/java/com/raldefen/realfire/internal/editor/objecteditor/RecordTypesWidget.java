/*
 * Shows the record types of one sobject in a table with refresh, a text filter and a context menu,
 * built lazily by init and only for Professional+ licences. Data comes from the connection's
 * object details on a Refresher worker and is kept in recordTypes. It is pushed into the table on
 * the UI thread through refreshTable, which also reapplies the toolbar's search text. From
 * construction on, the widget listens for Sobject_Refreshed events, so a refresh of the same
 * object elsewhere reloads this table.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.ImageProvider;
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
import com.raldefen.realfire.internal.connection.model.sobject.RecordTypeInfo;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class RecordTypesWidget extends SubscribedPanel implements Initializable {

    private String sobjectName;
    private SalesforceConnection connection;
    private Toolbar toolbar;
    /**
     * The last list loaded from the object details. refreshTable hands it to the table, so the
     * filter shortcut works on this cached list without a new fetch.
     */
    private List<RecordTypeInfo> recordTypes;
    private DataTableWidget<RecordTypeInfo> table;
    private Refresher worker = new Refresher();

    public RecordTypesWidget(Composite parent, SalesforceConnection connection, String sobjectName) {
        super(parent);
        this.connection = connection;
        this.sobjectName = sobjectName;

        // The subscription is made in the constructor, before init builds the table, so events can
        // arrive while table is still null.
        subs.subscribe(EventType.Sobject_Refreshed,
                (e) -> onSobjectRefreshed((SobjectDetails) e.getData()));
    }

    private void onSobjectRefreshed(SobjectDetails details) {
        // Events are handled on the UI thread, and this check stops the handler once the table has
        // been disposed.
        UiUtils.runInUi(() -> {
            if (UiUtils.isDisposed(table)) {
                return;
            }

            // Only an event for the same connection and a case-insensitively matching object name
            // reloads. It passes false, so the object details are not forced to refresh again.
            if (connection.equals(details.getConnection()) && sobjectName.equalsIgnoreCase(details.getName())) {
                fetchRecordTypes(false);
            }
        });
    }

    private void createToolbar(Composite parent) {
        toolbar = new Toolbar(parent);

        // The refresh button passes true so loadObjectDetails is asked to refresh rather than
        // reuse the loaded details.
        toolbar.addRefreshAction(() -> fetchRecordTypes(true));
        toolbar.addSeparator();
        toolbar.addDataFilterShortcut((s) -> {
            refreshTable();
        });
        toolbar.addSeparator();
        toolbar.withEmptyStatusLabel();
    }

    private void createTable(Composite parent) {
        DataTableBuilder<RecordTypeInfo> builder = new DataTableBuilder<RecordTypeInfo>();
        builder.setName(getClass().getCanonicalName());
        builder.setCheckable(false);
        builder.setStatusConsumer((s) -> toolbar.setStatusMessage(s));
        builder.setMenuContributor(this::addContextMenu);

        builder.setOpenHandler(this::retrieveTriggers);
        builder.setConnection(connection);
        builder.setTitle("Record Types");

        builder.addColumn("Label", ColumnType.text, 275, (r) -> r.getLabel(), (r) -> ImageProvider.getObjectImage(r));
        builder.addColumn("API", ColumnType.text, 275, (r) -> r.getName());
        builder.addColumn("Active?", ColumnType.boolean_, 75, (r) -> r.isAvailable());
        builder.addColumn("Default?", ColumnType.boolean_, 75, (r) -> r.isDefaultRecordTypeMapping());
        if (LicenseFeatures.INSTANCE.isProfessionalPlus()) {
            builder.addColumn("Description", ColumnType.text, 200, (r) -> r.getDescription());
            builder.addColumn("Compact Layout Assignment", ColumnType.text, 200, (r) -> r.getCompactLayoutAssignment());
            builder.addColumn("Business Process", ColumnType.text, 100, (r) -> r.getBusinessProcess());
            builder.addColumn("Id", ColumnType.text, 150, (r) -> r.getId());
            builder.addColumn("Namespace", ColumnType.text, 100, (r) -> r.getNamespace());
            builder.addColumn("Created By", ColumnType.text, 100, (r) -> r.getCreatedByName());
            builder.addColumn("Created Date", ColumnType.datetime, 150, (r) -> r.getCreatedDate());
            builder.addColumn("Modified By", ColumnType.text, 100, (r) -> r.getLastModifiedByName());
            builder.addColumn("Modified Date", ColumnType.datetime, 100, (r) -> r.getLastModifiedDate());
        }

        table = new DataTableWidget<RecordTypeInfo>(parent, builder);

    }

    private void retrieveTriggers(List<RecordTypeInfo> items) {
        ActionsManager.INSTANCE.openMetadataFiles(connection,
            items.stream().map((r) -> "triggers/" + r.getName() + ".trigger").collect(Collectors.toList()));
    }

    private void addContextMenu(MenuBuilder mb) {
        mb.addSubMenu("Open Salesforce UI", null, (sub) -> {
            sub.addItem("View Page", () -> openInSalesforceUi());
        });

        // The dependency item is offered only when hasSingleItem holds, and it uses the first
        // item's label as the metadata name.
        if (LicenseFeatures.INSTANCE.isProfessionalPlus() && table.hasSingleItem()) {
            mb.addItem("View Metadata Dependency", () -> {
                ActionsManager.INSTANCE.showMetadataDependencies(connection,
                    MetadataType.RecordType, table.getFirstItem().getLabel());
            });
        }
    }

    private void openInSalesforceUi() {
        for (RecordTypeInfo r : table.getItems()) {
            connection.openPage(r.getId());
        }
    }

    private void refreshTable() {
        // Setting the items replaces the table contents, so the search text is applied again
        // afterwards to keep the current filter.
        table.setItems(recordTypes);

        table.applyFilter(toolbar.getSearchText());
    }

    private void fetchRecordTypes(boolean refresh) {
        // The lambda runs under the worker with its monitor and assigns recordTypes there. The
        // table update is posted with runInUi since it touches widgets.
        worker.run(this, "Refreshing Record Types...", (monitor) -> {
            SobjectDetails details = connection.loadObjectDetails(sobjectName, refresh, monitor);
            recordTypes = details.getRecordTypeInfos();
            UiUtils.runInUi(() -> {
                refreshTable();
            });
        });
    }

    @Override
    public void init() {
        // A non-null table means init already built the widgets, so later calls do nothing.
        if (table != null) {
            return;
        }
        
        if (!LicenseFeatures.INSTANCE.isProfessionalPlus()) {
            new MessagePanel(this, "Record Types Widget is available in Profressional+ editions");
            return;
        }
        createToolbar(this);
        createTable(this);
        fetchRecordTypes(false);
    }
}
