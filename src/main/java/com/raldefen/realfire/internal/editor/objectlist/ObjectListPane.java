/*
 * Shows the Salesforce objects of one connection in a filterable, sortable table, with an optional
 * details pane below it for the first selected object. init builds the toolbar, then the split
 * pane holding the table and the details host, then fills the table from the connection's cached
 * object list. Toolbar filter changes, the favorites flag and the license level decide which rows
 * populateTable keeps. When a SobjectList_Refreshed event arrives, the pane clears its cache of
 * per-object details and refills the table on the UI thread. The details cache is shared by the
 * statistics columns, and the event subscription is released in dispose.
 */
package com.raldefen.realfire.internal.editor.objectlist;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.actions.UiUtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.Initializable;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.ResizableSplitPane;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerFilter;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.editor.objecteditor.AddObjectsDialog;
import com.raldefen.realfire.internal.event.Event2;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.event.Subscriptions;
import com.raldefen.realfire.internal.favorite.FavoritesManager;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.ui.DialogMode;
import com.raldefen.realfire.ui.editor.objecteditor.ObjectInlineDetailsWidget;
import com.raldefen.realfire.ui.model.SobjectStats;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class ObjectListPane extends SubscribedPanel implements Initializable {
    /**
     * Private subscription set, filled in the constructor and released in dispose, so events stop
     * reaching this pane once it is gone.
     */
    private Subscriptions eventBus = new Subscriptions();

    private DataTableWidget<SobjectSummary> table;
    private SalesforceConnection connection;
    private boolean favoritesOnly;
    private ActionToolBar toolbar;
    private Refresher progressRunner = new Refresher();

    /**
     * Read from preferences once at construction; applyFilter writes changes back to preferences,
     * and populateTable reads this field.
     */
    private ObjectPickerFilter filter = Preferences.getObjectsWidgetFilter();
    private Composite detailsHost;
    private boolean showInlineDetails = Preferences.getBoolean("object.showInlineDetails", false);
    private ResizableSplitPane splitter;
    /**
     * Object name to details, filled lazily by getDetails while cells are rendered and emptied on
     * every list refresh. Objects whose details are not fresh are never stored, so they are looked
     * up again on the next render.
     */
    private Map<String, SobjectDetails> detailsCache = new ConcurrentHashMap<>();

    public ObjectListPane(Composite parent, SalesforceConnection con, boolean favoritesOnly) {
        super(parent, SWT.NONE);
        this.favoritesOnly = favoritesOnly;
        this.connection = con;

        // Subscribing here, before init, means an event can arrive while table is still null;
        // onListRefreshed checks for that.
        this.eventBus.subscribe(EventType.SobjectList_Refreshed, this::onListRefreshed);
    }

    @Override
    public void init() {
        // The null check makes init idempotent: a second call builds nothing and does not reload.
        if (table == null) {
            // The toolbar is built first because the table's status consumer writes to it.
            buildToolbar(this);

            splitter = new ResizableSplitPane(this, SWT.VERTICAL);
            createTable(splitter);

            // Placeholder content for the lower half; showDetailsFor disposes these children and
            // puts an ObjectInlineDetailsWidget in their place.
            detailsHost = new SubscribedPanel(splitter);
            new MessagePanel(detailsHost, "Please select an Object to see its details");
            // Applies the saved toggle state to the split weights before the first layout pass.
            updateLayout();

            layout();

            reloadObjects();
        }
    }

    private void buildToolbar(Composite composite) {

        toolbar = new ActionToolBar(composite);
        toolbar.addRefreshAction(() -> refreshObjects());
        toolbar.build();

        // Each build call closes one group of items, so refresh, filters and the details toggle
        // end up in three separate groups.
        toolbar.addObjectFilterMenuWithScope(connection, false, () -> filter, f -> applyFilter(f));
        // The lambda parameter hides the filter field; the value here comes from the toolbar
        // shortcut, not from the object filter.
        toolbar.addDataFilterShortcut(filter -> table.applyFilter(filter));
        toolbar.addFieldFilterField(filter -> table.selectMatching(filter));
        toolbar.build();

        toolbar.addCheckboxItem("icons2/previewDetailsVertically.png;icons2/previewDetailsVertically_dark.png", null, "Toggle Object details pane that is shown at the bottom", showInlineDetails,
                "object.showInlineDetails", (checked) -> {
                    // Besides this field, the toggle's state is saved under the
                    // "object.showInlineDetails" key, which the field initializer reads on the
                    // next start.
                    showInlineDetails = checked;
                    updateLayout();
                });
        toolbar.build();
        toolbar.withEmptyStatusLabel();
    }

    private void updateLayout() {
        if (showInlineDetails) {
            // With the pane visible, rows take roughly two thirds of the height; weights 100 and 0
            // give the details pane no space. Turning the pane on also loads details for the
            // current selection right away.
            splitter.setWeights(60, 30);
            showDetailsFor(table.getItems());
        } else {
            splitter.setWeights(100, 0);
        }
    }

    private void applyFilter(ObjectPickerFilter filter) {
        // At least one of the two object kinds must stay selected
        if (!filter.isShowStandardData() && !filter.isShowCustomData()) {
            filter.setShowStandardData(true);
        }
        Preferences.setObjectsWidgetFilter(filter);
        populateTable();
    }

    private void refreshObjects() {
        // Passing true forces the connection to fetch the list again; this method does not touch
        // the table, which is refilled by onListRefreshed or populateTable.
        progressRunner.run(this, "Refreshing Objects List...", (monitor) -> {
            connection.getSobjectsList(true);
        });
    }

    private void createTable(Composite composite) {
        DataTableBuilder<SobjectSummary> builder = new DataTableBuilder<SobjectSummary>();

        // The canonical class name is used as the table name, so every instance of this pane
        // shares it.
        builder.setName(getClass().getCanonicalName());
        builder.setMenuContributor(this::fillContextMenu);

        builder.setOpenHandler(this::openObjectEditors);

        builder.setEditable(false);

        builder.setStatusConsumer((text) -> toolbar.setStatusMessage(text));

        builder.setConnection(connection);

        // Fires on selection changes; showDetailsFor does nothing while the details pane is
        // hidden.
        builder.setSelectionHandler((data) -> {
            showDetailsFor(data);
        });

        builder.addColumn("Label", ColumnType.text, 200,
                    summary -> summary.getLabel(),
                    summary -> ImageProvider.getSobjectImage(summary)
                 );

        builder.addColumn("Name", ColumnType.text, 150, summary -> summary.getName());

        builder.addColumn("Category", ColumnType.text, 150, summary -> summary.getObjectCategory().getUILabel());
        builder.addColumn("CRUD", ColumnType.text, 150, summary -> summary.getCrud());
        builder.addColumn("Favorite", ColumnType.boolean_, 100,
                    (summary) -> FavoritesManager.INSTANCE.isFavorite(connection.getId(), summary.getName()));

        // getRecordCount returns an Object, so this number column may hold a long, an empty string
        // or null.
        builder.addColumn("Record Count", ColumnType.number, 150, summary -> getRecordCount(summary));

        builder.addColumn("Plural Label", ColumnType.text, 150, false, (summary) -> summary.getLabelPlural(), null, null, null);
        builder.addColumn("Key Prefix", ColumnType.text, 75, false, (summary) -> summary.getKeyPrefix(), null, null, null);
        builder.addColumn("Undeletable", ColumnType.boolean_, 100, false, (summary) -> summary.isUndeletable(), null, null, null);
        builder.addColumn("Layoutable", ColumnType.boolean_, 100, false, (summary) -> summary.isLayoutable(), null, null, null);

        if (LicenseFeatures.INSTANCE.isEnterprise()) {

            builder.addColumn("Compact Layoutable", ColumnType.boolean_, 100, false, (summary) -> summary.isCompactLayoutable(), null, null, null);
            builder.addColumn("Search Layoutable", ColumnType.boolean_, 100, false, (summary) -> summary.isSearchLayoutable(), null, null, null);
        }

        builder.addColumn("Mergeable", ColumnType.boolean_, 100, false, (summary) -> summary.isMergeable(), null, null, null);
        builder.addColumn("Replicateable", ColumnType.boolean_, 100, false, (summary) -> summary.isReplicateable(), null, null, null);
        builder.addColumn("Retrieveable", ColumnType.boolean_, 100, false, (summary) -> summary.isRetrieveable(), null, null, null);
        builder.addColumn("Searchable", ColumnType.boolean_, 100, false, (summary) -> summary.isSearchable(), null, null, null);
        builder.addColumn("Triggerable", ColumnType.boolean_, 100, false, (summary) -> summary.isTriggerable(), null, null, null);
        builder.addColumn("Activatable", ColumnType.boolean_, 75, false, (summary) -> summary.isActivateable(), null, null, null);
        builder.addColumn("Feed Enabled", ColumnType.boolean_, 100, false, (summary) -> summary.isFeedEnabled(), null, null, null);

        if (LicenseFeatures.INSTANCE.isEnterprise()) {
            builder.addColumn("Customizable", ColumnType.boolean_, 100, false, (summary) -> summary.isCustomizable(), null, null, null);
            builder.addColumn("Workflow Enabled", ColumnType.boolean_, 100, false, (summary) -> summary.isProcessEnabled(), null, null, null);
            builder.addColumn("Process Enabled", ColumnType.boolean_, 100, false, (summary) -> summary.isProcessEnabled(), null, null, null);
            builder.addColumn("Auto Activity Capture Enabled", ColumnType.boolean_, 100, false, (summary) -> summary.isAutoActivityCaptureEnabled(), null, null, null);
            builder.addColumn("Ever Creatable", ColumnType.boolean_, 100, false, (summary) -> summary.isEverCreatable(), null, null, null);
            builder.addColumn("Ever Updatable", ColumnType.boolean_, 100, false, (summary) -> summary.isEverUpdatable(), null, null, null);
            builder.addColumn("Ever Deletable", ColumnType.boolean_, 100, false, (summary) -> summary.isEverDeletable(), null, null, null);
            builder.addColumn("Master Label", ColumnType.text, 100, false, (summary) -> summary.getMasterLabel(), null, null, null);
            builder.addColumn("Internal Sharing Model", ColumnType.text, 100, false, (summary) -> summary.getInternalSharingModel(), null, null, null);
            builder.addColumn("External Sharing Model", ColumnType.text, 100, false, (summary) -> summary.getExternalSharingModel(), null, null, null);
        }

        builder.addColumn("Deprecated and Hidden", ColumnType.boolean_, 100, false, (summary) -> summary.isDeprecatedAndHidden(), null, null, null);
        // True only when the connection already holds up-to-date details for the object; no fetch
        // is started from here.
        builder.addColumn("Details Retrieved", ColumnType.boolean_, 100, (summary) -> connection.isSobjectFresh(summary.getName()));

        if (LicenseFeatures.INSTANCE.isEnterprise()) {
            builder.addColumn("Tooling API Object", ColumnType.boolean_, 100, (summary) -> summary.isToolingApiObject());
            builder.addColumn("Tooling API Only Object", ColumnType.boolean_, 100, (summary) -> summary.isToolingApiOnlyObject());
        }

        // Statistics columns need the object's details; getStatValue yields null until those
        // details are fresh, and "?" is passed as the last argument for that case.
        builder.addColumn("Total Fields", ColumnType.number, 100, false,
                   summary -> getStatValue(summary, stats -> stats.getTotalFields()),
                   null, null, "?"
                 );

        builder.addColumn("Standard Fields", ColumnType.number, 100, false,
                   summary -> getStatValue(summary, stats -> stats.getStandardFields()),
                   null, null, "?"
                 );

        builder.addColumn("Custom Fields", ColumnType.number, 100, false,
                   summary -> getStatValue(summary, stats -> stats.getCustomFields()),
                   null, null, "?"
                 );

        builder.addColumn("Parent Fields", ColumnType.number, 100, false,
                   summary -> getStatValue(summary, stats -> stats.getParentRels()),
                   null, null, "?"
                 );

        builder.addColumn("Child Fields", ColumnType.number, 100, false,
                   summary -> getStatValue(summary, stats -> stats.getChildRels()),
                   null, null, "?"
                 );

        builder.addColumn("Record Types", ColumnType.number, 100, false,
                   summary -> getStatValue(summary, stats -> stats.getRecordTypes()),
                   null, null, "?"
                 );

        if (LicenseFeatures.INSTANCE.isEnterprise()) {
            builder.addColumn("Has Id", ColumnType.boolean_, 75, false,
                       summary -> {
                           SobjectDetails dtls = getDetails(summary);
                           // Null when details are not loaded, otherwise whether the object's
                           // details accept "Id" as a valid field.
                           return dtls == null ? null : dtls.isValidField("Id");
                       },
                       null, null, "?"
                     );
            builder.addColumn("Id", ColumnType.text, 150, (summary) -> summary.getId());
            builder.addColumn("Namespace", ColumnType.text, 100, (summary) -> summary.getNamespace());
            builder.addColumn("Created By", ColumnType.text, 100, (summary) -> summary.getCreatedByName());
            builder.addColumn("Created Date", ColumnType.datetime, 150, (summary) -> summary.getCreatedDate());
            builder.addColumn("Modified By", ColumnType.text, 100, (summary) -> summary.getLastModifiedByName());
            builder.addColumn("Modified Date", ColumnType.datetime, 100, (summary) -> summary.getLastModifiedDate());
        }

        table = new DataTableWidget<SobjectSummary>(composite, builder);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        // Only stores the flag passed to the constructor; the rows are filtered by it when
        // populateTable runs.
        setFavoritesOnly(favoritesOnly);

    }

    private void showDetailsFor(List<SobjectSummary> data) {

        // An empty selection or a hidden pane leaves the current details content as it is.
        if (!showInlineDetails || data.isEmpty()) {
            return;
        }

        // Only the first selected object is shown, even when several rows are selected.
        String objectName = data.get(0).getName();
        // The details fetch runs with a progress monitor, and the widget swap is posted to the UI
        // thread with asyncExec.
        connection.runWithProgress("Getting Object Details...", monitor -> {
            SobjectDetails details = connection.getObjectDetailsCached(objectName, monitor);

            UiUtils.asyncExec(() -> {
                // The pane may have been disposed while the fetch was running; without this check
                // the swap would touch a disposed composite.
                if (UiUtils.isDisposed(detailsHost)) {
                    return;
                }
                // Removes the placeholder message or the previous object's widget so only one
                // details view is present.
                UiUtils.disposeChildren(detailsHost);
                new ObjectInlineDetailsWidget(detailsHost, connection, details);
                detailsHost.layout(true);
            });
        });

    }

    private Integer getStatValue(SobjectSummary summary, Function<SobjectStats, Integer> mapper) {
        SobjectDetails dtls = getDetails(summary);
        // Example: for an object with fresh details and 40 total fields, the Total Fields column
        // gets 40; if details were never retrieved it gets null.
        return dtls == null ? null : mapper.apply(dtls.getStats());
    }

    private SobjectDetails getDetails(SobjectSummary summary) {
        // ConcurrentHashMap.computeIfAbsent stores nothing when the function returns null, so a
        // non-fresh object is not cached and is checked again on the next call.
        return detailsCache.computeIfAbsent(summary.getName(), name -> {
            return connection.getObjectDetailsIfFresh(summary.getName());
        });
    }

    private void fillContextMenu(MenuBuilder mb) {
        // Creating and deleting objects are offered only at the ProfessionalPlus license level and
        // above; the other entries are always added.
        if (LicenseFeatures.INSTANCE.isProfessionalPlus()) {

            mb.add(UiUtils.createAction("New Objects", () -> new AddObjectsDialog(UiUtils.getActiveShell(), connection, null, DialogMode.add).open()));

            if (table.hasSelection() && LicenseFeatures.INSTANCE.isProfessionalPlus()) {
                mb.add(UiUtils.createAction("Delete Objects", this::deleteCustomObjects));
            }
        }

        mb.addSeparator();

        mb.addItem("Refresh Objects List", () -> ActionsManager.INSTANCE.refreshObjectsList(connection));

        // The docs entry follows the first selected row and appears only when its documentation
        // text is not blank.
        SobjectSummary objectSummary = table.getFirstItem();
        if (objectSummary != null) {
            if (Dtils.isNotBlank(objectSummary.getDocumentation())) {
                mb.add(UiUtils.createAction("View Docs", () -> {
                    UiUtils.showText("Object Docs - " + objectSummary.getName(), (Object) objectSummary.getDocumentation());
                }));
            }
        }
    }

    private void deleteCustomObjects() {
        // Only custom data, custom metadata and custom settings objects are passed on; standard
        // objects in the selection are dropped without notice.
        List<SobjectSummary> objects = table.getItems().stream()
                                       .filter(o -> o.isCustomDataObject() || o.isCustomMetadata()
                                               || o.isCustomSettings())
                                       .collect(Collectors.toList());

        // If the filter removed every selected row, a message is shown and no dialog opens.
        if (objects.isEmpty()) {
            UiUtils.showMessage("No Objects Selected", "Plese select one or more custom Data/Metadata/Settings objects and try again.");

        } else {
            new DeleteObjectsDialog(UiUtils.getActiveShell(), connection, objects).open();
        }
    }

    private Object getRecordCount(SobjectSummary summary) {

        // Below ProfessionalPlus, or for a null summary, the cell gets null.
        if (LicenseFeatures.INSTANCE.isProfessionalPlus()) {
            if (summary != null) {
                long recCount = summary.getRecordCount();
                // A negative count is shown as an empty cell rather than a number; for example, -1
                // gives "" and 250 gives 250.
                if (recCount < 0) {
                    return "";
                } else {
                    return recCount;
                }
            }
        }

        return null;
    }

    protected void openObjectEditors(List<SobjectSummary> data) {
        // Double-open with nothing selected is ignored; otherwise every selected object's editor
        // is opened by name in one call.
        if (!data.isEmpty()) {
            ActionsManager.INSTANCE.openObjectEditors(connection, Dtils.mapValues(data, o -> o.getName()));
        }
    }

    private void reloadObjects() {
        populateTable();
    }

    private void populateTable() {

        // false takes the connection's current list without forcing a new fetch.
        Stream<SobjectSummary> sobjects = connection.getSobjectsList(false).getSobjects().stream();

        // Filters are applied in order: tooling-only objects (hidden below ProfessionalPlus), then
        // favorites, then the toolbar's object filter.
        if (!LicenseFeatures.INSTANCE.isProfessionalPlus()) {
            sobjects = sobjects.filter(o -> !o.isToolingApiOnlyObject());
        }

        if (favoritesOnly) {
            FavoritesManager favorites = FavoritesManager.INSTANCE;
            // The favorites check uses each summary's own connection id, while the Favorite column
            // uses this pane's connection id.
            sobjects = sobjects.filter(o -> favorites.isFavorite(o.getConnection().getId(), o.getName()));
        }

        sobjects = sobjects.filter(o -> filter.isShown(connection, o));

        List<SobjectSummary> objects = sobjects
                                       .sorted(TypeUtils.compare(o -> o.getUILabel()))
                                       .collect(Collectors.toList());

        table.setData(objects);
    }

    private void onListRefreshed(Event2 ev) {
        // The subscription exists from construction, so events before init are ignored; init will
        // load the list itself.
        if (table == null) {
            return; // The widget is not initialized yet - do nothing
        }

        UiUtils.asyncExec(() -> {
            if (UiUtils.isDisposed(table)) {
                return;
            }

            // Clearing before repopulating makes the statistics columns re-read details from the
            // refreshed connection instead of stale cached ones.
            detailsCache.clear();
            populateTable();
            // Redraw after setData so cell values computed from the cleared cache and fresh
            // details are shown.
            table.refresh();
        });
    }

    @Override
    public void dispose() {
        // Unsubscribing before disposing the widgets stops later refresh events from reaching this
        // pane.
        eventBus.unsubscribe();
        super.dispose();
    }

    public void setFavoritesOnly(boolean favoritesOnly) {
        // Changing the flag does not refill the table; the new value applies on the next
        // populateTable call.
        this.favoritesOnly = favoritesOnly;
    }

}
