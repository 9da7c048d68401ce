/*
 * Panel for managing data accounts: a toolbar and a table listing every account from
 * AccountRegistry, with New, Edit and Delete offered both as toolbar buttons and as row menu
 * items. Adding and editing go through GoogleAccountDialog, and each change is written to the
 * registry, then the whole table is reloaded. Without the Essential+ license feature only a
 * message panel is built and table stays null, so refresh and the handlers must not run in that
 * state.
 */
package com.raldefen.realfire.internal.dataaccounts;

import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.focus.UiHelper;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;

import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class DataAccountsView extends SubscribedComposite {
	private Toolbar toolbar;

	private DatatableViewer<DataAccount> table;
	private AccountRegistry repository = AccountRegistry.instance;

	public DataAccountsView(Composite parent, int style) {
		super(parent, style);
		
		if (!LicenseFeatures.INSTANCE.isEssentialPlus()) {
			new MessagePanel(this, "Data Accounts feature is available in Essential+ editions");
			return;
		}
		
		// Toolbar is built before the table; each refers to the other only through lambdas that
		// run after construction.
		this.initToolbar(this);
		this.initTable(this);
		
		refresh();

	}

	private void initTable(DataAccountsView parent) {
		DataTableBuilder<DataAccount> config = new DataTableBuilder<>();
		config.setName(this.getClass().getCanonicalName());
		// Filter text from the table is passed to the toolbar, and the toolbar's filter sets the
		// table's pattern filter, keeping both in step.
		config.setFilterListener((text) -> this.toolbar.applyFilter(text));
		config.setSortable(false);
		config.setShowRowNumbers(false);
		config.setSearchable(false);
		config.setStatusConsumer(null);
		config.setTitle("Data Accounts");
		config.setMenuContributor((menu) -> this.addRowActions(menu));
		// Opening rows runs the same edit path, which only goes ahead with exactly one row
		// selected.
		config.setOpenHandler((items) -> this.editSelected());
		
		
		config.addColumn("Name", ColumnType.text, 150, (acc) -> acc.getName());
		config.addColumn("Type", ColumnType.text, 100, (acc) -> acc.getType());
		config.addColumn("Username", ColumnType.text, 200, (acc) -> acc.getUsername());
		config.addColumn("Details", ColumnType.text, 250, (acc) -> acc.getDetails());
		config.addColumn("Created", ColumnType.datetime, 150, (acc) -> acc.getCreatedAt());
		config.addColumn("Updated", ColumnType.datetime, 150, (acc) -> acc.getUpdatedAt());
		
		table = new DatatableViewer<DataAccount>(parent, config);
	}

	private void addRowActions(MenuBuilder menu) {
		// New opens a submenu whose single entry adds a Google account; Edit appears only for a
		// single selection and Delete for any selection.
		menu.addItem("New", this::addGoogleAccountActions);
		
		if (table.isSingleItem()) {
			menu.addItem("Edit", () -> this.editSelected());
		}
		if (table.hasSelection()) {
			menu.addItem("Delete", this::deleteSelected);
		}
	}
	
	private void addGoogleAccountActions(MenuBuilder menu) {
		menu.addItem("Google Account", () -> this.addGoogleAccount());
	}
	
	private void initToolbar(DataAccountsView parent) {
		// Toolbar
		toolbar = new Toolbar(parent);
		toolbar.onFilter(txt -> this.table.setPatternFilter(txt));
		toolbar.createControls();
		toolbar.addButton("New", "add_obj.gif", (menu) -> this.addGoogleAccountActions(menu));
		toolbar.addEditItem(this::editSelected);
		toolbar.addDeleteItem(this::deleteSelected);
		
		toolbar.createControls();
		toolbar.finishLayout();
	}	
	
	private void deleteSelected() {
		if (!table.hasSelection()) {
			toolbar.showMessage("Please select one or more items and try again");
			return;
		}
		
		// Names are joined for the prompt: accounts "A" and "B" give the text [A, B].
		String names = table.getSelectedItems().stream().map(acc -> acc.getName()).collect(Collectors.joining(", "));
		boolean ok = UiHelper.confirm("Delete Data Accounts?", "Are you sure you want to delete data accounts [" + names + "]?");
		if (!ok) {
			return;
		}
		
		repository.delete(table.getSelectedItems());
		refresh();
	}

	private void editSelected() {
		if (!table.isSingleItem()) {
			toolbar.showMessage("Please select an item and try again");
			return;
		}

		// The dialog starts from the selected account; the account it returns after OK is passed
		// to the registry's update.
		GoogleAccountDialog dlg = new GoogleAccountDialog(UiHelper.getShell(), table.getSelectedItem());
		
		if (!UiHelper.isOk(dlg.open())) {
			return;
		}
		
		repository.update(dlg.getAccount());
		
		refresh();		
	}
	

	
	private void addGoogleAccount() {
		// A null account opens the dialog for creating a new account.
		GoogleAccountDialog dlg = new GoogleAccountDialog(UiHelper.getShell(), null);
		
		if (!UiHelper.isOk(dlg.open())) {
			return;
		}
		
		repository.add(dlg.getAccount());
		
		refresh();
	}
	
	/**
	 * Reloads every account from the registry and replaces the table contents.
	 */
	public void refresh() {
		table.setItems(repository.getAll());
	}
	

}
