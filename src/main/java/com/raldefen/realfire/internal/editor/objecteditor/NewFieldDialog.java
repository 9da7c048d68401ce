/*
 * Builds an editable table of CustomFieldEditor rows, with one column per CustomFieldTypes
 * attribute plus a status column, and keeps a blank row at the end for the next field. The target
 * object comes from a combo limited to objects that accept custom fields, preselected when a name
 * was passed in. On OK, deployFields drops empty rows, normalizes and validates the rest, turns
 * each into a CustomField, deploys them under a progress dialog and reloads the object on success.
 * On failure each row's errors fill its status column and the dialog stays open. Every toolbar
 * action edits the fields list and then hands it back to the table.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.actions.UiUtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.datatable.ColumnDefinition;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.picker.SobjectComboComposite;
import com.raldefen.realfire.ui.DialogMode;
import com.sforce.soap.metadata.CustomField;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Custom fields of an object, picked in the dialog when none is given, entered as rows of an editable table and deployed as CustomField
 * metadata. The dialog stays open while a deploy fails, with each row's errors in its status
 * column.
 */
public class NewFieldDialog extends BaseDialog2 {

	private final SalesforceConnection connection;
	private String objectName;
	private final DialogMode mode;
	private List<CustomFieldEditor> fields = new ArrayList<>();
	private DataTableWidget<CustomFieldEditor> table;

	public NewFieldDialog(Shell parentShell, SalesforceConnection connection, String objectName, DialogMode mode) {
		super(parentShell, "NewFieldDialog", true, true);
		this.connection = connection;
		this.objectName = objectName;
		// A null mode counts as add; the mode only decides the OK button's label.
		this.mode = Dtils.firstNotNull(mode, DialogMode.add);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("New Fields - " + connection.getName());
		Composite area = (Composite) super.createDialogArea(parent);
		SubscribedPanel top = new SubscribedPanel(area, SWT.NONE, 2);
		new Label(top, SWT.NONE).setText("Object");
		SobjectComboComposite objectCombo = new SobjectComboComposite(top, null, null, null,
				o -> objectName = o == null ? null : o.getName());
		objectCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		objectCombo.setSummaries(connection.getSobjectsList(false).getSobjects().stream()
				.filter(SobjectSummary::isCustomFieldable).collect(Collectors.toList()));
		if (Dtils.isNotBlank(objectName)) {
			objectCombo.selectByName(objectName);
		}
		SubscribedPanel panel = new SubscribedPanel(area, SWT.NONE);

		ActionToolBar toolbar = new ActionToolBar(panel);
		toolbar.addAddItem(this::addRow);
		toolbar.addDeleteRecordItem(this::removeSelected);
		toolbar.addCloneItem(this::duplicateRows);
		toolbar.addEditItemWithText("Picklist Values", "Edit the values of the selected picklist field", this::editPicklistValues);
		toolbar.build();

		DataTableBuilder<CustomFieldEditor> builder = new DataTableBuilder<>();
		builder.setEditable(true);
		// The status column shows the row's errors joined by Dtils.toCsv; it is not sortable, and
		// its styler receives the row's error list.
		ColumnDefinition<CustomFieldEditor> status = builder.addColumn("Status/Errors", ColumnType.text, 200,
				f -> Dtils.toCsv(f.getErrors()));
		status.setSortable(false);
		status.setStyler(MetadataBase::getErrors);
		for (FieldAttribute fa : CustomFieldTypes.getFields()) {
			String name = fa.getName();
			ColumnDefinition<CustomFieldEditor> column = builder.addColumn(name, fa.getType(), fa.getWidth(),
					f -> f.getAttribute(name));
			column.setEditable(true);
			column.setValueSetter((f, value) -> {
				f.withAttribute(name, value);
				// A blank row stays at the bottom for the next field.
				if (fields.stream().noneMatch(e -> Dtils.isBlank(e.getLabel()))) {
					// addRow also hands the list back to the table, so no separate refresh is
					// needed on this branch.
					addRow();
				} else {
					table.refresh();
				}
			});
			if (fa.getPicklist() != null) {
				// Picklist columns offer the shown texts, which toMetadata later maps back through
				// toValue.
				column.setItems(new ArrayList<>(fa.getPicklist().values()));
			} else if (name.equals("Picklist Value Set")) {
				// Picklist Value Set has no picklist map, so its only offered item is Custom
				// Values, the choice named in editPicklistValues's message.
				column.setItems(Dtils.listOf("Custom Values"));
			}
		}
		table = new DataTableWidget<>(panel, builder);
		// The first blank row is added only now, because addRow passes the list to the table,
		// which must already exist.
		addRow();
		return area;
	}

