/*
 * Read-only table of UserRecord rows, built with DataTableBuilder and DatatableViewer, with nine
 * fixed columns running from connection name to license. Callers pass the rows in, drive the text
 * filter and read back the highlighted rows. The two callbacks given to the constructor are
 * forwarded to the builder for filter and selection events.
 */
package com.raldefen.realfire.internal.bulkassigner;

import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.ui.ImageProvider;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class UserRecordTable extends SubscribedComposite {
	private DatatableViewer<UserRecord> table;
	private Consumer<String> onFilterChanged;
	private DataTableBuilder<UserRecord> tableBuilder;
	private Consumer<List<UserRecord>> onSelectionChanged;

	public UserRecordTable(Composite parent, Consumer<String> onFilterChanged, Consumer<List<UserRecord>> onSelectionChanged) {
		super(parent, SWT.NONE);
		this.onFilterChanged = onFilterChanged;
		this.onSelectionChanged = onSelectionChanged;
		// Columns must be configured here in the constructor, because every public method reads
		// the table created at the end of configureColumns.
		configureColumns();
	}

	/**
	 * Configure columns and style
	 */
	private void configureColumns() {
		tableBuilder = new DataTableBuilder<>();
		tableBuilder.setEditable(false);
		tableBuilder.setFilterListener(onFilterChanged);
		// UserSelectionDialog passes null here for both of its tables, so highlighting rows there
		// fires no callback.
		tableBuilder.setSelectionHandler(onSelectionChanged);
		tableBuilder.setTitle("Users");

		tableBuilder.addColumn("Connection", ColumnType.text, 100, r -> r.getConnection().getName());
		// Name is the only column that also shows an image, taken from ImageProvider for each
		// user.
		tableBuilder.addColumn("Name", ColumnType.text, 200, r -> r.getName(), r -> ImageProvider.getUserImage(r));
		tableBuilder.addColumn("Email", ColumnType.text, 100, r -> r.getEmail());
		tableBuilder.addColumn("Title", ColumnType.text, 100, r -> r.getTitle());
		tableBuilder.addColumn("Dept", ColumnType.text, 100, r -> r.getDepartment());
		tableBuilder.addColumn("Username", ColumnType.text, 100, r -> r.getUsername());
		tableBuilder.addColumn("User Type", ColumnType.text, 100, r -> r.getUserType());
		tableBuilder.addColumn("Profile", ColumnType.text, 100, r -> r.getProfileName());
		tableBuilder.addColumn("License", ColumnType.text, 100, r -> r.getLicense());

		// The viewer is created only after every column has been added to the builder it receives.
		table = new DatatableViewer<>(this, tableBuilder);
	}
	
	public void setUsers(List<UserRecord> users) {
		table.setItems(users);
	}
	
	public void setFilter(String filter){
		table.setPatternFilter(filter);
	}
	
	public List<UserRecord> getSelectedUsers() {
		return table.getSelectedItems();
	}
	
	@Override
	public boolean setFocus() {
		return table.setFocus();
	}
}
