/*
 * Lets the user edit the saved favorites in a table dialog. createDialogArea works on a deep clone
 * of the manager's Favorites, and every toolbar action, context-menu action and cell edit changes
 * only that copy; the table is refreshed from it after each change. Only okPressed hands the
 * edited list back to FavoritesManager, which saves it, so Cancel discards every edit. Rows added
 * with the New action are dropped on OK if their marker name was never changed.
 */
package com.raldefen.realfire.internal.favorite;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.datatable.ColumnDefinition;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerOptions;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerDialog;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.favorite.model.Favorite;
import com.raldefen.realfire.internal.favorite.model.FavoriteType;
import com.raldefen.realfire.internal.favorite.model.Favorites;

import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class FavoritesDialog extends BaseDialog2 {

	private DatatableViewer<Favorite> table;
	private Toolbar actionBar;
	private FavoritesManager manager = FavoritesManager.INSTANCE;
	private String message;
	/**
	 * Working copy that the table shows and that okPressed commits; it is created anew each time
	 * the dialog area is built.
	 */
	private Favorites editedFavorites;

	public FavoritesDialog(Shell shell) {
		super(shell, FavoritesDialog.class.getSimpleName(), true);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(800, 600);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		// Deep-cloning keeps edits away from the manager's live Favorites until OK, so Cancel
		// leaves the saved state untouched.
		editedFavorites = JsonMapper.INSTANCE.deepClone(manager.getFavorites());
		
		Composite container = (Composite) super.createDialogArea(parent);
		Composite area = new SubscribedComposite(container);
		// The toolbar must come first because the table's status consumer writes to actionBar. The
		// toolbar's filter callback reads table only when it fires, after both exist.
		createToolbar(area);
		createTable(area);
		
		setTitle("Manage Favorites");
		// A non-blank message field replaces the default hint text.
		setMessage(Dtils.firstNotBlank(message, 
				"Add or update Favorites. You can enter either complete name of an item or use wild card '*' to match more than one."));
		
		// Fills the table only after createTable has assigned it.
		refreshTable();
		
		return container;
	}
	
	private void createToolbar(Composite area) {
		actionBar = new Toolbar(area);
		actionBar.onFilter(v -> table.setPatternFilter(v));
		actionBar.addNewItem(this::addPlaceholder);
		actionBar.addRemoveItem(this::removeSelected);
		actionBar.addSeparator();
		actionBar.addTextItem(null, "Pick Objects", "Pick Objects from a Connection", this::pickObjects);
		actionBar.addSeparator();
		actionBar.build();
	}

	/**
	 * Adds a sobject row with a marker name for the user to overwrite in the Names cell; okPressed
	 * drops any row still carrying that marker.
	 */
	private void addPlaceholder() {
		editedFavorites.add(new Favorite()
				.setType(FavoriteType.sobject)
				.setName("<object name>"));
		refreshTable();
	}

	private void pickObjects() {
		ObjectPickerOptions options = new ObjectPickerOptions();
		options.setRequireSelection(false);
		options.setMaxSelection(100);
		options.setMessage("Select one or more Objects to be added as Favorites");
		options.setMultiSelect(true);
		options.setTitle("Select Objects");
		options.setShowDetails(true);
		
		ObjectPickerDialog dlg = new ObjectPickerDialog(Utils.getModalShell(),
				null, options);
		// A JFace dialog's open returns zero for OK; any other result, such as Cancel, adds
		// nothing.
		if (!Utils.isZero(dlg.open())) return;
		
		dlg.getSelectedObjects().forEach(so -> 
			editedFavorites.add(new Favorite(FavoriteType.sobject, so.getName())));
		// An object picked that is already a favorite makes a duplicate entry. cleanup folds
		// duplicates by dedupe key, drops blank or untyped rows and sorts the list by name.
		editedFavorites.cleanup();
		
		refreshTable();
	}
	
	private void refreshTable() {
		// remove assigns a new list to editedFavorites, so this must run again after each add or
		// remove to show the current list.
		table.setItems(editedFavorites.getFavorites());
	}
	
	private void removeSelected() {
		if (!table.hasSelection()) {
			actionBar.showMessage("Please select one or more items and try again");
			return;
		}
		
		// A null connection skips the connection test, so rows match on type and name alone.
		// Another row that lists the selected name among several keeps its other names: removing
		// 'Account' turns a row 'Account,Contact' into 'Contact'.
		table.getSelectedItems().forEach(fav -> 
			editedFavorites.remove(null, fav));
		refreshTable();
	}
	
	private void createTable(Composite area) {
		DataTableBuilder<Favorite> dtb = new DataTableBuilder<>();
		dtb.setCheckable(true);
		dtb.setGridFiltersEnabled(false);
		dtb.setStatusConsumer(status -> actionBar.setStatus(status));
		dtb.setMenuContributor(this::buildConnectionMenus);
		dtb.setName(getClass().getCanonicalName());
		dtb.setRecordsLabel("Entries");
		
		ColumnDefinition<Favorite> typeColumn = dtb.addColumn("Type", ColumnType.text, 75, Favorite::getType);
		typeColumn.setEditable(true);
		typeColumn.setItems(Dtils.listOf("sobject"));
		typeColumn.setValueSetter((rs, v) -> {
			// Only sobject is offered. valueOf maps the text to the enum, and a blank value clears
			// the type, which makes cleanup drop the row on save.
			rs.setType(Dtils.isBlank(v) ? null : FavoriteType.valueOf(TypeUtils.toString(v)));
		});
		
		ColumnDefinition<Favorite> connColumn = dtb.addColumn("Connections", ColumnType.text, 300,
				o -> Dtils.toCsv(o.getConnections()));
		connColumn.setEditable(true);
		// Connections are edited as one comma-separated cell and split back into a list. An empty
		// list lets the favorite match every connection.
		connColumn.setValueSetter((o, v) -> o.setConnections(Dtils.fromCsv(TypeUtils.toString(v))));
		
		ColumnDefinition<Favorite> nameColumn = dtb.addColumn("Names", ColumnType.text, 300, Favorite::getName);
		nameColumn.setEditable(true);
		// setName splits the text on commas and resets the cached wildcard matcher, so an edited
		// pattern takes effect on the next match.
		nameColumn.setValueSetter((o, v) -> o.setName(TypeUtils.toString(v)));
		
		table = new DatatableViewer<>(area, dtb);
	}
	
	/**
	 * Both submenus list every known connection sorted by name; choosing one changes the selected
	 * rows in place.
	 */
	private void buildConnectionMenus(MenuBuilder menu) {
		menu.addNamedMenu("Add Connection", m -> {
			Dtils.listOf(ConnectionService.INSTANCE.getConnections())
				.stream().sorted(TypeUtils.compare(SalesforceConnection::getName))
				.forEach(c -> m.addItem(c.getName(), () -> addConnectionToSelected(c)));
		});
		menu.addNamedMenu("Remove Connection", m -> {
			Dtils.listOf(ConnectionService.INSTANCE.getConnections())
				.stream().sorted(TypeUtils.compare(SalesforceConnection::getName))
				.forEach(c -> m.addItem(c.getName(), () -> removeConnectionFromSelected(c)));
		});
	}

	private void removeConnectionFromSelected(SalesforceConnection c) {
		table.getSelectedItems().forEach(fav -> 
			fav.removeConnection(c.getName()));
		// The rows were changed in place, not replaced, so a redraw is enough and setItems is not
		// needed.
		table.refreshAll();
	}

	private void addConnectionToSelected(SalesforceConnection c) {
		table.getSelectedItems().forEach(fav -> 
			fav.addConnection(c.getName()));
		table.refreshAll();
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		// Drops untouched placeholder rows before the list is committed.
		this.editedFavorites.setFavorites(editedFavorites.getFavorites().stream()
				.filter(v -> !v.getName().equals("<object name>"))
				.collect(Collectors.toList()));
		// replaceFavorites saves, which runs cleanup and the license limit, writes the file and
		// starts a favorites refresh.
		FavoritesManager.INSTANCE.replaceFavorites(editedFavorites.getFavorites());
		super.okPressed();
	}
	
	
}
