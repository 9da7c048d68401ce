/*
 * Shows the parent relationships of one object in a single-select table with a refresh and filter
 * toolbar. init builds the toolbar, then the table, once, and starts a load. refresh reads the
 * object details on the Refresher worker and stores their parent fields, and applyFilter then sets
 * the table rows on the UI thread, dropping system fields when that option is on. The Refresh
 * button forces a reload, while init and Sobject_Refreshed events for this connection and object
 * reload without forcing. Opening a row opens the object editor of its parent object.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.actions.UiUtils;
import com.raldefen.realfire.internal.common.Initializable;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.model.ParentField;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class ParentFieldsWidget extends SubscribedPanel implements Initializable {

    private String objectName;
    private SalesforceConnection connection;
    private ActionToolBar toolbar;
    /**
     * Holds the full, unfiltered list from the last load. applyFilter derives the table rows from
     * it each time it runs.
     */
    private List<ParentField> parentFields;
    private DataTableWidget<ParentField> parentFieldTable;
    /**
     * Runs each load of this panel under a progress label. Every refresh call goes through it.
     */
    private Refresher progressRunner = new Refresher();
    /**
     * Starts from the stored preference and is unboxed in applyFilter, so it must be set before
     * the first filter runs.
     */
    private Boolean hideSystemFields;

    public ParentFieldsWidget(Composite parent, SalesforceConnection connection, String objectName) {
        super(parent);
        this.hideSystemFields = Preferences.getBoolean("parentFields.hideSystemFields");
        this.connection = connection;
        this.objectName = objectName;
        // Subscribes at construction, before the table exists. onSobjectRefreshed therefore has to
        // cope with an unbuilt or disposed table.
        subs.subscribe(EventType.Sobject_Refreshed, event -> onSobjectRefreshed((SobjectDetails) event.getData()));
    }

    private void onSobjectRefreshed(SobjectDetails sobject) {
        UiUtils.runOnUi(() -> {
            // Reacts only while the table is live, and only to events for this connection and this
            // object. Object names are compared ignoring case.
            if (!UiUtils.isDisposed(parentFieldTable) && connection.equals(sobject.getConnection()) &&
                    objectName.equalsIgnoreCase(sobject.getName())) {
                refresh(false);
            }
        });
    }

    private void createToolbar(Composite panel) {
        toolbar = new ActionToolBar(panel);
        // Passes force true. init and Sobject_Refreshed events call refresh with false, and the
        // flag is handed straight to loadObjectDetails.
        toolbar.addRefreshAction(() -> refresh(true));
        toolbar.build();
        toolbar.addFilterMenuItem(menu -> {
                    menu.addPreferenceCheck("Hide System Fields", "parentFields.hideSystemFields",
                            flag -> {
                                // Toggling the option re-filters the loaded list in memory without
                                // fetching again.
                                this.hideSystemFields = flag; applyFilter();
                            } );
                });
        // The text filter goes straight to the table and is separate from the Hide System Fields
        // choice, which changes the rows themselves. Reading parentFieldTable inside the lambda
        // works because init calls createTable right after this method.
        toolbar.addDataFilterShortcut(filterText -> parentFieldTable.applyFilter(filterText));
        toolbar.build();
        toolbar.withEmptyStatusLabel();
    }

    private void createTable(Composite panel) {
        DataTableBuilder<ParentField> tableBuilder = new DataTableBuilder<>();
        tableBuilder.setName(getClass().getCanonicalName());
        tableBuilder.setMultiSelect(false);
        // The lambda reads toolbar when a status arrives, so createToolbar has to run before any
        // status is reported. init calls it first.
        tableBuilder.setStatusConsumer((s) -> toolbar.setStatusMessage(s));

        tableBuilder.setMenuContributor(this::populateMenu);
        // The handler receives a list, and each entry opens the object editor for its parent
        // object name.
        tableBuilder.setOpenHandler(this::openParentObjects);
        tableBuilder.setConnection(connection);
        tableBuilder.setTitle("Parent Fields");

        tableBuilder.addColumn("Parent Field", ColumnType.text, 225,
                (ParentField::getRelationshipName),
                (field -> ImageProvider.getObjectImage(field)));
        tableBuilder.addColumn("Parent Object", ColumnType.text, 200, (ParentField::getObjectName));
        tableBuilder.addColumn("Relationship Type", ColumnType.text, 275, (ParentField::getRelationshipType));
        tableBuilder.addColumn("Master/Detail Level", ColumnType.text, 275,
                (ParentField::getMasterDetailLevel));
        // True when the parent object's name ends in __c or __b. For example, Invoice__c gives
        // true and Account gives false.
        tableBuilder.addColumn("Custom Object", ColumnType.boolean_, 275,
                (sobject -> sobject.getObjectName().endsWith("__c") || sobject.getObjectName().endsWith("__b")));

        parentFieldTable = new DataTableWidget<ParentField>(panel, tableBuilder);
    }

    private void openParentObjects(List<ParentField> parentFields) {
        for (ParentField parentField : parentFields) {
            ActionsManager.INSTANCE.openObjectEditor(connection, parentField.getObjectName());
        }
    }

    private void populateMenu(MenuBuilder menu) {
        menu.addSubMenu("Open Salesforce UI", null, subMenu -> {
            subMenu.addItem("View Page", () -> viewPage());
        });
    }

    private void viewPage() {

    }

    private void applyFilter() {
        // Does nothing until parentFields is loaded. The filtered view is a new list, while the
        // unfiltered view passes the loaded list itself.
        if (parentFields == null) {
            return;
        }
        parentFieldTable.setItems(hideSystemFields ? parentFields.stream().filter(f -> !UiUtils.isSystemField(f.getFieldName())).collect(Collectors.toList()) : parentFields);
    }

    private void refresh(boolean force) {
        progressRunner.run(this, "Refreshing Parent Fields...", monitor -> {
            // Runs on the Refresher's worker, so the UI thread is not held while the details load.
            SobjectDetails describe = connection.loadObjectDetails(objectName, force, monitor);
            // Assigned on the worker thread and read in the UI callback that follows.
            parentFields = describe.getParentFields();
            UiUtils.runOnUi(() -> {
                applyFilter();
            });
        });
    }

    @Override
    public void init() {
        // Guards against building twice if init is called again. parentFieldTable is assigned at
        // the end of createTable, so a non-null value means the build has happened.
        if (parentFieldTable == null) {
            createToolbar(this);
            createTable(this);
            refresh(false);
        }
    }


}
