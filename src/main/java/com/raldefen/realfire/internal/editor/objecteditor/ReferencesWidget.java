/*
 * Lists, in a read-only table, the object names that one field of an sobject refers to. The
 * constructor looks up the field through the connection's object details, removes duplicates from
 * its referenced names and sorts them, then builds a search toolbar and a single-column table and
 * loads the names into it. Opening rows, by double-click handler or the "Open" menu item, opens an
 * object editor for each name. The search box filters the table in place, and the list is never
 * reloaded after construction.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class ReferencesWidget extends SubscribedPanel {

	private Toolbar buttonBar;
	private DataTableWidget<String> table;
	private SobjectField field;
	private SalesforceConnection connection;
	private String objectName;
	private String fieldName;
	/**
	 * Computed once in the constructor and not changed later.
	 */
	private List<String> references;
	
	public ReferencesWidget(Composite parent, SalesforceConnection connection, String objectName, String fieldName)	{
		super(parent);
		this.connection = connection;
		this.objectName = objectName;
		this.fieldName = fieldName;
		
		SobjectDetails sd = this.connection.getObjectDetails(objectName);
		// The object must have a field with this name. The result is used without a null check.
		field = sd.getField(fieldName);
		
		// Duplicates are removed and the rest sorted ignoring case. For example, ["User", "Group"]
		// becomes ["Group", "User"].
		references = Dtils.dedupeAndSortIgnoreCase(field.getReferenceTo());
		
		// The button bar has to exist before createTable, because the status consumer there is a
		// method reference that binds buttonBar when it is evaluated.
		createButtonBar();
		createTable();
		loadReferences();
	}
	
	private void loadReferences() {
		table.setItems(references);
	}
	
	private void createTable() {
		DataTableBuilder<String> builder = new DataTableBuilder<>();
		builder.setName(this.getClass().getSimpleName());
		builder.setStatusConsumer(buttonBar::setStatusMessage);	
		builder.setEditable(false);
		builder.setTitle("References");
		builder.setAutoFit(true);
		
		builder.setMenuContributor(this::addRowMenu);
		builder.setOpenHandler(this::openReferences);

		builder.addColumn("Name", ColumnType.text, 500, (name) -> name);
		
		this.table = new DataTableWidget<>(this, builder);
	}
	
	private void addRowMenu(MenuBuilder menu) {
		// Opens every name that table.getItems returns when the item is chosen.
		menu.addItem("Open", () -> openReferences(table.getItems()));
	}
	
	private void openReferences(List<String> objs) {
		// An empty list opens nothing.
		if(objs.isEmpty())	{
			return;
		}
		// Each name opens its own object editor on the same connection.
		objs.forEach(o -> ActionsManager.INSTANCE.openObjectEditor(connection, o));
	}
	
	
	private void createButtonBar()	{
		buttonBar = new Toolbar(this );
		// the table is created after the button bar, so it is looked up when the filter runs
		buttonBar.addSearchBox((text) -> table.applyFilter(text));
		buttonBar.finish();
	}	
	

}
