/*
 * Lists the stored data accounts in a table and lets the user add, edit and delete them. The
 * constructor builds a toolbar and a table, then loads rows from the shared AccountRegistry. Every
 * change goes through GoogleAccountDialog or a confirmation prompt, writes to the registry, then
 * calls refresh to reload the full list. New accounts can only be Google accounts. Without the
 * Essential+ license feature the panel shows just a message.
 */
package com.raldefen.realfire.internal.dataaccounts;

import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class DataAccountsPanel extends SubscribedComposite {

    private Toolbar toolbar;

    private DataTableWidget<DataAccount> table;

    private AccountRegistry registry = AccountRegistry.instance;

    public DataAccountsPanel(Composite parent, int style) {
        super(parent, style);
        // This early return leaves toolbar and table unset, so refresh and the actions must not be
        // reached on this path.
        if (!LicenseFeatures.INSTANCE.isEssentialPlus()) {
            new MessagePanel(this, "Data Accounts feature is available in Essential+ editions");
            return;
        }
        // The toolbar is built first, and its filter lambda reads table only when invoked, which
        // is after setupTable has run. refresh needs the table, so it comes last.
        setupToolbar(this);

        setupTable(this);

        refresh();
    }

    private void setupTable(DataAccountsPanel parent) {

        DataTableBuilder<DataAccount> builder = new DataTableBuilder<DataAccount>();
        builder.setName(getClass().getCanonicalName());

        // Table status goes to the toolbar, which already exists by the time this lambda runs.
        builder.setStatusConsumer(status -> toolbar.setStatus(status));
        builder.setSearchable(false);
        builder.setEditable(false);
        builder.setCheckable(false);
        builder.setShowRowNumbers(false);

        builder.setTitle("Data Accounts");

        // Menu contents are decided in addTableActions each time the menu is built. Opening a row
        // edits it, like the Edit action.
        builder.setMenuContributor(menu -> addTableActions(menu));
        builder.setOpenHandler(d -> editSelected());

        builder.addColumn("Name", ColumnType.text, 150, r -> r.getName());
        builder.addColumn("Type", ColumnType.text, 100, r -> r.getType());
        builder.addColumn("Username", ColumnType.text, 200, r -> r.getUsername());
        builder.addColumn("Details", ColumnType.text, 250, r -> r.getDetails());

        builder.addColumn("Created", ColumnType.datetime, 150, r -> r.getCreatedAt());
        builder.addColumn("Updated", ColumnType.datetime, 150, r -> r.getUpdatedAt());

        table = new DataTableWidget<>(parent, builder);

    }

    private void addTableActions(MenuBuilder menu) {

        menu.addNamedMenu("New", m -> addGoogleMenu(m));

        // Edit needs exactly one selected row and Delete at least one, matching the checks in
        // editSelected and deleteSelected.
        if (table.hasOneItem()) {
            menu.addItem("Edit", () -> editSelected());
        }
        if (table.hasSelection()) {
            menu.addItem("Delete", () -> deleteSelected());
        }

    }

    private void addGoogleMenu(MenuBuilder m) {
        m.addItem("Google Account", () -> addGoogleAccount());
    }

    private void setupToolbar(DataAccountsPanel parent) {

        toolbar = new Toolbar(parent);

        toolbar.onFilter(s -> table.applyFilter(s));
        toolbar.addSeparator();
        toolbar.addMenuButton("New", "icons2/createNewProject.png;icons2/createNewProject_dark.png", menu -> addGoogleMenu(menu));
        toolbar.addEditItem(() -> editSelected());
        toolbar.addDeleteItem(() -> deleteSelected());
        toolbar.addSeparator();
        toolbar.finish();
    }

    private void deleteSelected() {
        if(!table.hasSelection()) {
            toolbar.showWarning("Please select one or more items and try again");
            return;
        }
        
        // Names of the items from getItems are joined with ", " for the prompt, for example
        // "Sales, Ops". Declining leaves the registry untouched.
        String names = table.getItems().stream().map(d -> d.getName()).collect(Collectors.joining(", "));
        if (!Utils.askQuestion("Delete Data Accounts?", "Are you sure you want to delete data accounts [" + names + "]?")) {
            return;
        }

        registry.delete(table.getItems());

        refresh();

    }

    private void editSelected() {
        if(!table.hasOneItem()) {
            toolbar.showWarning("Please select an item and try again");
            return;
        }
        
        DataAccount selected = table.getFirstItem();
        GoogleAccountDialog dialog = new GoogleAccountDialog(Utils.getModalShell(), selected);

        // Only a return code of zero, the JFace OK code, counts as confirmation, so cancelling or
        // closing the dialog stores nothing.
        if (!Utils.isZero(dialog.open())) {
            return;
        }

        DataAccount updated = dialog.getAccount();
        // The dialog edits and returns the object it was given, so the update carries the same
        // record with its changed fields.
        registry.update(updated);

        refresh();
    }

    private void addGoogleAccount() {
        GoogleAccountDialog dialog = new GoogleAccountDialog(Utils.getModalShell(), null);

        if (!Utils.isZero(dialog.open())) {
            return;
        }

        DataAccount account = dialog.getAccount();
        registry.add(account);

        refresh();
    }

    public void refresh() {
        // Reloads every account from the registry and replaces the table contents.
        table.setItems(registry.getAll());
    }

}