	private void addRow() {
		fields.add(new CustomFieldEditor().setObjectName(objectName));
		table.setItems(fields);
	}

	private void removeSelected() {
		// Rows are matched by key, so every row of fields whose key is among table.getItems() is
		// dropped, copies included only if their own keys are listed.
		List<String> keys = table.getItems().stream().map(MetadataBase::getKey).collect(Collectors.toList());
		fields = fields.stream().filter(f -> !keys.contains(f.getKey())).collect(Collectors.toList());
		table.setItems(fields);
	}

	private void duplicateRows() {
		// Each copy gets a new id, so deleting by key can tell a copy from its source.
		table.getItems().forEach(f -> fields.add(f.copyWithNewId()));
		table.setItems(fields);
	}

	private void editPicklistValues() {
		CustomFieldEditor field = table.getFirstItem();
		// Only a row whose Picklist Values attribute holds a ClickToEditModel can be edited; any
		// other row, or no row at all, shows the message instead.
		Object values = field == null ? null : field.getAttribute("Picklist Values");
		if (!(values instanceof ClickToEditModel)) {
			setErrorMessage("Select a Picklist field whose Picklist Value Set is 'Custom Values'");
			return;
		}
		new PicklistEditDialog(getShell(), (ClickToEditModel) values).open();
	}

	@Override
	protected void okPressed() {
		// The dialog closes only when deployFields returns true; getOrDefault is given false as
		// the fallback.
		if (UiUtils.getOrDefault(this::deployFields, false)) {
			super.okPressed();
		}
	}

	private boolean deployFields() {
		// A single row is kept even when empty; with more rows, every row with neither a label nor
		// an API name, the trailing blank one included, is dropped.
		if (fields.size() > 1) {
			fields = fields.stream().filter(f -> Dtils.isNotBlank(f.getLabel()) || Dtils.isNotBlank(f.getApiName()))
					.collect(Collectors.toList());
			table.setItems(fields);
		}
		if (Dtils.isBlank(objectName)) {
			setErrorMessage("Please select an Object");
			return false;
		}
		// normalize runs before validation, so the trimmed values and derived API names are what
		// get checked and deployed.
		fields.forEach(MetadataBase::normalize);
		String error = ObjectFieldRegistry.validate(CustomFieldTypes.getFields(), fields);
		if (Dtils.isNotBlank(error)) {
			setErrorMessage(error);
			return false;
		}
		List<CustomField> metadata = fields.stream().map(f -> {
			CustomField cf = (CustomField) f.toMetadata(CustomFieldTypes.getFields());
			// The full name is object and API name joined by a dot, e.g. Account.My_Field__c; the
			// same string later looks up each row's errors.
			cf.setFullName(objectName + "." + f.getApiName());
			return cf;
		}).collect(Collectors.toList());

		DeployResult result = UiUtils.runWithProgress("Deploying " + metadata.size() + " Fields...", -1, monitor -> {
			DeployResult r = connection.getMetadataService().deployMetadata(MetadataType.CustomField, metadata, monitor);
			if (r.isSuccess()) {
				// After a successful deploy, the object's details are reloaded with force inside
				// the same progress run.
				connection.loadObjectDetails(objectName, true, monitor);
			}
			return r;
		});
		if (!result.isSuccess()) {
			// Each row gets the errors reported for its full name, and a blank result clears that
			// row's earlier errors.
			fields.forEach(f -> f.setErrors(result.getErrors(objectName + "." + f.getApiName())));
			table.refresh();
			UiUtils.showError("Error Deploying Fields", result.getErrorDetails());
			return false;
		}
		UiUtils.showInfo("Fields Created", metadata.size() + " field(s) have been created on " + objectName);
		return true;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, mode == DialogMode.edit ? "Update Fields" : "Add Fields", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(1200, 700);
	}
}
