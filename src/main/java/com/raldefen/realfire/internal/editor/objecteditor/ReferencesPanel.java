/*
 * Lists the object types that a reference field points to, in a single-column filterable table.
 * Opening a row, or using the Open menu item, opens an object editor for each name given. The
 * names are computed once in the constructor, deduplicated and sorted ignoring case.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.actions.ActionsManager;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class ReferencesPanel extends SubscribedComposite {

	private SalesforceConnection connection;
	private String sobjectName;
	private String fieldName;
	
	private Toolbar toolbar;
	private DataTableWidget<String> referencesTable;
	private SobjectField field;
	private List<String> references;

	public ReferencesPanel(Composite parent, SalesforceConnection connection, String sobjectName, String fieldName) {
		super(parent);
		this.connection= connection;
		this.sobjectName = sobjectName;
		this.fieldName = fieldName;
		// Reads the field's reference targets once; the table is not refilled from the connection
		// afterwards.
		field = connection.getObjectDetails(sobjectName).getField(fieldName);
		references = Dtils.dedupeAndSortIgnoreCase(field.getReferenceTo());
		
		// The toolbar comes first because toolbar::setStatusText in createTable evaluates toolbar
		// when the table is built; the filter lambda reads referencesTable only when the filter
		// runs.
		createToolbar();
		createTable();
		refreshTable();
	}

	private void refreshTable() {
		referencesTable.setItems(references);
	}

	private void createTable() {
		DataTableBuilder<String> builder = new DataTableBuilder<>();
		builder.setName(getClass().getSimpleName());
		builder.setStatusConsumer(toolbar::setStatusText);
		
		builder.setMultiSelect(false);
		builder.setTitle("References");
		builder.setAutoFit(true);
		builder.setMenuContributor(this::buildMenu);
		builder.setOpenHandler(this::openReferences);

		builder.addColumn("Name", ColumnType.text, 500, v-> v);
		referencesTable = new DataTableWidget<>(this, builder);
	}

	private void buildMenu(MenuBuilder menu) {
		menu.addItem("Open", () -> {
			// Passes the table's items to the same handler used for opening rows.
			openReferences(referencesTable.getItems());
		});
	}

	private void openReferences(List<String> items) {
		// An empty list opens nothing.
		if (items.isEmpty()) {
			return;
		}
		items.forEach(sobject -> {
			ActionsManager.INSTANCE.openObjectEditor(connection, sobject);
		});
	}

	private void createToolbar() {
		toolbar = new Toolbar(this);
		toolbar.addFilter(v -> referencesTable.applyFilter(v));
		toolbar.finish();
	}
}
