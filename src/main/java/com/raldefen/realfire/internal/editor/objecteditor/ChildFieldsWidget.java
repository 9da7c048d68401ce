/*
 * Shows the child relationships of one object in a filterable, single-select table, and opening a
 * row opens an object editor on that row's child object. The constructor builds nothing; init
 * builds the toolbar, then the table, then loads the relationships, and does so only on its first
 * call. Loading runs through the Refresher, asks the connection for the object's details and hands
 * the relationship list to the table on the UI thread.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.actions.UiUtils;
import com.raldefen.realfire.internal.common.Initializable;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.ChildField;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Refresher;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

/**
 * The child relationships of one object, the counterpart of ParentFieldsWidget.
 */
public class ChildFieldsWidget extends SubscribedPanel implements Initializable {

	private final String objectName;
	private final SalesforceConnection connection;
	private ActionToolBar toolbar;
	private DataTableWidget<ChildField> childFieldTable;
	private Refresher progressRunner = new Refresher();

	public ChildFieldsWidget(Composite parent, SalesforceConnection connection, String objectName) {
		super(parent);
		this.connection = connection;
		this.objectName = objectName;
	}

	private void createToolbar() {
		toolbar = new ActionToolBar(this);
		// The refresh button passes force as true, while the first load from init passes false.
		toolbar.addRefreshAction(() -> refresh(true));
		// The lambda reads childFieldTable only when a filter is applied, so it can be set up here
		// although the table is created after the toolbar.
		toolbar.addDataFilterShortcut(filterText -> childFieldTable.applyFilter(filterText));
		toolbar.build();
		toolbar.withEmptyStatusLabel();
	}

	private void createTable() {
		DataTableBuilder<ChildField> tableBuilder = new DataTableBuilder<>();
		tableBuilder.setName(getClass().getCanonicalName());
		tableBuilder.setMultiSelect(false);
		// Status messages go to the toolbar's label, so the toolbar has to exist before the table
		// is built, which is why init creates it first.
		tableBuilder.setStatusConsumer(s -> toolbar.setStatusMessage(s));
		tableBuilder.setOpenHandler(this::openChildObjects);
		tableBuilder.setConnection(connection);
		tableBuilder.setTitle("Child Fields");
		tableBuilder.addColumn("Relationship", ColumnType.text, 225, ChildField::getRelationshipName,
				ImageProvider::getChildFieldImage);
		tableBuilder.addColumn("Child Object", ColumnType.text, 200, ChildField::getChildSObject);
		tableBuilder.addColumn("Field", ColumnType.text, 200, ChildField::getField);
		tableBuilder.addColumn("Cascade Delete", ColumnType.boolean_, 125, ChildField::isCascadeDelete);
		tableBuilder.addColumn("Restricted Delete", ColumnType.boolean_, 125, ChildField::isRestrictedDelete);
		childFieldTable = new DataTableWidget<ChildField>(this, tableBuilder);
	}

	/**
	 * Each field opens an editor on its child object, not on this widget's own object.
	 */
	private void openChildObjects(List<ChildField> fields) {
		for (ChildField field : fields) {
			ActionsManager.INSTANCE.openObjectEditor(connection, field.getChildSObject());
		}
	}

	private void refresh(boolean force) {
		progressRunner.run(this, "Refreshing Child Fields...", monitor -> {
			SobjectDetails describe = connection.loadObjectDetails(objectName, force, monitor);
			List<ChildField> children = describe.getChildRelationships();
			// setItems is posted to the UI thread because this lambda runs inside the refresher's
			// work.
			UiUtils.runOnUi(() -> childFieldTable.setItems(children));
		});
	}

	@Override
	public void init() {
		// The null check makes init run once: a later call finds the table built and does nothing.
		if (childFieldTable == null) {
			createToolbar();
			createTable();
			refresh(false);
		}
	}

	@Override
	public boolean setFocus() {
		return UiUtils.setFocus(childFieldTable);
	}
}
