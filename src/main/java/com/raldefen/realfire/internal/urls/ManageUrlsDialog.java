/*
 * Shows the url entries in a checkable, unsorted table, with a toolbar for filtering, adding and
 * deleting rows. The dialog works on a deep clone taken in the constructor. Each cell edit goes
 * through its column's value setter straight into that clone, and add or delete change the clone
 * and then reload the table rows from it. On OK the clone goes to UrlStore.save, which makes it
 * the store's entries, drops the cached connection list and writes it out; Cancel leaves the store
 * as it was.
 */
package com.raldefen.realfire.internal.urls;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.CellValueSetter;
import com.raldefen.realfire.internal.common.datatable.ColumnDefinition;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.restclient.UrlConstants;
import com.raldefen.realfire.internal.urls.model.UrlEntries;
import com.raldefen.realfire.internal.urls.model.UrlEntry;
import com.raldefen.realfire.internal.urls.model.UrlType;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Edits a copy of the store's UrlEntries; only OK hands it to the store and writes it to the
 * workspace.
 */
public class ManageUrlsDialog extends BaseDialog2 {
	private DatatableViewer<UrlEntry> table;
	private Toolbar toolbar;

	private UrlEntries entries;
	private UrlStore store = UrlStore.INSTANCE;
	
	public ManageUrlsDialog(Shell parentShell) {
		super(parentShell, ManageUrlsDialog.class.getSimpleName(), true);
		// Because of the clone, table edits never touch the store's object, so Cancel needs no
		// undo, and each new dialog starts from whatever the store last saved.
		this.entries = JsonMapper.INSTANCE.deepClone(store.getEntries());
		this.setHelpUrl(UrlConstants.INSTANCE.resolve("docs:realfire-urls-manage"));
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Manage Urls");
		
		Composite container = (Composite)super.createDialogArea(parent);
		SubscribedComposite comp = new SubscribedComposite(container);
		
		// The toolbar is built before the table; its callbacks read the table field only when they
		// fire, so they work once createTable has assigned it. refreshTable must come after
		// createTable or it would use a null table.
		createToolbar(comp);
		createTable(comp);
		refreshTable();
		return container;
	}

	private void createToolbar(Composite parent) {
		toolbar = new Toolbar(parent);
		toolbar.onFilter(pattern -> table.setPatternFilter(pattern));
		toolbar.addNewItem(() -> addEntry());
		toolbar.addDeleteItem(() -> deleteSelected());
		toolbar.build();
		toolbar.finish();
	}

	private void addEntry() {
		// The new entry gets a fresh id and the connection type from UrlEntry's defaults; only the
		// placeholder name is set here.
		entries.addEntry(new UrlEntry().setName("<name>"));
		refreshTable();
	}

	private void refreshTable() {
		table.setItems(entries.getEntries());
	}

	private void deleteSelected() {
		// With nothing selected, the entries and the table stay unchanged.
		if(!table.hasSelection()) return;
		
		entries.delete(table.getSelectedItems());
		refreshTable();
	}

	private void createTable(Composite parent) {
		DataTableBuilder<UrlEntry> dtb = new DataTableBuilder<>();
		dtb.setCheckable(true);
		dtb.setSortable(false);
		dtb.setFilterListener(p -> toolbar.setSearchText(p));
		dtb.setName(this.getClass().getCanonicalName());
		dtb.setName("Urls");
		
		ColumnDefinition cd = dtb.addColumn("Name", ColumnType.text, 200, (e) -> Dtils.emptyIfNull(e.getName()));
		cd.setEditable(true);
		cd.setValueSetter((CellValueSetter<UrlEntry, Object>) (e, v) -> e.setName(TypeUtils.toString(v)));
		cd = dtb.addColumn("Type", ColumnType.text, 200, (e) -> e.getType());
		// The options are exactly the two enum names, because the value setter below turns the
		// chosen text back into an enum with valueOf; the editor's blank entry clears the type.
		cd.setItems(Dtils.listOf(UrlType.connection.name(), UrlType.record.name()));
		cd.setEditable(true);
		// A cleared type leaves isConnUrl false, so UrlStore.getConnectionUrls skips that entry.
		cd.setValueSetter((CellValueSetter<UrlEntry, Object>) (e, v) -> e.setType(v == null ? null : UrlType.valueOf(String.valueOf(v))));
		cd = dtb.addColumn("Sobject", ColumnType.text, 200, (e) -> Dtils.emptyIfNull(e.getSobject()));
		cd.setEditable(true);
		cd.setValueSetter((CellValueSetter<UrlEntry, Object>) (e, v) -> e.setSobject(TypeUtils.toString(v)));
		cd = dtb.addColumn("Url", ColumnType.text, 600, (e) -> Dtils.emptyIfNull(e.getUrl()));
		cd.setEditable(true);
		cd.setValueSetter((CellValueSetter<UrlEntry, Object>) (e, v) -> e.setUrl(TypeUtils.toString(v)));
		
		table = new DatatableViewer<>(parent, dtb);
	}

 	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	  }
    
 	protected Point getRfeInitialSize() {
 	    return new Point(800,600);
 	}
 	
 	@Override
	protected void okPressed() {
		// Saving happens before the dialog closes; afterwards the store holds this same UrlEntries
		// object, not a copy of it.
		store.save(entries);
		super.okPressed();
	}
}
