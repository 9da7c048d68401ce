/*
 * Panel listing one object's page layouts for a connection, with a toolbar for refresh and
 * filtering and a context menu for opening them. init builds the toolbar and table and starts a
 * load, but only with a Professional+ license; otherwise it shows a message instead. A load runs
 * through the Refresher with a progress message and stores the result in layouts. It then reloads
 * and filters the table through runOnUi. Opening rows asks ActionsManager to open the layouts'
 * metadata files, and the menu can also open the Salesforce layout editor.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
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
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.PageLayoutRecord;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.ui.UIResources;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class PageLayoutsWidget extends SubscribedPanel implements Initializable {

    private String objectName;
    private SalesforceConnection connection;
    private ActionToolBar toolbar;
    private List<PageLayoutRecord> layouts;
    private DataTableWidget<PageLayoutRecord> layoutTable;
    private Refresher progressRunner = new Refresher();

    public PageLayoutsWidget(Composite parent, SalesforceConnection connection, String objectName) {
        super(parent);
        this.connection = connection;
        this.objectName = objectName;
    }
    private void createToolbar(Composite panel) {
        toolbar = new ActionToolBar(panel);
        // The refresh button forces a reload; init's first load passes false.
        toolbar.addRefreshAction(() -> refresh(true));
        toolbar.build();
        // The typed text is not used directly; refreshTable reads it back from the toolbar's data
        // text and applies it again.
        toolbar.addDataFilterShortcut(s -> refreshTable());
        toolbar.build();
        toolbar.withEmptyStatusLabel();
    }

    private void createTable(Composite panel) {
        DataTableBuilder<PageLayoutRecord> tableBuilder = new DataTableBuilder<>();
        tableBuilder.setName(getClass().getCanonicalName());
        tableBuilder.setMultiSelect(false);
        tableBuilder.setStatusConsumer((s) -> toolbar.setStatusMessage(s));
        tableBuilder.setMenuContributor(this::populateMenu);
        // The open handler opens the metadata files of the rows it is given.
        tableBuilder.setOpenHandler(this::retrieveLayouts);
        tableBuilder.setConnection(connection);
        tableBuilder.setTitle("Page Layouts");

        tableBuilder.addColumn("Name", ColumnType.text, 300,
                (PageLayoutRecord::getName),
                PageLayoutRecord -> UIResources.getImage("icons2/project.png"));
        tableBuilder.addColumn("Namespace", ColumnType.text, 75, (r) -> r.getNamespace());
        tableBuilder.addColumn("LayoutType", ColumnType.text, 75, (r) -> r.getLayoutType());
        tableBuilder.addColumn("Show Button", ColumnType.boolean_, 75, (r) -> r.isShowSubmitAndAttachButton());
        tableBuilder.addColumn("Created By", ColumnType.text, 150, (r) -> r.getCreatedByName());
        tableBuilder.addColumn("Created Date", ColumnType.datetime, 150, (r) -> r.getCreatedDate());
        tableBuilder.addColumn("Modified By", ColumnType.text, 150, (r) -> r.getModifiedByName());
        tableBuilder.addColumn("Modified Date", ColumnType.datetime, 150, (r) -> r.getModifiedDate());


        layoutTable = new DataTableWidget<>(panel, tableBuilder);
    }

    private void retrieveLayouts(List<PageLayoutRecord> objects) {
        // Builds one path per layout as "layouts/<object>-<encoded name>.layout", turning each "+"
        // in the encoded name back into a space; if the encoder writes spaces as "+", "Account
        // Layout" on Account gives "layouts/Account-Account Layout.layout".
        ActionsManager.INSTANCE.openMetadataFiles(connection,
                objects.stream()
                        .map(layout -> "layouts/" + objectName + "-"
                                + Dtils.urlEncode(layout.getName()).replace("+", " ") + ".layout")
                        .collect(Collectors.toList())
        );
    }

    private void populateMenu(MenuBuilder menu) {
        // No menu items when nothing is selected.
        if (! layoutTable.hasSelection()) {
            return;
        }
        menu.addItem("Open", () -> retrieveLayouts(layoutTable.getItems()));
        menu.addSubMenu("Open Salesforce UI", null, subMenu -> {
            subMenu.addItem("Edit Page", () -> openInSalesforce());
        });
        // The dependency view needs a Professional+ license and exactly one row, whose name is
        // passed with the Layout type.
        if (LicenseFeatures.INSTANCE.isProfessionalPlus() && layoutTable.hasSingleItem()) {
            menu.addItem("View Metadata Dependency",
                    () -> ActionsManager.INSTANCE.showMetadataDependencies(connection, MetadataType.Layout,
                            layoutTable.getFirstItem().getName()));
        }
    }

    private void openInSalesforce() {
        // Opens the layout editor once per row, passing the object name as type and the layout Id
        // as lid.
        for (PageLayoutRecord layout : layoutTable.getItems()) {
            String url = "/layouteditor/layoutEditor.apexp?type=" + objectName + "&lid=" + layout.getId();
            connection.openUrl(url);
        }
    }

    private void refreshTable() {
        // Resets the table to the full loaded list before filtering, so a shorter filter text
        // brings rows back.
        layoutTable.setItems(layouts);
        layoutTable.applyFilter(toolbar.getDataText());
    }

    private void refresh(boolean force) {
        progressRunner.run(this, "Refreshing Page Layouts...", monitor -> {
            // force is passed on to getPageLayouts unchanged; the table update is then posted
            // through runOnUi after layouts is set.
            layouts = connection.getMetadataQueries().getPageLayouts(objectName, force, monitor);
            UiUtils.runOnUi(() -> {
                refreshTable();
            });
        });
    }

    @Override
    public void init() {
        // Builds once; without a Professional+ license only the message panel is added, and
        // layoutTable stays null.
        if (layoutTable == null) {
            if (!LicenseFeatures.INSTANCE.isProfessionalPlus()) {
                new MessagePanel(this, "Page Layouts Widget is available in Profressional+ editions");
                return;
            }
            createToolbar(this);
            createTable(this);
            refresh(false);
        }
    }


}
